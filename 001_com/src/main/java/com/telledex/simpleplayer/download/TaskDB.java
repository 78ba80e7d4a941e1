/*
 * Stores download tasks and their queue order in a SQLite database with two tables. The task table
 * holds one row per task id with its type, times, title and the remote, local and extra strings
 * the task serializes. The list table holds ids with an integer priority. loadAllTasks rebuilds
 * each row through newDownloadTask, restores its strings and then calls syncState.
 */
package com.telledex.simpleplayer.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class TaskDB {
    private MyDBHelper mDB;

    public TaskDB(Context context) {
        mDB = new MyDBHelper(context);
    }

    /**
     * Rows come back in query order with no sorting, and rows whose type is unknown are skipped.
     */
    public List<DownloadTask> loadAllTasks() {
        Cursor c = mDB.getReadableDatabase().query(MyDBHelper.TABLE_TASK,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
        List<DownloadTask> tasks = new ArrayList<DownloadTask>();
        int noId = c.getColumnIndex(MyDBHelper.COLUMN_ID);
        int noType = c.getColumnIndex(MyDBHelper.COLUMN_TYPE);
        int noTime = c.getColumnIndex(MyDBHelper.COLUMN_TIME);
        int noDLTime = c.getColumnIndex(MyDBHelper.COLUMN_DOWNLOAD_TIME);
        int noTitle = c.getColumnIndex(MyDBHelper.COLUMN_TITLE);
        int noRemote = c.getColumnIndex(MyDBHelper.COLUMN_REMOTE);
        int noLocal = c.getColumnIndex(MyDBHelper.COLUMN_LOCAL);
        int noExtra = c.getColumnIndex(MyDBHelper.COLUMN_EXTRA);
        while (c.moveToNext()) {
            DownloadTask task = newDownloadTask(c.getString(noId),
                    c.getString(noType),
                    c.getLong(noTime));
            if (task == null) {
                continue;
            }
            // Every field is restored before syncState, which for LandeRelDownloadTask reads the
            // path and finish flag set by setLocal.
            task.setDownloadTime(c.getLong(noDLTime));
            task.setTitle(c.getString(noTitle));
            task.setRemote(c.getString(noRemote));
            task.setLocal(c.getString(noLocal));
            task.setExtras(c.getString(noExtra));
            task.syncState();
            tasks.add(task);
        }
        c.close();
        return tasks;
    }

    private DownloadTask newDownloadTask(String id, String type, long time) {
        // Only "qiyi" and LandeRelDownloadTask.TYPE are known. Any other type gives null.
        return "qiyi".equals(type) ? new QiyiDownloadTask(id, time) :
            LandeRelDownloadTask.TYPE.equals(type) ? new LandeRelDownloadTask(id, time) :
            null;
    }

    public boolean deleteTask(String id) {
        SQLiteDatabase db = mDB.getWritableDatabase();
        // The id is the primary key, so at most one row is removed; true means one was.
        int rev = db.delete(MyDBHelper.TABLE_TASK, MyDBHelper.COLUMN_ID + "=?", new String[]{String.valueOf(id)});
        return rev != 0;
    }

    public boolean saveTask(DownloadTask task) {
        SQLiteDatabase db = mDB.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MyDBHelper.COLUMN_ID, task.getId());
        cv.put(MyDBHelper.COLUMN_TYPE, task.getType());
        cv.put(MyDBHelper.COLUMN_TIME, task.getTime());
        cv.put(MyDBHelper.COLUMN_DOWNLOAD_TIME, task.getDownloadTime());
        cv.put(MyDBHelper.COLUMN_TITLE, task.getTitle());
        cv.put(MyDBHelper.COLUMN_REMOTE, task.getRemote());
        cv.put(MyDBHelper.COLUMN_LOCAL, task.getLocal());
        cv.put(MyDBHelper.COLUMN_EXTRA, task.getExtras());
        // replace inserts or overwrites the row with the same id, so saving a task again updates
        // it; -1 signals failure.
        return db.replace(MyDBHelper.TABLE_TASK, null, cv) != -1;
    }

    /**
     * Ids come back in saved list order, because priority is each id's position.
     */
    public List<String> loadTaskPriority() {
        SQLiteDatabase db = mDB.getReadableDatabase();
        Cursor c = db.query(MyDBHelper.TABLE_LIST,
                null,
                null,
                null,
                null,
                null,
                MyDBHelper.COLUMN_PRIORITY + " ASC",
                null);
        List<String> list = new ArrayList<String>();
        int noId = c.getColumnIndex(MyDBHelper.COLUMN_ID);
        while (c.moveToNext()) {
            list.add(c.getString(noId));
        }
        c.close();
        return list;
    }

    /**
     * The whole table is replaced in one transaction with positions 0 to n-1; if anything throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back, leaving the old order.
     */
    public boolean saveTaskPriority(List<String> priority) {
        SQLiteDatabase db = mDB.getReadableDatabase();
        db.beginTransaction();
        try {
            db.delete(MyDBHelper.TABLE_LIST, null, null);
            // One ContentValues is reused; both keys are overwritten on every pass, and a
            // duplicate id fails its insert on the primary key, so its first position is kept.
            ContentValues cv = new ContentValues();
            for (int i = 0; i < priority.size(); i++) {
                cv.put(MyDBHelper.COLUMN_ID, priority.get(i));
                cv.put(MyDBHelper.COLUMN_PRIORITY, i);
                db.insert(MyDBHelper.TABLE_LIST, null, cv);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    private class MyDBHelper extends SQLiteOpenHelper {
        static final String DB_NAME = "videodownload.db";
        static final int DB_VERSION = 2;

        public static final String TABLE_TASK = "task";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_TIME = "time";
        public static final String COLUMN_DOWNLOAD_TIME = "dltime";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_REMOTE = "remote";
        public static final String COLUMN_LOCAL = "local";
        public static final String COLUMN_EXTRA = "extra";

        public static final String TABLE_LIST = "list";
        public static final String COLUMN_PRIORITY = "priority";

        public MyDBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(
                    "CREATE TABLE " + TABLE_TASK + " (" +
                            COLUMN_ID + " TEXT PRIMARY KEY," +
                            COLUMN_TYPE + " TEXT," +
                            COLUMN_TIME + " INTEGER," +
                            COLUMN_DOWNLOAD_TIME + " INTEGER," +
                            COLUMN_TITLE + " TEXT," +
                            COLUMN_REMOTE + " TEXT," +
                            COLUMN_LOCAL + " TEXT," +
                            COLUMN_EXTRA + " TEXT)"
                    );
            db.execSQL(
                    "CREATE TABLE " + TABLE_LIST + " (" +
                            COLUMN_ID + " TEXT PRIMARY KEY," +
                            COLUMN_PRIORITY + " INTEGER)"
                    );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any database older than version 2 loses all stored tasks and order; the tables are
            // dropped and recreated empty.
            if (oldVersion < 2) {
                db.execSQL("DROP TABLE " + TABLE_TASK);
                db.execSQL("DROP TABLE " + TABLE_LIST);
                onCreate(db);
            }
        }
    }
}
