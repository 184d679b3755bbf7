/*
 * Process-wide holder of two fixed-size thread pools, of which the shown methods submit only to
 * the background one. Background work is wrapped in PriorityFutureTask, stamped with the submit
 * time and handed to an executor whose queue orders waiting tasks by priority, then by age. Tasks
 * posted with a non-null tag are also recorded by weak reference in a per-tag list, and finished
 * entries are pruned from that list on each new post.
 */
package com.dorsario.lock.sdk.thread;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolManager {
    private ThreadPoolExecutor uiPool;
    private ThreadPoolExecutor bkgPool;

    /**
     * Keys are held weakly, so a tag's list disappears once the tag object is otherwise
     * unreachable; the tasks are weak references too, so this map never keeps a task alive.
     */
    private WeakHashMap<Object, List<WeakReference<FutureTask<?>>>> taskTags;


    public static ThreadPoolManager getInstance() {
        return SingletonHolder.instance;
    }

    private ThreadPoolManager() {
        int processors = Runtime.getRuntime().availableProcessors();
        // Core and maximum size are equal, so each pool has a fixed thread count: 8 processors
        // give max(4, 4) = 4 threads, and 16 give 8.
        int corePoolSize = Math.max(4, processors / 2);
        uiPool = new ThreadPoolExecutor(corePoolSize,
                corePoolSize,
                1,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory(true));
        // PriorityBlockingQueue needs Comparable elements, which holds because only
        // PriorityFutureTask is executed here; a task that starts at once on a new core thread
        // skips the queue and so its ordering.
        bkgPool = new ThreadPoolExecutor(corePoolSize,
                corePoolSize,
                1,
                TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(),
                new NamedThreadFactory(false));
        taskTags = new WeakHashMap<>();
    }

    public PriorityFutureTask  submitPrioritized(Runnable runnable, int priority) {
        PriorityFutureTask futureTask = new PriorityFutureTask(runnable, false, priority);
        // The timestamp breaks ties between equal priorities, so it must be set before execute can
        // place the task in the queue.
        futureTask.setEnqueueTime(System.currentTimeMillis());
        bkgPool.execute(futureTask);
        return futureTask;
    }

    /**
     * add tagged task.
     */
    public void postTagged(Runnable runnable, Object tag) {
        postWithPriority(runnable, Thread.NORM_PRIORITY, tag);
    }

    public void postWithPriority(Runnable runnable, int priority, Object tag) {
        FutureTask<Void> futureTask = submitPrioritized(runnable, priority);
        trackTask(futureTask, tag);
    }

    private void trackTask(FutureTask<Void> futureTask, Object tag) {
        // A null tag means the task runs but is not tracked.
        if (tag != null) {
            List<WeakReference<FutureTask<?>>> taskList;
            // Only the get-or-create step runs under the map lock, so two callers with the same
            // tag end up sharing one list instead of replacing each other's.
            synchronized (taskTags) {
                taskList = taskTags.get(tag);
                if (taskList == null) {
                    taskList = Collections.synchronizedList(new LinkedList<WeakReference<FutureTask<?>>>());
                    taskTags.put(tag, taskList);
                }
            }

            // Drops entries whose task was collected, finished or cancelled, so a list holds only
            // tasks still pending at the time of the latest post plus the new one.
            Iterator<WeakReference<FutureTask<?>>> iterator = taskList.iterator();
            while (iterator.hasNext()) {
                WeakReference<FutureTask<?>> reference = iterator.next();
                FutureTask<?> trackedTask = reference.get();
                if (null == trackedTask || trackedTask.isDone() || trackedTask.isCancelled()) {
                    iterator.remove();
                }
            }

            taskList.add(new WeakReference<FutureTask<?>>(futureTask));
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private AtomicInteger threadCounter = new AtomicInteger(1);
        private boolean uiThread;
        public NamedThreadFactory(boolean uiThread) {
            this.uiThread = uiThread;
        }

        @Override
        public Thread newThread(Runnable r) {

            // Each factory has its own counter starting at 1, so threads are named UiThreadPool#1,
            // UiThreadPool#2 and so on, or BkgThreadPool#1 and so on.
            return uiThread ?
                    new Thread(r, "UiThreadPool#" + threadCounter.getAndIncrement()) :
                    new Thread(r, "BkgThreadPool#" + threadCounter.getAndIncrement());
        }
    }

    /**
     * The instance is built when this holder class is first loaded, on the first getInstance call;
     * the JVM runs class initialization once, so only one instance exists.
     */
    private static class SingletonHolder {
        public static final ThreadPoolManager instance = new ThreadPoolManager();
    }
}
