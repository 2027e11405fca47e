package com.fenvirio.db;

import android.content.ContentValues;
import android.database.Cursor;

import d.c.c.f_2;

import java.lang.reflect.Type;

/**
 * Writes a field as JSON text and reads it back into the given type.
 */
public class JsonFieldPersister<T> implements j.a.a.l.c_2<T>
{
    private final Type type;
    private final f_2 gson;

    public JsonFieldPersister(Type type, f_2 gson)
    {
        this.type = type;
        this.gson = gson;
    }

    /**
     * b() declares the column as TEXT. c() reads that string back with the type given to the
     * constructor, so it must be the field's full type.
     */
    @Override
    public void a(T entity, String colName, ContentValues values)
    {
        values.put(colName, gson.r(entity));
    }

    @Override
    public j.a.a.l.a.b b()
    {
        return j.a.a.l.a.b.TEXT;
    }

    @Override
    public T c(Cursor cursor, int colIndex)
    {
        return gson.j(cursor.getString(colIndex), type);
    }
}
