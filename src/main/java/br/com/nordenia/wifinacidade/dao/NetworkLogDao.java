/*
 * Stores network log rows (content text plus an int type) through GenericDao, on the database
 * opened by DbOpenHelper. findAllAsJson reads the content of every row of one type and parses each
 * into a JSONObject for a JSONArray. deleteAll removes the rows of one type.
 */
package br.com.nordenia.wifinacidade.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.NonNull;

import br.com.nordenia.androidframework.dao.GenericDao;
import br.com.nordenia.wifinacidade.domain.NetworkLog;
import br.com.nordenia.wifinacidade.util.Common;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkLogDao extends GenericDao<NetworkLog> {

    @Override
    public long insert(NetworkLog item, SQLiteDatabase db) throws SQLiteException {
        ContentValues cv = new ContentValues(1);
        cv.put("content", item.getContent());
        cv.put("type", item.getType());

        long id = db.insert(getTableName(), null, cv);

        // SQLiteDatabase.insert signals failure with -1; this turns that into an exception, so
        // callers never see the sentinel.
        if (id == -1)
            throw new SQLiteException();

        return id;
    }

    @Override
    public int update(NetworkLog newEntity, NetworkLog oldEntity, SQLiteDatabase db) throws SQLiteException {
        return 0;
    }

    @NonNull
    @Override
    public NetworkLog convertToEntity(Cursor cursor, String[] columns) {
        NetworkLog log = new NetworkLog();

        // With a column list, only the fields named there are filled and the rest keep
        // NetworkLog's defaults. For example, findAllAsJson asks only for "content", so id and
        // type are not read. A null list fills all three fields.
        if (columns != null) for (String column : columns) {
            switch (column) {
                case "_id":
                    log.setId(getLong(cursor, "_id"));
                    break;
                case "content":
                    log.setContent(getString(cursor, "content"));
                    break;
                case "type":
                    log.setType(getInt(cursor, "type"));
                    break;
            }
        }
        else {
            log.setId(getLong(cursor, "_id"));
            log.setContent(getString(cursor, "content"));
            log.setType(getInt(cursor, "type"));
        }

        return log;
    }

    @Override
    protected SQLiteOpenHelper getNewInstanceSQLiteOpenHelper() {
        return new DbOpenHelper();
    }

    @Override
    protected String getTableName() {
        return "network_log";
    }

    JSONArray findAllAsJson(int logType) {
        JSONArray jarr = new JSONArray();

        // Selects only the content column of rows whose type equals logType, bound as a string
        // argument.
        List<NetworkLog> logs = getEntities(new String[]{"content"},
                String.format("%s = ?", "type"), new String[]{String.valueOf(logType)},
                null, null, null);

        for (NetworkLog log : logs) {
            try {
                JSONObject entry = new JSONObject(log.getContent());
                jarr.put(entry);
            } catch (JSONException e) {
                Log.e(Common.LOG_TAG, "error getting logs from local base", e);
            }
        }

        return jarr;
    }

    void deleteAll(int logType) {
        // Uses mDatabase inherited from GenericDao.
        mDatabase.delete(getTableName(), String.format("%s = ?", "type"),
                new String[]{String.valueOf(logType)});
    }
}
