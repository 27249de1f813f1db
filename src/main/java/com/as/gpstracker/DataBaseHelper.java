/*
 * Keeps GPS fixes in a single SQLite table named records and answers the day-based queries the
 * tracker needs: insert, delete, list one day, test a day for rows, and find the neighbouring days
 * that hold data. Every method is static and synchronized on the class, so all callers share one
 * lock and one lazily opened writable handle. Each operation first calls open when the handle is
 * null, and returns a neutral value (0, false or nothing appended) if it still has no handle.
 * Times arrive as milliseconds and are stored as whole seconds, so the queries convert their
 * millisecond arguments before comparing.
 */
package com.as.gpstracker;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

class DataBaseHelper {
    /**
     * The helper from DataBase.getInstance and the writable handle taken from it; both stay null
     * until open succeeds and are cleared together when it fails, so the next call retries from
     * scratch.
     */
    private static DataBase dataBase = null;
    private static SQLiteDatabase writableDatabase = null;

    /**
     * Drops and rebuilds the table, so every stored fix is lost. The column list here is the one
     * every other method reads and writes, and time is filled with integer seconds despite its
     * declared type.
     */
    static synchronized void recreateTable() {
        if (writableDatabase == null) {
            open();
            if (writableDatabase == null)
                return;
        }
        try {
            writableDatabase.execSQL("DROP TABLE IF EXISTS records");
            writableDatabase.execSQL("CREATE TABLE IF NOT EXISTS records (_id INTEGER PRIMARY KEY, time DATETIME, provider TEXT, latitude TEXT,longitude TEXT,altitude TEXT,accuracy TEXT,speed TEXT,bearing TEXT,distance TEXT);");
        } catch (Exception e) {
            Log.e("com.as.gpstracker2", "DataBase.DeleteAll: " + e);
        }
    }

