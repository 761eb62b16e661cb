/*
 * Stores download tasks and their segments in SQLite, in a task table keyed by id and a segment
 * table keyed by task id plus segment index. Whole-row writes (saveTask, insertSegment) replace on
 * conflict, while progress, offset and status changes patch selected segment columns through
 * updateSegment. Multi-step changes go through inTransaction so they commit or roll back together.
 * loadAll reads both tables back into caller-owned SparseArrays, locking each array as
 * MemoryDownloadCache locks its own, and then signals the InitCallback.
 */
package com.ss.android.socialbase.downloader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.downloader.DownloadCacheSyncService;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.model.DownloadSegment;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 数据库缓存：任务表与分片表
 */
public class DatabaseDownloadCache implements DownloadCacheSyncService {

    private static final String TABLE_TASK = "download_task";
    private static final String TABLE_SEGMENT = "download_segment";
    /**
     * Selection strings; args fills their ? marks in order, e.g. args(7, 2) with WHERE_SEGMENT
     * selects taskId 7 and segmentIndex 2.
     */
    private static final String WHERE_TASK = "id = ?";
    private static final String WHERE_TASK_SEGMENTS = "taskId = ?";
    private static final String WHERE_SEGMENT = "taskId = ? AND segmentIndex = ?";

    private final SQLiteOpenHelper helper;

