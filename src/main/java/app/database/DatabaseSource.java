/*
 * Declares the database accessors that ContentDatabaseHelper already has from SQLiteOpenHelper.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseSource {

    public SQLiteDatabase getWritableDatabase();

    public SQLiteDatabase getReadableDatabase();

}
