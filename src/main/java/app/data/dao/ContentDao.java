/*
 * Records which version of each piece of content has been downloaded, in the CM_DOWNLOADED_CONTENT
 * table, and decides whether that version counts as present on the device. save writes a row, and
 * getVersion reads the stored version back, giving 0 when there is no row. isDownloaded needs a
 * row matching both id and version, plus a "_head.sco" and a "_data.sco" file named after the
 * row's second column. It finds those files with a breadth-first walk of the repository directory.
 * Each public method gets its own database handle from the shared helper and closes it before
 * returning.
 */
package app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.database.DatabaseSource;

import com.drabetec.bukiphone.services.dom.Playable;
import com.drabetec.bukiphone.services.util.BukiConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

// Tracks the versions of downloaded content and checks whether its head and data files are present.
public class ContentDao {

    /**
     * Source of database handles; every method takes a fresh one and closes it itself.
     */
    private DatabaseSource dbHelper;
    public ContentDao(DatabaseSource dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * getVersion returns 0 both when no row exists and when the stored version is 0. Either case
     * takes the insert path, which replaces a row stored with version 0, so the version check is
     * the only thing deciding between insert and update.
     */
    public void save(Playable playable) {
        // The same values serve both the insert and the update branch.
        ContentValues values = new ContentValues();
        values.put("ID", playable.getId());
        values.put("ITEM_NUM", playable.getItemNum());
        values.put("VERSION", playable.getVersion());

        if(getVersion(playable.getId()) == 0) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.replace("CM_DOWNLOADED_CONTENT", null, values);
            Log.i("ContentDAO", "Object inserted successfully.");
            db.close();
        } else {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The key column is the first name in DOWNLOADED_CONTENT_ALL_COLUMNS, matched against
            // the playable id.
            db.update("CM_DOWNLOADED_CONTENT", values, Playable.DOWNLOADED_CONTENT_ALL_COLUMNS[0] + " = ?",
                    new String[] {playable.getId()});
            Log.i("ContentDAO", "Object updated successfully.");
            db.close();
        }
    }

    /**
     * Returns true only when a row matches both id and version and both the head and the data file
     * are found. A missing row, a different version or either file absent all leave the result
     * false.
     */
    public boolean isDownloaded(String id, int version) {
        Cursor cursor = null;
        boolean isDownloaded = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            cursor = db.query("CM_DOWNLOADED_CONTENT",
                    Playable.DOWNLOADED_CONTENT_ALL_COLUMNS, "ID = ? and VERSION = ? ",
                    new String[] {id, String.valueOf(version)}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // check whether the files are physically present on the system
                String manifestId = cursor.getString(1);

                // The search root is the repository path appended to the root path; if it does not
                // exist, findFiles returns empty lists and the result stays false.
                File rootDir = new File(BukiConstants.ROOT_FILE_PATH + BukiConstants.REPOSITORY_PATH);

                List<File> dataFile_head_list = null;
                List<File> dataFile_data_list = null;

                // A successful search is run twice: once to test for a hit and once to keep the
                // list.
                if (findFiles(rootDir, manifestId + "_head.sco").size() != 0) {
                    dataFile_head_list = findFiles(rootDir, manifestId + "_head.sco");
                }
                if (findFiles(rootDir, manifestId + "_data.sco").size() != 0) {
                    dataFile_data_list = findFiles(rootDir, manifestId + "_data.sco");
                }

                // For a row whose second column is "m1", both m1_head.sco and m1_data.sco must be
                // found, with names matched ignoring case.
                if ((dataFile_head_list != null && dataFile_head_list.size() != 0) && (dataFile_data_list != null && dataFile_data_list.size() != 0)) {
                    File head = new File(dataFile_head_list.get(0).toString());
                    File data = new File(dataFile_data_list.get(0).toString());

                    // both head and data files are present
                    if (head.exists() && data.exists()) {
                        isDownloaded = true;
                    } else {
                        isDownloaded = false;
                    }
                }

            }
        } finally {
            if (cursor != null) cursor.close();
        }
        cursor.close();
        db.close();
        return isDownloaded;
    }

    // breadth-first search below rootDir for the first file with the given name
    private List<File> findFiles(File rootDir, String filename) {
        List<File> fileList = new ArrayList<File>();
        Queue<File> remaining = new LinkedList<File>();
        if (rootDir.exists()) {
            // Each dequeued directory appends its entries to the back of the queue, so shallower
            // files are tested before deeper ones. The loop stops at the first name match, so the
            // list holds at most one file.
            remaining.addAll(Arrays.asList(rootDir.listFiles()));
            while (!remaining.isEmpty()) {
                File file = remaining.remove();
                if (file.isDirectory()) {
                    remaining.addAll(Arrays.asList(file.listFiles()));
                }
                else if (file.getName().equalsIgnoreCase(filename)) {
                    fileList.add(file);
                    break;
                }
            }
        }
        return fileList;
    }

    /**
     * A stored version of 0 and a missing row both return 0, so callers cannot tell them apart.
     */
    public int getVersion(String id) {
        Cursor cursor = null;
        int version = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            cursor = db.query("CM_DOWNLOADED_CONTENT",
                    Playable.DOWNLOADED_CONTENT_ALL_COLUMNS, "ID = ?",
                    new String[] {id}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Column 2 is the version.
                version = cursor.getInt(2);
                cursor.close();
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        cursor.close();
        db.close();
        return version;
    }
}
