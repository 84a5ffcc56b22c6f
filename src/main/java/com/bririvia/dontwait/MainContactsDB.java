/*
 * Stores contacts in the MainContacts table, keyed by phone number, through a writable database
 * opened once in the constructor and held until close(). createRecords uses Exists to update a
 * known number's name and timestamp before it inserts, and selectRecords reads all rows newest
 * first.
 */
package com.bririvia.dontwait;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MainContactsDB {
    public static final String EMP_NUMBER = "number";
    public static final String EMP_NAME = "name";
    public static final String EMP_TABLE = "MainContacts";
   public static final String EMP_DATE = "created_at";

    private SQLiteDatabase database;
    private MyDatabaseHelper dbHelper;

    public MainContactsDB(Context context) {
        dbHelper = new MyDatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * For a number already present, the row is updated in place and the insert then fails on the
     * primary key, so the method returns -1 while the row keeps the new name and time. A new
     * number returns its row id.
     */
    public long createRecords(String name,String number) {
        ContentValues values = new ContentValues();
        values.put(EMP_NUMBER, number);
        values.put(EMP_NAME, name);
        if (Exists(number)){
            String strFilter = EMP_NUMBER+"=?";
            String sql = "UPDATE "+EMP_TABLE +" SET "+EMP_DATE+" = datetime(current_timestamp, 'localtime'), "+EMP_NAME+" = ?" +" WHERE " +strFilter;
            database.execSQL(sql, new Object[] {name, number});

            Log.I("MycontactsDB: Exists "+number);
        }

        return database.insert(EMP_TABLE, null, values);
    }

    public void deleteRecord(String number) {
        String sql = "DELETE FROM "+EMP_TABLE+" WHERE "+EMP_NUMBER+"=?";
        database.execSQL(sql, new Object[] {number});
    }


    public Cursor selectRecords() {
        String[] cols = new String[] {EMP_NUMBER, EMP_NAME,EMP_DATE};
        // Rows come back distinct and ordered by created_at descending. The cursor is already on
        // its first row, and the caller must close it.
        Cursor mCursor = database.query(true, EMP_TABLE, cols,null
                , null, null, null, EMP_DATE + " DESC", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor; // iterate to get each value.
    }



    public boolean Exists(String number){
        String sql = "SELECT "+EMP_NUMBER+" FROM "+EMP_TABLE+" WHERE "+ EMP_NUMBER +"=?";
        Cursor cursor = database.rawQuery(sql, new String[] {number});
        if(cursor.getCount()>0){
            // user found
            cursor.close();
            return true;
        }
        else{
            // user not found
            cursor.close();
            return false;
        }
    }

    public void close() {
        database.close();
    }



}
