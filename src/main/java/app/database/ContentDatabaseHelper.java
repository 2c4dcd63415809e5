/*
 * Creates and opens the SQLite file "buki.db" at version 1, and on first creation runs the
 * Playable and Scorm table scripts.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drabetec.bukiphone.services.dom.Playable;
import com.drabetec.bukiphone.services.dom.Scorm;

public class ContentDatabaseHelper extends SQLiteOpenHelper implements DatabaseSource {

    public ContentDatabaseHelper(Context context) {
        super(context, "buki.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file does not exist yet, so changing these scripts
        // leaves an already installed database as it was.
        db.execSQL(Playable.DOWNLOADED_DB_CREATE_SCRIPT);
        db.execSQL(Scorm.DB_CREATE_SCRIPT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}
