/*
 * Stores contact ids in the MyContacts table of the database opened through MyDatabaseHelper. The
 * constructor opens a writable database right away and keeps it until close() is called.
 * createRecords adds an id, selectRecords reads back every distinct id, and Exists checks whether
 * one id is stored. No method can be used after close().
 */
package com.bririvia.dontwait;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AllContactsDB {
    public static final String EMP_TABLE = "MyContacts";
    public static final String EMP_ID = "_id";
    private MyDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public AllContactsDB(Context context) {
        dbHelper = new MyDatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Stores the id in the _id column and returns the new row id. SQLiteDatabase.insert returns -1
     * when the insert fails, for example because of a constraint.
     */
    public long createRecords(String id) {
        ContentValues values = new ContentValues();
        values.put(EMP_ID, id);
        return database.insert(EMP_TABLE, null, values);
    }

    public Cursor selectRecords() {
        String[] cols = new String[] {EMP_ID};
        // The first argument true asks for DISTINCT rows, so each stored id comes back once.
        // Moving to the first row saves callers a moveToFirst call; on an empty table the cursor
        // is past the end.
        Cursor mCursor = database.query(true, EMP_TABLE,cols,null,null,null,null,null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Finds the id with a bound parameter, so the id text is never pasted into the SQL. The cursor
     * is closed on both branches before the answer is returned.
     */
    public boolean Exists(String _id) {
        String where = "SELECT _id FROM MyContacts WHERE _id=?";
        Cursor cursor = database.rawQuery(where, new String[] {_id});
        boolean exists;
        if (cursor.getCount() > 0) {
            cursor.close();
            exists = true;
        } else {
            cursor.close();
            exists = false;
        }
        return exists;
    }

    public void close() {
        database.close();
    }

}
