package com.dorsario.lock.sdk.thread;

import android.os.Process;
import android.os.SystemClock;

import java.util.concurrent.FutureTask;

public class PriorityFutureTask extends FutureTask<Void> implements Comparable {
    private int priority = Thread.NORM_PRIORITY;
    private long enqueueTime;
    private boolean isUiThread;

    @Override
    public int compareTo(Object another) {
        return comparePriority((PriorityFutureTask) another);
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
        if (!isUiThread) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        }
        final long start = SystemClock.elapsedRealtime();

        super.run();
        final long graphEnd = SystemClock.elapsedRealtime();
        final long taskDuration = graphEnd - start;

    }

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
