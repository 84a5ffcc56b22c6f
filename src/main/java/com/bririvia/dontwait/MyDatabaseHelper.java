/*
 * Creates and versions the SQLite file "DBName", which holds three tables; only MainContacts has
 * columns beyond a text primary key. onCreate runs when the file does not exist yet, and a higher
 * DATABASE_VERSION runs onUpgrade.
 */
package com.bririvia.dontwait;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "DBName";
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_CREATE = "create table MyContacts ( _id text primary key);";
    private static final String DATABASE_CREATE2 = "create table RegisteredContacts ( _id text primary key);";
    /**
     * created_at defaults to the local time of the insert, so rows inserted without a date still
     * sort by age.
     */
    private static final String DATABASE_CREATE3 = "create table MainContacts ( number text primary key,name text not null, created_at datetime default (datetime(current_timestamp, 'localtime')));";

    public MyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE2);
        database.execSQL(DATABASE_CREATE3);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS MyContacts");
        db.execSQL("DROP TABLE IF EXISTS RegisteredContacts");
        db.execSQL("DROP TABLE IF EXISTS MainContacts");
        onCreate(db);
    }
}
