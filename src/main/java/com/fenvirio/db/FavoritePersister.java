package com.fenvirio.db;

import com.fenvirio.models.v2.Favorite;

import app.sync.ApiClient;

import d.c.c.f_2;

import java.lang.reflect.Field;

/**
 * Stores the project, task and user of a favorite as JSON text columns.
 */
public class FavoritePersister extends j.a.a.l.e_2<Favorite>
{

    public FavoritePersister(j.a.a.b databaseType)
    {
        super(databaseType, Favorite.class);
    }

    /**
     * Only the project, task and user fields get a JsonFieldPersister; every other Favorite field
     * goes to the superclass. These are the columns the version 94 upgrade fills with JSON text.
     */
    @SuppressWarnings("rawtypes")
    @Override
    protected j.a.a.l.c_2<?> i(Field field)
    {
        f_2 gson = ApiClient.getGson();

        if ("project".equals(field.getName()))
        {
            return new JsonFieldPersister<Favorite.Project>(new d.c.c.z.a<Favorite.Project>(){}.e(), gson);
        }
        else if ("task".equals(field.getName()))
        {
            return new JsonFieldPersister<Favorite.Task>(new d.c.c.z.a<Favorite.Task>(){}.e(), gson);
        }
        else if ("user".equals(field.getName()))
        {
            return new JsonFieldPersister<Favorite.User>(new d.c.c.z.a<Favorite.User>(){}.e(), gson);
        }

        return super.i(field);
    }
}
