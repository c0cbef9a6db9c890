/*
 * Keeps any object as a row holding its class name and its Gson JSON in a single table, entity.
 * Reads filter by class name and sort by the autoincrement id, so a class's objects come back in
 * the order they were written. The one instance is rebuilt whenever a call brings another
 * application context, and each call opens the database on the calling thread.
 */
package com.pd.daos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The plugin cache in SQLite: the app writes the plugin list into it and the plugin reads it. An
 * entity is kept as its JSON under its class name.
 */
public class PluginDBManager extends SQLiteOpenHelper {

    private static PluginDBManager instance;
    private final Gson gson = new Gson();
    private final Context context;

    private PluginDBManager(Context context) {
        super(context, "plugin.db", null, 1);
        this.context = context;
    }

    /** One per application. */
    public static synchronized PluginDBManager getInstance(Context context) {
        // Compares against the application context, so calls from different screens of one app
        // share one instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PluginDBManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file is first made; class holds the fully qualified class
        // name.
        db.execSQL("CREATE TABLE entity (_id INTEGER PRIMARY KEY AUTOINCREMENT, class TEXT NOT NULL, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public <T> List<T> getQueryAll(Class<T> cls) {
        List<T> all = new ArrayList<T>();
        Cursor cursor = getReadableDatabase().query("entity", new String[] { "json" }, "class = ?",
                new String[] { cls.getName() }, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // Gson rebuilds each object from its stored JSON, in _id order.
                all.add(gson.fromJson(cursor.getString(0), cls));
            }
        } finally {
            cursor.close();
        }
        return all;
    }

    public void insertEntity(Object entity) {
        ContentValues values = new ContentValues();
        // getClass gives the runtime class, so a subclass object is filed under the subclass and
        // found only by querying that subclass.
        values.put("class", entity.getClass().getName());
        values.put("json", gson.toJson(entity));
        // Every call adds a row, even for an equal object; replacing a list takes deleteAll first.
        getWritableDatabase().insert("entity", null, values);
    }

    public void deleteAll(Class<?> cls) {
        // Removes only rows with exactly this class name; rows of subclasses stay.
        getWritableDatabase().delete("entity", "class = ?", new String[] { cls.getName() });
    }
}