    /**
     * Finds the newest fix strictly before the given moment and returns the start of that fix's
     * day in milliseconds, or 0 when there is none, the handle is missing or the query fails. The
     * day is truncated after subtracting the offset, and the offset is then added back; with an
     * offset of 0, a fix stored at 90000 s is 90,000,000 ms, which is day 1, so the result is
     * 86,400,000.
     */
    @SuppressLint("Range")
    static synchronized long getPrevDate(long time) {
        if (writableDatabase == null) {
            open();
            if (writableDatabase == null)
                return 0;
        }

        try {
            // The argument is in milliseconds while the column holds seconds, hence the
            // conversion; strict less-than excludes a fix at exactly that second.
            String sql = "SELECT time FROM records WHERE time < " +
                    TimeUnit.MILLISECONDS.toSeconds(time) +
                    " ORDER BY time DESC LIMIT 1";
            Cursor cursor = writableDatabase.rawQuery(sql, null);
            if (cursor == null)
                return 0;
            long result = 0;
            if (cursor.moveToFirst()) {
                //Get record seconds
                long seconds_query = cursor.getInt(cursor.getColumnIndex("time"));
                //Get offset from Local to UTC
                long gmtOffset = UtilsApp.getOffsetDifference(TimeUnit.SECONDS.toMillis(seconds_query), TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
                //Use UTC Time ms for calculate days
                long utc_record_time_ms = TimeUnit.MILLISECONDS.toDays(TimeUnit.SECONDS.toMillis(seconds_query) + (-1 * gmtOffset));
                //Get UTC time at GMT 00:00
                utc_record_time_ms = TimeUnit.DAYS.toMillis(utc_record_time_ms);
                //Get Local Time at GMT 00:00
                result = gmtOffset + utc_record_time_ms;
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            Log.e("com.as.gpstracker2", "DataBase.GetPrevDay: " + e);
        }
        return 0;
    }

    /**
     * Mirror of getPrevDate: finds the oldest fix after the end of the day that starts at time,
     * and returns the start of that fix's day by the same offset arithmetic, or 0 when none
     * exists.
     */
    @SuppressLint("Range")
    static synchronized long getNextDate(long time) {
        if (writableDatabase == null) {
            open();
            if (writableDatabase == null)
                return 0;
        }

        try {
            // One day less one second past the start gives that day's last second, so the strict
            // greater-than skips every fix of the current day. For time 86,400,000 ms (86400 s)
            // the bound is 172799 s, and the first candidate is a fix at 172800 s or later.
            long time_seconds = TimeUnit.DAYS.toSeconds(1) + TimeUnit.MILLISECONDS.toSeconds(time) - 1;
            String sql = "SELECT time FROM records WHERE time > " +
                    time_seconds +
                    " ORDER BY time ASC LIMIT 1";
            Cursor cursor = writableDatabase.rawQuery(sql, null);
            if (cursor == null)
                return 0;
            long result = 0;
            if (cursor.moveToFirst()) {
                // Get record seconds
                long seconds_query = cursor.getInt(cursor.getColumnIndex("time"));
                // Get offset from Local to UTC
                long gmtOffset = UtilsApp.getOffsetDifference(TimeUnit.SECONDS.toMillis(seconds_query), TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
                // Use UTC Time ms for calculate days
                long utc_record_time_ms = TimeUnit.MILLISECONDS.toDays(TimeUnit.SECONDS.toMillis(seconds_query) + (-1 * gmtOffset));
                // Get UTC time at GMT 00:00
                utc_record_time_ms = TimeUnit.DAYS.toMillis(utc_record_time_ms);
                // Get Local Time at GMT 00:00
                result = gmtOffset + utc_record_time_ms;
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            Log.e("com.as.gpstracker2", "DataBase.GetNextDay: " + e);
        }
        return 0;
    }

    /**
     * Unlike the other queries, time goes into the WHERE clause as given, with no
     * millisecond-to-second conversion, and is compared with the seconds stored by insertRecord.
     */
    static synchronized void deleteOlderThan(long time) {
        if (writableDatabase == null) {
            open();
            if (writableDatabase == null)
                return;
        }

        try {
            String whereClause = "time < " + time;
            writableDatabase.delete("records", whereClause, null);
        } catch (Exception e) {
            Log.e("com.as.gpstracker2", "DataBase.DeleteOlder: " + e);
        }
    }

    /**
     * Appends every fix in the window [time_start, time_start + 1 day) to the caller's list,
     * newest first, without clearing the list. Each row becomes eleven strings in the order _id,
     * time, latitude, longitude, altitude, accuracy, speed, bearing, provider, distance, and a
     * literal "0". For time_start 86,400,000 ms the window covers seconds 86400 through 172799.
     * Rows added before a failure stay in the list, because the exception is only logged.
     */
    @SuppressLint("Range")
    static synchronized void getRecordsForDay(long time_start, List<List<String>> list) {
        if (writableDatabase == null) {
            open();
            if (writableDatabase == null)
                return;
        }

        try {
            long time_st = TimeUnit.MILLISECONDS.toSeconds(time_start);
            long time_end = TimeUnit.MILLISECONDS.toSeconds(time_start) + TimeUnit.DAYS.toSeconds(1);
            // The day start belongs to this day and the next day's start to the next day.
            String sql = "SELECT * FROM records WHERE time >= " +
                    time_st +
                    " AND time < " +
                    time_end +
                    " ORDER BY time DESC";
            Cursor cursor = writableDatabase.rawQuery(sql, null);
            if (cursor == null)
                return;
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    List<String> subList = new ArrayList<>();
                    subList.add(cursor.getString(cursor.getColumnIndex("_id")));
                    subList.add(cursor.getString(cursor.getColumnIndex("time")));
                    subList.add(cursor.getString(cursor.getColumnIndex("latitude")));
                    subList.add(cursor.getString(cursor.getColumnIndex("longitude")));
                    subList.add(cursor.getString(cursor.getColumnIndex("altitude")));
                    subList.add(cursor.getString(cursor.getColumnIndex("accuracy")));
                    subList.add(cursor.getString(cursor.getColumnIndex("speed")));
                    subList.add(cursor.getString(cursor.getColumnIndex("bearing")));
                    subList.add(cursor.getString(cursor.getColumnIndex("provider")));
                    subList.add(cursor.getString(cursor.getColumnIndex("distance")));
                    subList.add("0");
                    list.add(subList);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("com.as.gpstracker2", "DataBase.GetRecords: " + e);
        }
    }

    /**
     * Returns true only when at least one row with that _id was removed. The id is passed as a
     * bound argument rather than joined into the clause; a failure or an unavailable handle gives
     * false.
     */
    static synchronized Boolean deleteRecord(String id) {
        boolean result = false;
        if (writableDatabase == null) {
            open();
            if (writableDatabase == null)
                return false;
        }

        try {
            String whereClause = "_id=?";
            if (writableDatabase.delete("records", whereClause, new String[]{id}) > 0)
                result = true;
        } catch (Exception e) {
            Log.e("com.as.gpstracker2", "DataBase.DeleteRecord: " + e);
        }
        return result;
    }

    /**
     * Stores one fix with its time cut from milliseconds to whole seconds, so 1,500 ms becomes 1.
     * The other fields are kept as the strings given, empty ones included. Returns true when
     * SQLite reports a row id, and false when insert yields -1, throws, or no handle is available.
     */
    static synchronized Boolean insertRecord(long time, String provider, String latitude, String longitude, String altitude, String accuracy,String speed, String bearing, String distance) {
        Boolean result = false;
        if (writableDatabase == null) {
            open();
            if (writableDatabase == null)
                return false;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("time", TimeUnit.MILLISECONDS.toSeconds(time));
            values.put("provider", provider);
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            values.put("altitude", altitude);
            values.put("accuracy", accuracy);
            values.put("speed", speed);
            values.put("bearing", bearing);
            values.put("distance", distance);
            return writableDatabase.insert("records", null, values) != -1;
        } catch (Exception e) {
            Log.e("com.as.gpstracker2", "DataBase.AddRecord: " + e);
        }
        return result;
    }

    /**
     * Uses the same window as getRecordsForDay, so the two agree on whether a day is empty.
     */
    static synchronized Boolean haveRecordsForDay(long time) {
        if (writableDatabase == null) {
            open();
            if (writableDatabase == null)
                return false;
        }

        try {
            // LIMIT 1 means at most one row is fetched, so a count above zero is the whole answer.
            long time_st = TimeUnit.MILLISECONDS.toSeconds(time);
            long time_end = TimeUnit.MILLISECONDS.toSeconds(time) + TimeUnit.DAYS.toSeconds(1);
            String sql = "SELECT time FROM records WHERE time >= " +
                    time_st +
                    " AND time < " +
                    time_end +
                    " LIMIT 1";
            Cursor cursor = writableDatabase.rawQuery(sql, null);
            if (cursor == null)
                return false;
            boolean result = false;
            if (cursor.getCount() > 0)
                result = true;
            cursor.close();
            return result;
        } catch (Exception e) {
            Log.e("com.as.gpstracker2", "DataBase.HaveCurrentDay: " + e);
        }
        return false;
    }

    /**
     * Creates the helper and the writable handle only for fields that are still null, so repeated
     * calls cost little once both exist. If either step throws, the helper is closed and both
     * fields are cleared so the next operation starts over. A null handle returned without an
     * exception is only logged and leaves writableDatabase null, which makes callers return their
     * defaults.
     */
    static synchronized void open() {
        boolean error = false;
        try {
            if (dataBase == null){
                dataBase = DataBase.getInstance(App.getInstance());
            }
            if (writableDatabase == null) {
                writableDatabase = dataBase.getWritableDatabase();
                if (writableDatabase == null)
                    Log.e("com.as.gpstracker2", "DataBase.Start: getWritableDatabase");
            }
        } catch (Exception e) {
            error = true;
            Log.e("com.as.gpstracker2", "DataBase.Start: " + e);
            if (dataBase != null ) {
                try {
                    dataBase.close();
                } catch (Exception ex) {
                    Log.e("com.as.gpstracker2", "DataBase.Start: " + ex);
                }
            }
        }
        if ( error ) {
            dataBase = null;
            writableDatabase = null;
        }
    }
}
