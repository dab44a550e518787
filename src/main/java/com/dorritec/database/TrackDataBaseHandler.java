/*
 * Stores Track objects in a single SQLite table through SQLiteOpenHelper, which creates the table
 * on first use. Each public operation opens the database, runs one insert, query, update or
 * delete, and closes the database and helper before returning, so no connection is held between
 * calls. Reads map cursor columns to Track setters by position, which relies on the CREATE
 * statement and TRACK_COLUMNS listing columns in the same order. addTrackAndCloseDB is the
 * filtered entry point that drops very short recordings before storing.
 */
package com.dorritec.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class TrackDataBaseHandler extends SQLiteOpenHelper {

    private final static String TAG = TrackDataBaseHandler.class.getSimpleName();
    /**
     * Compared with the version recorded in the database file when it is opened; a higher value
     * here makes SQLiteOpenHelper call onUpgrade.
     */
    private static int DATABASE_VERSION = 1;
    private static String DATABASE_NAME = "tracks.db";

    private static String TRACK_TABLE_NAME = "tracks";
    private static String TRACK_START_TIME = "start";
    private static String TRACK_STOP_TIME = "stop";
    private static String TRACK_DRIVING_TIME = "driving_time";
    private static String TRACK_DISTANCE = "distance";
    private static String TRACK_FUEL_CONSUMPTION = "fuel";
    private static String TRACK_MAX_SPEED = "max_speed";
    private static String TRACK_MAX_RPM = "max_rpm";
    private static String TRACK_MAX_NM = "max_nm";
    private static String TRACK_MAX_PS = "max_ps";
    private static String TRACK_MAX_INTAKE_AIR_BOOST_PRESSURE = "max_intake_air_boost_pressure";
    /**
     * The Track's max_temp is written to this column and read back from cursor index 11.
     */
    private static String TRACK_COOLANT_WATER_TEMP = "max_coolant_water_temp";
    private static String TRACK_DESCRIPTION = "track_description";

    private static String TRACK_ID = "id";

    /**
     * Same order as the CREATE statement. The cursor indexes 0 to 12 in getAllTracks and getTrack
     * assume this order, so a new column has to be appended here and in onCreate, and those
     * indexes extended.
     */
    private static String[] TRACK_COLUMNS = {TRACK_ID, TRACK_START_TIME, TRACK_STOP_TIME,
            TRACK_DRIVING_TIME, TRACK_DISTANCE, TRACK_FUEL_CONSUMPTION, TRACK_MAX_SPEED,
            TRACK_MAX_RPM, TRACK_MAX_NM, TRACK_MAX_PS,
            TRACK_MAX_INTAKE_AIR_BOOST_PRESSURE, TRACK_COOLANT_WATER_TEMP,
            TRACK_DESCRIPTION};

    public TrackDataBaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Stores the track only if it has more than 2000 ms of driving time and more than 0.005
     * distance; a trip of 1500 ms or of 0.004 is skipped without notice. addTrack closes the
     * helper itself, so the temporary handler needs no close here.
     */
    public static void addTrackAndCloseDB(Context context, Track track) {
        if (track.getDriving_Time() > 2000 && track.getDistance() > 0.005) {
            new TrackDataBaseHandler(context).addTrack(track);
        }
    }

    public long addTrack(Track track) {
        Log.d(TAG, "addTrack: " + track);
        // The id column is never put, so SQLite assigns it through AUTOINCREMENT.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TRACK_START_TIME, track.getStart_Time());
        values.put(TRACK_STOP_TIME, track.getStop_Time());
        values.put(TRACK_DRIVING_TIME, track.getDriving_Time());
        values.put(TRACK_DISTANCE, track.getDistance());
        values.put(TRACK_FUEL_CONSUMPTION, track.getFuel_comsumption());
        values.put(TRACK_MAX_SPEED, track.getMax_speed());
        values.put(TRACK_MAX_RPM, track.getMax_rpm());
        values.put(TRACK_MAX_NM, track.getMax_nm());
        values.put(TRACK_MAX_PS, track.getMax_ps());
        values.put(TRACK_MAX_INTAKE_AIR_BOOST_PRESSURE, track.getMax_intakeAirBoostPressure());
        values.put(TRACK_COOLANT_WATER_TEMP, track.getMax_temp());
        values.put(TRACK_DESCRIPTION, track.getDescription());
        // insert returns the new row id, or -1 if the row could not be inserted.
        long id = db.insert(TRACK_TABLE_NAME, null, values);
        db.close();
        this.close();
        return id;
    }

    public List<Track> getAllTracks() {
        List<Track> trackList = new LinkedList<>();

        // SELECT * returns columns in table definition order, which the index-based reads below
        // depend on.
        String query = "SELECT  * FROM " + TRACK_TABLE_NAME;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        Track track = null;
        // moveToFirst is false on an empty table, so an empty list is returned rather than null.
        if (cursor.moveToFirst()) {
            do {
                track = new Track();
                // Index 0 is id, 1 start, 2 stop, 3 driving time, then distance, fuel, max_speed,
                // max_rpm, max_nm, max_ps, boost pressure, temperature and description.
                track.setId(cursor.getLong(0));
                track.setStart_Time(cursor.getLong(1));
                track.setStop_Time(cursor.getLong(2));
                track.setDriving_Time(cursor.getLong(3));
                track.setDistance(cursor.getDouble(4));
                track.setFuel_Comsumption(cursor.getDouble(5));
                track.setMax_speed(cursor.getDouble(6));
                track.setMax_rpm(cursor.getDouble(7));
                track.setMax_nm(cursor.getDouble(8));
                track.setMax_ps(cursor.getDouble(9));
                track.setMax_intakeAirBoostPressure(cursor.getDouble(10));
                track.setMax_Temp(cursor.getDouble(11));
                track.setDescription(cursor.getString(12));
                trackList.add(track);
            } while (cursor.moveToNext());
        }

        cursor.close();
        Log.d("getAllTracks()", trackList.toString());
        // SQLiteOpenHelper.close also closes the database opened above.
        this.close();
        return trackList;
    }

    public Track getTrack(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is bound as a selection argument. If no row has this id, moveToFirst returns
        // false and the getLong call below throws, because the cursor has no current row.
        Cursor cursor = db.query(TRACK_TABLE_NAME, TRACK_COLUMNS, " id = ?", new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null) cursor.moveToFirst();

        Track track = new Track();
        track.setId(cursor.getLong(0));
        track.setStart_Time(cursor.getLong(1));
        track.setStop_Time(cursor.getLong(2));
        track.setDriving_Time(cursor.getLong(3));
        track.setDistance(cursor.getDouble(4));
        track.setFuel_Comsumption(cursor.getDouble(5));
        track.setMax_speed(cursor.getDouble(6));
        track.setMax_rpm(cursor.getDouble(7));
        track.setMax_nm(cursor.getDouble(8));
        track.setMax_ps(cursor.getDouble(9));
        track.setMax_intakeAirBoostPressure(cursor.getDouble(10));
        track.setMax_Temp(cursor.getDouble(11));
        track.setDescription(cursor.getString(12));

        cursor.close();
        Log.d("getTrack(" + id + ")", track.toString());
        this.close();
        return track;
    }

    public int updateTrack(Track track) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(TRACK_START_TIME, track.getStart_Time());
        values.put(TRACK_STOP_TIME, track.getStop_Time());
        values.put(TRACK_DRIVING_TIME, track.getDriving_Time());
        values.put(TRACK_DISTANCE, track.getDistance());
        values.put(TRACK_FUEL_CONSUMPTION, track.getFuel_comsumption());
        values.put(TRACK_MAX_SPEED, track.getMax_speed());
        values.put(TRACK_MAX_RPM, track.getMax_rpm());
        values.put(TRACK_MAX_NM, track.getMax_nm());
        values.put(TRACK_MAX_PS, track.getMax_ps());
        values.put(TRACK_MAX_INTAKE_AIR_BOOST_PRESSURE, track.getMax_intakeAirBoostPressure());
        values.put(TRACK_COOLANT_WATER_TEMP, track.getMax_temp());
        values.put(TRACK_DESCRIPTION, track.getDescription());

        // Matches on the Track's id and returns the number of rows changed, so 0 means no row had
        // that id and nothing was written.
        int rowsUpdated = db.update(TRACK_TABLE_NAME, values, TRACK_ID + " = ?", new String[]{String.valueOf(track.getId())});

        db.close();
        this.close();
        return rowsUpdated;
    }

    public void deleteTrack(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deleting an id that does not exist removes no rows and raises no error. Because of
        // AUTOINCREMENT, a removed id is not reused by later inserts.
        db.delete(TRACK_TABLE_NAME, TRACK_ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
        this.close();
    }

    public void deleteAllTrack() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row while keeping the table.
        db.delete(TRACK_TABLE_NAME, null, null);
        db.close();
        this.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called only when the database file is first created; INTEGER columns hold the
        // millisecond times and NUMERIC ones the double figures.
        String CREATE_TRACK_TABLE = "CREATE TABLE " + TRACK_TABLE_NAME + " ( " +
                TRACK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                TRACK_START_TIME + " INTEGER, " +
                TRACK_STOP_TIME + " INTEGER, " +
                TRACK_DRIVING_TIME + " INTEGER, " +
                TRACK_DISTANCE + " NUMERIC, " +
                TRACK_FUEL_CONSUMPTION + " NUMERIC, " +
                TRACK_MAX_SPEED + " NUMERIC," +
                TRACK_MAX_RPM + " NUMERIC," +
                TRACK_MAX_NM + " NUMERIC," +
                TRACK_MAX_PS + " NUMERIC," +
                TRACK_MAX_INTAKE_AIR_BOOST_PRESSURE + " NUMERIC," +
                TRACK_COOLANT_WATER_TEMP + " NUMERIC, " +
                TRACK_DESCRIPTION + " text )";
        db.execSQL(CREATE_TRACK_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing tracks are not migrated: the table is dropped and recreated empty, so every
        // stored row is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TRACK_TABLE_NAME);
        this.onCreate(db);
    }
}
