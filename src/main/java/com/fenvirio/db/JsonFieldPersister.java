package com.fenvirio.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Writes a field as JSON text and reads it back into the given type.
 */
public class JsonFieldPersister<T> implements nl.qbusict.cupboard.convert.FieldConverter<T>
{
    private final Type type;
    private final Gson gson;

    public JsonFieldPersister(Type type, Gson gson)
    {
        this.type = type;
        this.gson = gson;
    }

    /**
     * getColumnType() declares the column as TEXT. fromCursorValue() reads that string back with
     * the type given to the constructor, so it must be the field's full type.
     */
    @Override
    public void toContentValue(T entity, String colName, ContentValues values)
    {
        values.put(colName, gson.toJson(entity));
    }

    @Override
    public nl.qbusict.cupboard.convert.EntityConverter.ColumnType getColumnType()
    {
        return nl.qbusict.cupboard.convert.EntityConverter.ColumnType.TEXT;
    }

    @Override
    public T fromCursorValue(Cursor cursor, int colIndex)
    {
        return gson.fromJson(cursor.getString(colIndex), type);
    }
}
