/*
 * Keeps tasks by id and segment lists by task id in two SparseArrays, each guarded by
 * synchronizing on the array itself; the raw arrays are exposed so a loader such as
 * DatabaseDownloadCache.loadAll can fill them under the same locks. Lookups other than getTaskCopy
 * return the stored task objects, so callers share them. getTaskLocal overwrites chunkCount, and
 * getTaskByKey, the cancel, finish and remove methods build on it.
 */
package com.ss.android.socialbase.downloader.impls;

import android.util.SparseArray;

import com.ss.android.socialbase.downloader.model.DownloadSegment;
import com.ss.android.socialbase.downloader.model.DownloadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * 内存缓存：任务表与分片表，各自加锁
 */
public class MemoryDownloadCache {

    private final SparseArray<DownloadTask> taskMap = new SparseArray<>();
    private final SparseArray<List<DownloadSegment>> segmentMap = new SparseArray<>();

    public SparseArray<DownloadTask> getTaskMap() {
        return taskMap;
    }

    public SparseArray<List<DownloadSegment>> getSegmentMap() {
        return segmentMap;
    }

    public DownloadTask getTask(int id) {
        synchronized (taskMap) {
            return taskMap.get(id);
        }
    }

    public DownloadTask getTaskInfo(int id) {
        return getTask(id);
    }

    public DownloadTask getTaskCopy(int id) {
        DownloadTask task = getTask(id);
        return task == null ? null : new DownloadTask(task);
    }

    public List<DownloadTask> getTasksByTag(String tag) {
        return findTasks(DownloadTask::getTag, tag);
    }

    public List<DownloadTask> getTasksByUrl(String url) {
        return findTasks(DownloadTask::getUrl, url);
    }

    public List<DownloadTask> getTasksByPath(String path) {
        return findTasks(DownloadTask::getSavePath, path);
    }

    /**
     * Linear scan under the task lock; results follow SparseArray key order, ascending id, and a
     * null value matches tasks whose field is null.
     */
    private List<DownloadTask> findTasks(Function<DownloadTask, String> field, String value) {
        List<DownloadTask> tasks = new ArrayList<>();
        synchronized (taskMap) {
            for (int i = 0; i < taskMap.size(); i++) {
                DownloadTask task = taskMap.valueAt(i);
                if (Objects.equals(field.apply(task), value)) {
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    public DownloadTask getTaskByIds(int id, int segmentIndex) {
        // Needs a stored segment with that index; the task itself may still be absent, giving
        // null.
        return findSegment(id, segmentIndex) != null ? getTask(id) : null;
    }

    public DownloadTask getTaskByKey(int id, long chunkCount, String key, String value) {
        DownloadTask task = getTaskLocal(id, chunkCount);
        if (task != null) {
            task.putExtra(key, value);
        }
        return task;
    }

    public DownloadTask getTaskLocal(int id, long chunkCount) {
        DownloadTask task = getTask(id);
        if (task != null) {
            // The stored task itself changes, so every holder of it sees the new chunkCount.
            task.setChunkCount(chunkCount);
        }
        return task;
    }

    public DownloadTask cancelTaskById(int id, long chunkCount) {
        // -4 here and -3 in finishTaskById, both also updating chunkCount through getTaskLocal.
        return closeTask(id, chunkCount, -4);
    }

    public DownloadTask finishTaskById(int id, long chunkCount) {
        return closeTask(id, chunkCount, -3);
    }

    private DownloadTask closeTask(int id, long chunkCount, int status) {
        DownloadTask task = getTaskLocal(id, chunkCount);
        if (task != null) {
            task.setStatus(status);
        }
        return task;
    }

    public DownloadTask removeTaskById(int id, long chunkCount) {
        // Segments for the id stay; the returned task is the removed one, or null.
        DownloadTask task = getTaskLocal(id, chunkCount);
        synchronized (taskMap) {
            taskMap.remove(id);
        }
        return task;
    }

    /**
     * 状态不是 -1、-3、-4 的任务
     */
    public DownloadTask getActiveTask(int id) {
        DownloadTask task = getTask(id);
        // Any other status counts as active, including 0 and the 1 set by Downloader.download.
        if (task == null || task.getStatus() == -1 || task.getStatus() == -3 || task.getStatus() == -4) {
            return null;
        }
        return task;
    }

    /**
     * 状态为 -3 的任务
     */
    public DownloadTask getCompletedTask(int id) {
        DownloadTask task = getTask(id);
        return task != null && task.getStatus() == -3 ? task : null;
    }

    /**
     * Replaces any task with the same id and returns true; a null task throws at getId.
     */
    public boolean saveTask(DownloadTask task) {
        synchronized (taskMap) {
            taskMap.put(task.getId(), task);
        }
        return true;
    }

    public boolean deleteTask(int id) {
        synchronized (taskMap) {
            boolean found = taskMap.get(id) != null;
            taskMap.remove(id);
            return found;
        }
    }

    public boolean clearTaskData(int id) {
        // Segments go first and then the task, each under its own lock rather than both at once.
        removeSegments(id);
        return deleteTask(id);
    }

    public void clearAllData() {
        synchronized (taskMap) {
            taskMap.clear();
        }
        synchronized (segmentMap) {
            segmentMap.clear();
        }
    }

    public List<DownloadSegment> getSegments(int id) {
        synchronized (segmentMap) {
            List<DownloadSegment> segments = segmentMap.get(id);
            // A copy of the list, so later inserts do not disturb the caller; the segment objects
            // are shared, and a missing id gives null.
            return segments == null ? null : new ArrayList<>(segments);
        }
    }

    public void removeSegments(int id) {
        synchronized (segmentMap) {
            segmentMap.remove(id);
        }
    }

    /**
     * 插入分片；同一索引的分片被替换
     */
    public void insertSegment(DownloadSegment segment) {
        synchronized (segmentMap) {
            List<DownloadSegment> segments = segmentMap.get(segment.getTaskId());
            if (segments == null) {
                segments = new ArrayList<>();
                segmentMap.put(segment.getTaskId(), segments);
            }
            // Example: indexes [0, 1]; inserting index 1 replaces position 1, inserting 2 appends
            // to give [0, 1, 2]. Order is insertion order, not sorted.
            for (int i = 0; i < segments.size(); i++) {
                if (segments.get(i).getSegmentIndex() == segment.getSegmentIndex()) {
                    segments.set(i, segment);
                    return;
                }
            }
            segments.add(segment);
        }
    }

    public void updateSegmentProgress(int id, int segmentIndex, long downloaded) {
        synchronized (segmentMap) {
            // findSegment takes the same monitor again, which Java allows since the lock is
            // reentrant; a missing segment is ignored.
            DownloadSegment segment = findSegment(id, segmentIndex);
            if (segment != null) {
                segment.setDownloaded(downloaded);
            }
        }
    }

    public void updateSegments(int id, List<DownloadSegment> segments) {
        synchronized (segmentMap) {
            // Stores a copy, so later changes to the caller's list are not seen; a null list
            // throws.
            segmentMap.put(id, new ArrayList<>(segments));
        }
    }

    /**
     * Returns the first segment with a matching index, or null when the id or index is absent.
     */
    private DownloadSegment findSegment(int id, int segmentIndex) {
        synchronized (segmentMap) {
            List<DownloadSegment> segments = segmentMap.get(id);
            if (segments != null) {
                for (DownloadSegment segment : segments) {
                    if (segment.getSegmentIndex() == segmentIndex) {
                        return segment;
                    }
                }
            }
            return null;
        }
    }
}
