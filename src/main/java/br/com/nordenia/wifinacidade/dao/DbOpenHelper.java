/*
 * Creates and versions the SQLite file that holds the single network_log table. The Context comes
 * from App.getContext(), so callers pass none. On any version upgrade the table is dropped and
 * recreated, which discards all stored log rows.
 */
package br.com.nordenia.wifinacidade.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.nordenia.androidframework.app.App;

public class DbOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this number triggers onUpgrade on existing installs, wiping network_log.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "wifi_na_cidade.db";

    private static final String NETLOG_CREATE_QUERY =
            "CREATE TABLE network_log (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "content TEXT NOT NULL, " +
                    "type INTEGER NOT NULL" +
                    ")";

    DbOpenHelper() {
        super(App.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(NETLOG_CREATE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS network_log");
        onCreate(db);
    }
}
