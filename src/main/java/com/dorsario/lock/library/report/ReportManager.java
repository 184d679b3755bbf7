package com.dorsario.lock.library.report;

import android.content.Context;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each log to the adapter registered for its class, and uploads the stored logs in the
 * background when the adapter says it is time.
 */
public class ReportManager<T extends Parcelable> {
    private static ReportManager<?> instance;
    private final Map<Class<?>, ReportAdapter<T>> adapters = new ConcurrentHashMap<>();
    private volatile long lastUpload;

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Parcelable> ReportManager<T> getInstance(Context context) {
        if (instance == null) {
            instance = new ReportManager<T>();
        }
        return (ReportManager<T>) instance;
    }

    public void register(Class<T> cls, ReportAdapterFactory<T> factory) {
        adapters.put(cls, factory.createReportAdapter());
    }

    public void addLog(T log) {
        final ReportAdapter<T> adapter = adapters.get(log.getClass());
        if (adapter == null) {
            return;
        }
        adapter.addLog(log);
        if (adapter.canReport() && adapter.shouldReport(lastUpload, 1)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    upload(adapter);
                }
            }, "ReportManager").start();
        }
    }

    private synchronized void upload(ReportAdapter<T> adapter) {
        List<T> logs = adapter.loadAll();
        if (logs != null && !logs.isEmpty() && adapter.upload(logs)) {
            adapter.delete(logs);
            lastUpload = System.currentTimeMillis();
        }
    }
}
