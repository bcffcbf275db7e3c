/*
 * Base for SQLite table access that turns cursor rows into entities through the subclass's
 * convertToEntity. The helper is created in the constructor, but the database handle exists only
 * after open(); every method using mDatabase depends on that call, and close() closes it. Queries
 * go through getEntities, which reads the whole cursor into a list and closes it. save picks
 * insert or update by looking the id up in the "_id" column. Async loading hands the DAO to
 * LoadDataTask, which calls getFromLocal and then, optionally, getFromRemote.
 */
package br.com.nordenia.androidframework.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import br.com.nordenia.androidframework.dominio.GenericEntity;
import br.com.nordenia.androidframework.net.Connection;
import br.com.nordenia.androidframework.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class GenericDao<E extends GenericEntity> {

    /**
     * Built once in the constructor; mDatabase stays null until open() is called.
     */
    protected SQLiteOpenHelper mHelper;
    protected SQLiteDatabase mDatabase;

    public abstract @NonNull
    E convertToEntity(Cursor cursor, String[] columns);
    protected abstract SQLiteOpenHelper getNewInstanceSQLiteOpenHelper();
    protected abstract String getTableName();
    /**
     * Default throws, so any subclass used with LoadDataTask must override it; the task calls it
     * on a background thread.
     */
    @WorkerThread
    protected List<E> getFromLocal() {
        throw new RuntimeException("Method getFromLocal not implemented");
    }
    /**
     * Called by LoadDataTask after the local list is posted, unless the task was started with
     * localOnly.
     */
    @WorkerThread
    protected List<E> getFromRemote(Connection connection) {
        throw new RuntimeException("Method getFromRemote not implemented");
    }


    /**
     * getNewInstanceSQLiteOpenHelper runs before subclass field initialisers, so an override must
     * not depend on subclass instance fields.
     */
    public GenericDao(){
        this.mHelper = this.getNewInstanceSQLiteOpenHelper();
    }

    /**
     * The column index is looked up by name on every call, so each row read repeats the lookup for
     * each column.
     */
    public static String getString(Cursor cursor, String column){
        return cursor.getString(cursor.getColumnIndex(column));
    }
    public static int getInt(Cursor cursor, String column){
        return cursor.getInt(cursor.getColumnIndex(column));
    }
    public static long getLong(Cursor cursor, String column){
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    @SuppressWarnings("unchecked")
    public <T extends GenericDao> T open() {
        this.mDatabase = this.mHelper.getWritableDatabase();
        return (T) this;
    }
    public boolean isOpen(){
        return this.mDatabase != null && this.mDatabase.isOpen();
    }
    public void close() {
        this.mDatabase.close();
    }

    /**
     * A null id makes findById return null, so such an entity is always inserted.
     */
    public void save(E entity) throws SQLiteException {
        E oldEntity = this.findById(entity.getId());
        if (oldEntity == null) {
            this.insert(entity);
        } else {
            this.update(entity, oldEntity);
        }
    }

    public abstract long insert(E entity, SQLiteDatabase db) throws SQLiteException;
    public abstract int update(E newEntity, E oldEntity, SQLiteDatabase db) throws SQLiteException;

    public void delete(E entity, SQLiteDatabase db) throws SQLiteException {
        // Rows are matched on "_id" against the entity id's toString value.
        String where = String.format("%s = ?", "_id");
        db.delete(this.getTableName(), where, new String[]{entity.getId().toString()});
    }
    public void delete(E entity) throws SQLiteException {
        this.delete(entity, this.mDatabase);
    }

    public void deleteAll(SQLiteDatabase db) throws SQLiteException {
        db.delete(this.getTableName(), null, null);
    }
    public void deleteAll() throws SQLiteException {
        this.deleteAll(this.mDatabase);
    }

    /**
     * Returns the first row whose "_id" equals id.toString(), or null for a null id or no match.
     */
    public @Nullable
    E findById(Serializable id) throws SQLiteException {
        if (id != null) {
            String selection = String.format("%s = ?", "_id");
            List<E> list = this.getEntities(null, selection, new String[]{id.toString()}, null, null, null);
            if (!Util.isEmpty(list)) {
                return list.get(0);
            }
        }
        return null;
    }

    public List<E> findAll() throws SQLiteException {
        return this.getEntities(null, null, null, null, null, null);
    }
    /**
     * One direction applies to all columns; ("a","b") with asc false gives "a DESC,b DESC".
     */
    public List<E> findAll(boolean asc, String... orderByColumns) throws SQLiteException {
        String orderBy = null;
        if (orderByColumns != null && orderByColumns.length > 0) {
            String columns = "";
            for (String key : orderByColumns) {
                columns += ("," + key + (asc ? " ASC" : " DESC"));
            }
            // The loop puts a comma before every name, so the first character is dropped:
            // ",a DESC,b DESC" becomes "a DESC,b DESC".
            orderBy = columns.substring(1); //Remove a virgula do inicio (outro jeito seria concatenar depois)
        }
        return this.getEntities(null, null, null, null, null, orderBy);
    }
    /**
     * Returns the started task so the caller can cancel it; localOnly skips the remote step, and
     * onUpdate then receives null.
     */
    public LoadDataTask<E> findAll(LoadDataTask.LoadListener<E> listener, boolean localOnly) {
        LoadDataTask<E> task = new LoadDataTask<E>(listener, this);
        if (localOnly) {
            task.notUpdateLocal();
        }

        return (LoadDataTask<E>) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public Cursor findAllAsCursor() throws SQLiteException{
        return this.mDatabase.query(this.getTableName(), null, null, null, null, null, null);
    }
    /**
     * The direction is appended once after the joined names, so it applies only to the last
     * column: ("a","b") with asc false gives "a,b DESC".
     */
    public Cursor findAllAsCursor(boolean asc, String... orderByColumns) throws SQLiteException {
        String orderBy = null;
        if (orderByColumns != null && orderByColumns.length > 0) {
            String columns = "";
            for (String key : orderByColumns) {
                columns += ("," + key);
            }
            orderBy = columns.substring(1); //Remove a virgula do inicio (outro jeito seria concatenar depois)
            orderBy = asc ? (orderBy + " ASC") : (orderBy + " DESC");
        }
        return this.mDatabase.query(this.getTableName(), null, null, null, null, null, orderBy);
    }

    /**
     * A null columns value selects every column. The cursor is fully converted before it is
     * closed, so the entities never depend on it.
     */
    protected List<E> getEntities(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) throws SQLiteException {
        Cursor cursor = this.mDatabase.query(this.getTableName(), columns, selection, selectionArgs, groupBy, having, orderBy);
        ArrayList<E> list = new ArrayList<>(this.convertToEntities(cursor, columns));
        cursor.close();
        return list;
    }

    public long insert(E entity) throws SQLiteException {
        return this.insert(entity, this.mDatabase);
    }
    public int update(E newEntity, E oldEntity) {
        return this.update(newEntity, oldEntity, this.mDatabase);
    }
    public List<E> convertToEntities(Cursor cursor, String[] columns) {
        List<E> entities = new ArrayList<>();

        // A null cursor yields an empty list.
        if(cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs and the list stays empty.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                E entity = this.convertToEntity(cursor, columns);
                entities.add(entity);
                cursor.moveToNext();
            }
        }
        return entities;
    }
}
