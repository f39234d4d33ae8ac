package cz.selvibex.atlascore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The atlas database: settings rows, favourites and observations of every atlas type.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "atlas.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE settings (param TEXT, value TEXT)");
        db.execSQL("CREATE TABLE favourite (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, atlas_type INTEGER)");
        // date_obs is yyyy-MM-dd text and gps is "lat;lon".
        db.execSQL("CREATE TABLE observation (item_id INTEGER, date_obs TEXT, atlas_type INTEGER, gps TEXT, note TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
