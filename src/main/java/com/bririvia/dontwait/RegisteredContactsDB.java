/*
 * Each instance holds one open database handle from MyDatabaseHelper. createRecords inserts a
 * number as a row's _id, and Exists looks a number up.
 */
package com.bririvia.dontwait;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Wraps the RegisteredContacts table: the numbers that the roster web service reports as
 * registered. The constructor opens a writable database, so the caller must call close().
 */
public class RegisteredContactsDB {
    public static final String EMP_TABLE = "RegisteredContacts";
    public static final String EMP_ID = "_id";
    private SQLiteDatabase database;

    public RegisteredContactsDB(Context context) {
        database = new MyDatabaseHelper(context).getWritableDatabase();
    }

    public long createRecords(String id) {
        ContentValues values = new ContentValues();
        values.put(EMP_ID, id);
        // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be added.
        return database.insert(EMP_TABLE, null, values);
    }

    public boolean Exists(String _id) {
        // The number is bound as a query argument, so characters such as "+" need no escaping. Any
        // matching row makes the result true.
        Cursor cursor = database.rawQuery("SELECT _id FROM RegisteredContacts WHERE _id=?", new String[] {_id});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public void close() {
        database.close();
    }
}
