/*
 * Stores looked-up callers in one SQLite table named calls, with name, number, street address,
 * type, latitude, longitude and the time the row was written in epoch milliseconds. The static
 * helpers take a database that the caller has opened and must close. addCall replaces the row for
 * a name and number pair, deleteCall removes one row by _id, and deleteCallList empties the table.
 * A version change drops the table and recreates it empty.
 */
package com.wp.callerid;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class CallDatabase extends SQLiteOpenHelper implements BaseColumns{
	static final String TABLE_CALLS = "calls";
	/**
	 * Newest rows first; CallLogView sorts its list query with this.
	 */
	static final String SORT_DEFAULT = "created_date DESC";
	static final String COLUMN_NAME = "name";
	static final String COLUMN_NUMBER = "number";
	static final String COLUMN_TYPE = "type";
    static final String COLUMN_STREET = "street";
    static final String COLUMN_CITY = "city";
    static final String COLUMN_STATE = "state";
    static final String COLUMN_ZIP = "zip";
    static final String COLUMN_CREATED_DATE = "created_date";
    
    static final String COLUMN_LATITUDE = "latitude";
    static final String COLUMN_LONGITUDE = "longitude";
    
    private static final String DATABASE_NAME = "callerid";
    /**
     * Raising this makes onUpgrade run on existing installs, which drops every stored call.
     */
    private static final int DATABASE_VERSION = 2;
    
    public CallDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.w("MS", "constructor database " + DATABASE_NAME+", version "+DATABASE_VERSION);
    }    
    

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.w("MS", "Creating database " + DATABASE_NAME+", version "+DATABASE_VERSION);        
        // Column names here must match the COLUMN_ constants and BaseColumns._ID. created_date
        // holds the INTEGER milliseconds that addCall writes.
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, street TEXT, city TEXT, state TEXT, zip TEXT, type TEXT, created_date INTEGER, latitude TEXT, longitude TEXT );");
    }
    
    /**
     * zip comes last, after latitude and longitude, so it is not in column order; callers must
     * pass arguments in this parameter order.
     */
    public static void addCall(SQLiteDatabase db,String number,String name,String street,String city,String state, String type,String latitude,String longitude, String zip){   
    	Log.w("MS", "addCall database ");    
        ContentValues values = new ContentValues();
        values.put(COLUMN_NUMBER, number);
        values.put(COLUMN_NAME, name);
		values.put(COLUMN_STREET, street);
		values.put(COLUMN_CITY, city);
		values.put(COLUMN_STATE, state);
		values.put(COLUMN_ZIP, zip);
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_CREATED_DATE, System.currentTimeMillis());
        
        values.put(COLUMN_LATITUDE, latitude);
        values.put(COLUMN_LONGITUDE, longitude);
        
        // delete the existing record if any
        db.execSQL("DELETE FROM "+TABLE_CALLS+" WHERE "+COLUMN_NAME+"=? AND "+COLUMN_NUMBER+"=?", new Object[] { name, number });        
        
        // The DELETE just before this keeps one row per name and number pair, with the newest
        // timestamp. SQL '=' does not match NULL, so a null name or number is never replaced. The
        // null-column hack created_date applies only to empty values, and values here always has
        // ten entries.
        db.insert(TABLE_CALLS, COLUMN_CREATED_DATE, values);    	
    } 
    
    public static void deleteCallList(SQLiteDatabase db){
    	
    	// delete all records
        db.execSQL("DELETE FROM "+TABLE_CALLS);        
    } 
    
    public static void deleteCall(SQLiteDatabase db, long rowID){
    	
    	// delete the existing record if any
        db.execSQL("DELETE FROM "+TABLE_CALLS+" WHERE "+_ID+"='"+rowID+"'");        
    } 
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("MS", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Existing rows are discarded, not migrated, and onCreate then rebuilds the current
        // schema.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_CALLS);
        onCreate(db);
    }
}
