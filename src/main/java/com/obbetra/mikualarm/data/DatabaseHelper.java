/*
 * Keeps the alarms in one SQLite table behind a single helper for the whole process: getInstance
 * builds it once, onCreate makes the table, and addAlarm, getAlarms, updateAlarm and deleteAlarm
 * map rows to Alarm objects and back. The week days are seven integer columns named by DAY_COLUMNS
 * and indexed 1 to 7, like the alarm's own day array, so the loops in onCreate, getAlarms and
 * updateAlarm all walk the same indices. The time column holds epoch milliseconds as the Alarm
 * carries them.
 */
package com.obbetra.mikualarm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obbetra.mikualarm.model.Alarm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the alarms, one row each. The changing calls return how many rows they changed, so a
 * caller can tell an alarm that is no longer stored (0) from success (1).
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "alarms.db";
    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on
     * a database that already exists.
     */
    private static final int SCHEMA = 1;

    private static final String TABLE_NAME = "alarms";
    private static final String COL_ID = "_id";
    private static final String COL_TIME = "time";
    private static final String COL_LABEL = "label";
    private static final String COL_IS_ENABLED = "is_enabled";
    // Index = day index, 1 = Monday ... 7 = Sunday.
    private static final String[] DAY_COLUMNS = {null, "mon", "tues", "wed", "thurs", "fri", "sat", "sun"};

    /**
     * Shared instance, created lazily under the class lock in getInstance and kept for the life of
     * the process.
     */
    private static DatabaseHelper sInstance;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept rather than the caller's, so a helper that lives as
            // long as the process holds no activity.
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With the day loop below, the statement ends in ", mon INTEGER NOT NULL DEFAULT 0, ...,
        // sun INTEGER NOT NULL DEFAULT 0)". Slot 0 of DAY_COLUMNS is never read.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE_NAME + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_TIME + " INTEGER NOT NULL, "
                + COL_LABEL + " TEXT NOT NULL DEFAULT '', "
                + COL_IS_ENABLED + " INTEGER NOT NULL DEFAULT 0");
        for (int day = 1; day <= 7; day++) {
            sql.append(", ").append(DAY_COLUMNS[day]).append(" INTEGER NOT NULL DEFAULT 0");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one schema so far.
    }

    /** Stores a new alarm at the current time, with no day checked and off until it is saved. */
    public Alarm addAlarm() {
        long time = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(COL_TIME, time);
        // Only the time is set; the label, enabled flag and days take their column defaults, which
        // match the values in the returned Alarm. The new row's id comes back from insert.
        long id = getWritableDatabase().insert(TABLE_NAME, null, values);
        // Eight slots, so days 1 to 7 index directly; all start false.
        return new Alarm(id, time, "", new boolean[8], false);
    }

    public List<Alarm> getAlarms() {
        List<Alarm> alarms = new ArrayList<>();
        // Ordered by id, so alarms come back in the order they were added.
        Cursor c = getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, COL_ID);
        try {
            while (c.moveToNext()) {
                boolean[] days = new boolean[8];
                for (int day = 1; day <= 7; day++) {
                    // Stored as 0 or 1; anything but 1 reads as unchecked.
                    days[day] = c.getInt(c.getColumnIndexOrThrow(DAY_COLUMNS[day])) == 1;
                }
                alarms.add(new Alarm(c.getLong(c.getColumnIndexOrThrow(COL_ID)),
                        c.getLong(c.getColumnIndexOrThrow(COL_TIME)),
                        c.getString(c.getColumnIndexOrThrow(COL_LABEL)), days,
                        c.getInt(c.getColumnIndexOrThrow(COL_IS_ENABLED)) == 1));
            }
        } finally {
            // Closed in finally, so a failing column lookup does not leave the cursor open.
            c.close();
        }
        return alarms;
    }

    public int updateAlarm(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(COL_TIME, alarm.getTime());
        values.put(COL_LABEL, alarm.getLabel());
        values.put(COL_IS_ENABLED, alarm.isEnabled() ? 1 : 0);
        for (int day = 1; day <= 7; day++) {
            values.put(DAY_COLUMNS[day], alarm.getDay(day) ? 1 : 0);
        }
        // Rewrites every column but the id from the alarm. Returns the number of rows changed: 1
        // while the id is stored, 0 once it has been deleted.
        return getWritableDatabase().update(TABLE_NAME, values, COL_ID + " = ?",
                new String[]{Long.toString(alarm.getId())});
    }

    public int deleteAlarm(Alarm alarm) {
        // Keyed on the id only, with the same 0 or 1 result as updateAlarm.
        return getWritableDatabase().delete(TABLE_NAME, COL_ID + " = ?",
                new String[]{Long.toString(alarm.getId())});
    }
}