    /**
     * The app context is read once here, so DownloadComponentManager.setAppContext, which
     * Downloader.getInstance calls, must come first, since getAppContext is null until then; the
     * file itself opens on the first getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseDownloadCache() {
        helper = new SQLiteOpenHelper(DownloadComponentManager.getAppContext(), "downloader.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Creates both tables the first time a new database file is opened.
                db.execSQL("CREATE TABLE " + TABLE_TASK + " (id INTEGER PRIMARY KEY, url TEXT, savePath TEXT, tag TEXT,"
                        + " status INTEGER, curBytes INTEGER, totalBytes INTEGER, chunkCount INTEGER, extras TEXT)");
                // The composite key makes a second row for the same task and segment index replace
                // the first under CONFLICT_REPLACE.
                db.execSQL("CREATE TABLE " + TABLE_SEGMENT + " (taskId INTEGER, segmentIndex INTEGER, threadIndex INTEGER,"
                        + " startOffset INTEGER, downloaded INTEGER, status INTEGER, PRIMARY KEY (taskId, segmentIndex))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * 读出所有任务与分片，完成后回调
     */
    public void loadAll(SparseArray<DownloadTask> taskMap, SparseArray<List<DownloadSegment>> segmentMap,
                        InitCallback callback) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Tasks load before segments; try-with-resources closes each cursor even if reading a row
        // throws.
        try (Cursor cursor = db.query(TABLE_TASK, null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                DownloadTask task = readTask(cursor);
                // Locks per row on the caller's arrays, the same monitors MemoryDownloadCache
                // uses, so readers of arrays from its getTaskMap and getSegmentMap see whole puts.
                synchronized (taskMap) {
                    taskMap.put(task.getId(), task);
                }
            }
        }
        try (Cursor cursor = db.query(TABLE_SEGMENT, null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                DownloadSegment segment = readSegment(cursor);
                synchronized (segmentMap) {
                    List<DownloadSegment> segments = segmentMap.get(segment.getTaskId());
                    // Groups segments by task id; within a task, rows arrive in cursor order, as
                    // the query has no ORDER BY.
                    if (segments == null) {
                        segments = new ArrayList<>();
                        segmentMap.put(segment.getTaskId(), segments);
                    }
                    segments.add(segment);
                }
            }
        }
        // Runs only after both tables are read, even when both are empty; an exception from a
        // query or row skips it.
        if (callback != null) {
            callback.onInitFinished();
        }
    }

    /**
     * A full upsert: CONFLICT_REPLACE deletes any row with the same id and inserts this one, so
     * every column is rewritten. Null is ignored.
     */
    public void saveTask(DownloadTask task) {
        if (task == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", task.getId());
        values.put("url", task.getUrl());
        values.put("savePath", task.getSavePath());
        values.put("tag", task.getTag());
        values.put("status", task.getStatus());
        values.put("curBytes", task.getCurBytes());
        values.put("totalBytes", task.getTotalBytes());
        values.put("chunkCount", task.getChunkCount());
        // Extras are stored as one JSON object string; readTask turns it back into string extras.
        values.put("extras", new JSONObject(task.getExtras()).toString());
        helper.getWritableDatabase().insertWithOnConflict(TABLE_TASK, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void updateTask(DownloadTask task) {
        // Updates are full row replacements, so an unknown task is inserted rather than skipped.
        saveTask(task);
    }

    @Override
    public void deleteTask(int downloadId) {
        // Only the task row goes; its segment rows stay, unlike clearTaskData.
        helper.getWritableDatabase().delete(TABLE_TASK, WHERE_TASK, args(downloadId));
    }

    @Override
    public void clearTaskData(int downloadId) {
        // Both deletes run on the helper's database inside one transaction, so they commit
        // together or not at all.
        inTransaction(() -> {
            deleteTask(downloadId);
            removeSegments(downloadId);
        });
    }

    @Override
    public void clearAllData() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Each table is emptied by its own statement.
        db.delete(TABLE_TASK, null, null);
        db.delete(TABLE_SEGMENT, null, null);
    }

    @Override
    public void removeSegments(int downloadId) {
        helper.getWritableDatabase().delete(TABLE_SEGMENT, WHERE_TASK_SEGMENTS, args(downloadId));
    }

    @Override
    public void insertSegment(DownloadSegment segment) {
        // Null is ignored; otherwise the row for this task and segment index is replaced whole.
        if (segment == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("taskId", segment.getTaskId());
        values.put("segmentIndex", segment.getSegmentIndex());
        values.put("threadIndex", segment.getThreadIndex());
        values.put("startOffset", segment.getStartOffset());
        values.put("downloaded", segment.getDownloaded());
        values.put("status", segment.getStatus());
        helper.getWritableDatabase().insertWithOnConflict(TABLE_SEGMENT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void updateSegmentProgress(int downloadId, int segmentIndex, long downloaded) {
        ContentValues values = new ContentValues();
        values.put("downloaded", downloaded);
        // Changes only the downloaded column; with no matching row the update touches nothing and
        // no row is added.
        updateSegment(downloadId, segmentIndex, values);
    }

    @Override
    public void updateSegmentOffset(int downloadId, int segmentIndex, int threadIndex, long startOffset) {
        ContentValues values = new ContentValues();
        values.put("threadIndex", threadIndex);
        values.put("startOffset", startOffset);
        updateSegment(downloadId, segmentIndex, values);
    }

    @Override
    public void updateTaskStatus(int downloadId, int segmentIndex, int status, int threadIndex) {
        // Writes status and threadIndex on the matching segment row, not on the task table.
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("threadIndex", threadIndex);
        updateSegment(downloadId, segmentIndex, values);
    }

    /**
     * 在一个事务中以给定列表替换该任务的分片
     */
    @Override
    public void syncSegments(int downloadId, List<DownloadSegment> segments) {
        // Example: rows for indexes 0, 1 and 2 with a list holding 0 and 1 leave just 0 and 1; a
        // null list leaves none.
        inTransaction(() -> {
            removeSegments(downloadId);
            if (segments != null) {
                for (DownloadSegment segment : segments) {
                    insertSegment(segment);
                }
            }
        });
    }

    /**
     * If work throws, setTransactionSuccessful is skipped and endTransaction rolls everything back
     * before the exception propagates.
     */
    private void inTransaction(Runnable work) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            work.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Patches only the given columns of one segment row, matched by task id and segment index.
     */
    private void updateSegment(int downloadId, int segmentIndex, ContentValues values) {
        helper.getWritableDatabase().update(TABLE_SEGMENT, values, WHERE_SEGMENT, args(downloadId, segmentIndex));
    }

    private static String[] args(int... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, aborting
     * loadAll before its callback.
     */
    private static DownloadTask readTask(Cursor cursor) {
        DownloadTask task = new DownloadTask();
        task.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        task.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
        task.setSavePath(cursor.getString(cursor.getColumnIndexOrThrow("savePath")));
        task.setTag(cursor.getString(cursor.getColumnIndexOrThrow("tag")));
        task.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
        task.setCurBytes(cursor.getLong(cursor.getColumnIndexOrThrow("curBytes")));
        task.setTotalBytes(cursor.getLong(cursor.getColumnIndexOrThrow("totalBytes")));
        task.setChunkCount(cursor.getLong(cursor.getColumnIndexOrThrow("chunkCount")));
        // Malformed extras JSON is logged and the task is still returned.
        try {
            JSONObject extras = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("extras")));
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // JSON null becomes a Java null instead of the text "null" getString would give;
                // other values are read as strings, e.g. 5 becomes "5".
                task.putExtra(key, extras.isNull(key) ? null : extras.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return task;
    }

    /**
     * Each column is looked up by name, so the column order in the table does not matter.
     */
    private static DownloadSegment readSegment(Cursor cursor) {
        DownloadSegment segment = new DownloadSegment();
        segment.setTaskId(cursor.getInt(cursor.getColumnIndexOrThrow("taskId")));
        segment.setSegmentIndex(cursor.getInt(cursor.getColumnIndexOrThrow("segmentIndex")));
        segment.setThreadIndex(cursor.getInt(cursor.getColumnIndexOrThrow("threadIndex")));
        segment.setStartOffset(cursor.getLong(cursor.getColumnIndexOrThrow("startOffset")));
        segment.setDownloaded(cursor.getLong(cursor.getColumnIndexOrThrow("downloaded")));
        segment.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
        return segment;
    }
}
