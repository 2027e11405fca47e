/*
 * Builds the Cupboard converter for Favorite rows. The project, task and user fields are stored as
 * JSON text through JsonFieldPersister with the ApiClient Gson instance, and every other field
 * gets the reflective default. HarvestDatabaseHelper's converter factory creates one for the
 * Favorite class.
 */
package com.fenvirio.db;

import com.fenvirio.models.v2.Favorite;

import app.sync.ApiClient;

import com.google.gson.Gson;

import java.lang.reflect.Field;

/**
 * Stores the project, task and user of a favorite as JSON text columns.
 */
public class FavoritePersister extends nl.qbusict.cupboard.convert.ReflectiveEntityConverter<Favorite>
{

    public FavoritePersister(nl.qbusict.cupboard.Cupboard databaseType)
    {
        super(databaseType, Favorite.class);
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected nl.qbusict.cupboard.convert.FieldConverter<?> getFieldConverter(Field field)
    {
        Gson gson = ApiClient.getGson();

        // Fields are matched by their Java name, so a renamed field drops to the default
        // converter.
        if ("project".equals(field.getName()))
        {
            // The anonymous TypeToken keeps the full type, so JsonFieldPersister can read the
            // stored JSON back as this type.
            return new JsonFieldPersister<Favorite.Project>(new com.google.gson.reflect.TypeToken<Favorite.Project>(){}.getType(), gson);
        }
        else if ("task".equals(field.getName()))
        {
            return new JsonFieldPersister<Favorite.Task>(new com.google.gson.reflect.TypeToken<Favorite.Task>(){}.getType(), gson);
        }
        else if ("user".equals(field.getName()))
        {
            return new JsonFieldPersister<Favorite.User>(new com.google.gson.reflect.TypeToken<Favorite.User>(){}.getType(), gson);
        }

        return super.getFieldConverter(field);
    }
}
