/*
 * Wraps a Runnable as a result-less FutureTask that can be ordered in a priority queue. Smaller
 * priority values sort first, and equal priorities fall back to the earlier enqueue time, which
 * stays 0 until setEnqueueTime is called.
 */
package com.dorsario.lock.sdk.thread;

import android.os.Process;

import java.util.concurrent.FutureTask;

public class PriorityFutureTask extends FutureTask<Void> implements Comparable<PriorityFutureTask> {
    private int priority = Thread.NORM_PRIORITY;
    private long enqueueTime;
    private boolean isUiThread;

    @Override
    public int compareTo(PriorityFutureTask another) {
        return comparePriority(another);
    }

    public PriorityFutureTask(Runnable runnable, boolean isUiThread, int priority) {
        super(runnable, null);
        this.priority = priority;
        this.isUiThread = isUiThread;
    }

    void setEnqueueTime(long enqueueTime) {
        this.enqueueTime = enqueueTime;
    }

    @Override
    public void run() {
        // Non-UI tasks lower the running pool thread to background priority, and that setting
        // stays on the thread after the task ends.
        if (!isUiThread) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        }
        super.run();
    }

    /**
     * Example: priority 3 against 5 gives -1, so the priority-3 task is taken first; at equal
     * priority, enqueue time 100 beats 200.
     */
    public int comparePriority(PriorityFutureTask another) {
        if (priority < another.priority) {
            return -1;
        } else if(priority > another.priority) {
            return 1;
        } else if(enqueueTime < another.enqueueTime) {
            return -1;
        } else if (enqueueTime > another.enqueueTime) {
            return 1;
        } else {
            return 0;
        }
    }
}
