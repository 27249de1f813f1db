/*
 * Opens the SQLite file that stores location records in a single table and creates or upgrades
 * that table. Every column but the id is stored as text, the time as DATETIME. One helper is
 * shared through getInstance, tied to the application context so it does not hold an activity.
 * Opening the database also re-runs the create statement.
 */
package com.as.gpstracker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DataBase extends SQLiteOpenHelper {

    static final String TABLE_NAME = "records";
    static final String COLUMN_ID = "_id";
    static final String COLUMN_TIME = "time";
    static final String COLUMN_PROVIDER = "provider";
    static final String COLUMN_LATITUDE = "latitude";
    static final String COLUMN_LONGITUDE = "longitude";
    static final String COLUMN_ALTITUDE = "altitude";
    static final String COLUMN_ACCURACY = "accuracy";
    static final String COLUMN_SPEED = "speed";
    static final String COLUMN_BEARING = "bearing";
    static final String COLUMN_DISTANCE = "distance";

    /**
     * IF NOT EXISTS lets onCreate and onOpen both run this without failing on an existing table.
     */
    static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " (" + COLUMN_ID + " INTEGER PRIMARY KEY, "
            + COLUMN_TIME + " DATETIME, "
            + COLUMN_PROVIDER + " TEXT, "
            + COLUMN_LATITUDE + " TEXT,"
            + COLUMN_LONGITUDE + " TEXT,"
            + COLUMN_ALTITUDE + " TEXT,"
            + COLUMN_ACCURACY + " TEXT,"
            + COLUMN_SPEED + " TEXT,"
            + COLUMN_BEARING + " TEXT,"
            + COLUMN_DISTANCE + " TEXT);";
    static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Version 2 added the distance column; onUpgrade adds it for databases still at version 1.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "Records";

    private static DataBase instance = null;

    private DataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DataBase getInstance(Context context) {
        // Created lazily on the first call; later calls return the same helper whatever context
        // they pass.
        if (instance == null)
            instance = new DataBase(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Re-running the create statement on each open makes sure the table exists before any
        // query.
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            // Only an upgrade from version 1 changes the schema; the ALTER keeps existing rows,
            // which get a null distance.
            if (oldVersion == 1) {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_DISTANCE + " TEXT");
            }
        }
    }

}
