/*
 * Stores SCORM tracking records in the Scorm table of the content database, keyed by ScormId.
 * insert adds a row stamped with the current time, and updateSyncStatus rewrites the rows for a
 * ScormId and records when they were synchronised. findById and isCompleted read a single row, and
 * findUnsynchronized reads a batch of rows still flagged as unsynchronised. Each method opens and
 * closes its own database handle.
 */
package app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.database.ContentDatabaseHelper;

import com.drabetec.bukiphone.services.application.App;
import com.drabetec.bukiphone.services.dom.Scorm;
import com.drabetec.bukiphone.services.util.BukiConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

// Reads and writes the Scorm table of the content database.
public class ScormDao {
    /**
     * Created from the application context in the constructor; every method takes a fresh handle
     * from it.
     */
    private ContentDatabaseHelper dbHelper;

    public ScormDao() {
        dbHelper = new ContentDatabaseHelper(App.getAppContext());
    }

    /**
     * To store the local scorm variable data
     * */
    public void insert(Scorm obj) {

        long rowId;
        // The object's own update date is ignored here, and UpdateDate is set to the formatted
        // current time.
        Date dt = Calendar.getInstance(new SimpleTimeZone(2, "UTC")).getTime();
        String time_str = BukiConstants.DATE_FORMAT_PATTERN.format(dt);

        ContentValues values = new ContentValues();
        values.put("ScormId", obj.getScormId());
        values.put("ScormUserId", obj.getScormUser());
        values.put("ScormData", obj.getScormData());
        values.put("LessonStatus", obj.getLessonStatus());
        values.put("UpdateDate", time_str);
        values.put("IsSyncronized", obj.getIsSynchronized());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // insert returns -1 when the row cannot be written; that case is only logged, and nothing
        // is thrown to the caller.
        rowId = db.insert("Scorm", null, values);
        db.close();

        if (rowId > 0) {
            Log.i("ScormDAO", "SCORM DATA " + obj + " SUCCESSFULLY INSERTED");
        }
        else {
            Log.i("ScormDAO", "SCORM DATA " + obj.getScormId() + " COULDNT BE INSERTED");
        }
    }

    /**
     * True only when a row with this ScormId has LessonStatus "completed" and its first column is
     * non-empty.
     */
    public boolean isCompleted(String id) {
        Cursor cursor = null;
        boolean isCompleted = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            cursor = db.query("Scorm",
                    Scorm.ALL_COLUMNS,
                    "ScormId = ? AND LessonStatus = ?",
                    new String[] {id, "completed"},
                    null,
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                // The first column is the ScormId, as findById reads it, so a row stored with an
                // empty id never counts as completed.
                if(cursor.getString(0) != null && !cursor.getString(0).equals("")) {
                    isCompleted = true;
                }
                cursor.close();
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return isCompleted;
    }

    /**
     * Overwrites every column of the rows whose ScormId matches and sets SynchronizeDate to now.
     * UpdateDate keeps the object's value. When no row has that id, nothing is inserted and only
     * the failure is logged.
     */
    public void updateSyncStatus(Scorm obj) {

        // Holds the number of rows update changed, not a row id.
        long rowId;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Date dt = Calendar.getInstance(new SimpleTimeZone(2, "UTC")).getTime();
        String time_str = BukiConstants.DATE_FORMAT_PATTERN.format(dt);

        ContentValues values = new ContentValues();
        values.put("ScormId", obj.getScormId());
        values.put("ScormUserId", obj.getScormUser());
        values.put("ScormData", obj.getScormData());
        values.put("LessonStatus", obj.getLessonStatus());
        values.put("UpdateDate", obj.getUpdateDate());
        values.put("IsSyncronized", obj.getIsSynchronized());
        values.put("SynchronizeDate", time_str);

        //update based on scormid
        rowId = db.update("Scorm", values, Scorm.ALL_COLUMNS[0] + " = ?",
                new String[] {obj.getScormId()});
        if (rowId > 0) {
            Log.i("ScormDAO", "SCORM SYNC STATUS " + obj.getScormId() + " SUCCESSFULLY UPDATED");
        }
        else {
            Log.i("ScormDAO", "SCORM SYNC STATUS " + obj.getScormId() + " COULD NOT BE UPDATED");
        }
        db.close();
    }

    /**
     * Maps the first matching row in column order, or returns null when there is none.
     */
    public Scorm findById(String id) {
        Cursor cursor = null;
        Scorm obj = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            cursor = db.query("Scorm",
                    Scorm.ALL_COLUMNS,
                    "ScormId = ?",
                    new String[] {id},
                    null,
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                obj = new Scorm();
                obj.setScormId(cursor.getString(0));
                obj.setScormUser(cursor.getString(1));
                obj.setScormData(cursor.getString(2));
                obj.setLessonStatus(cursor.getString(3));
                obj.setUpdateDate(cursor.getString(4));
                obj.setIsSynchronized(cursor.getInt(5));
                // Indices 0 to 6 follow the order of Scorm.ALL_COLUMNS, which the query selects.
                obj.setSynchronizeDate(cursor.getString(6));
                cursor.close();
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return obj;
    }

    /**
     * Returns at most 10 rows with IsSyncronized 0, in no set order. It returns null rather than
     * an empty list when none exist.
     */
    public List<Scorm> findUnsynchronized() {
        Cursor cursor = null;
        List<Scorm> objList = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            final String QUERY_UNSYNCHRONIZED_SCORM =
            "SELECT DISTINCT * FROM Scorm WHERE IsSyncronized=0 LIMIT 10";
            // SELECT * returns the table's own column order, which the indices 0 to 6 below rely
            // on.
            cursor = db.rawQuery(QUERY_UNSYNCHRONIZED_SCORM, new String[] {});

                if (cursor != null && cursor.moveToFirst()) {
                    objList = new ArrayList<Scorm>();

                    do {
                        Scorm obj = new Scorm();
                        obj.setScormId(cursor.getString(0));
                        obj.setScormUser(cursor.getString(1));
                        obj.setScormData(cursor.getString(2));
                        obj.setLessonStatus(cursor.getString(3));
                        obj.setUpdateDate(cursor.getString(4));
                        obj.setIsSynchronized(cursor.getInt(5));
                        obj.setSynchronizeDate(cursor.getString(6));
                        objList.add(obj);
                    }while(cursor.moveToNext());
                    cursor.close();
                }
        } finally {
            if (cursor != null) cursor.close();
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return objList;
    }
}
