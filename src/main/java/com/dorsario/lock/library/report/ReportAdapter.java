package com.dorsario.lock.library.report;

import android.os.Parcelable;

import java.util.List;

/**
 * Stores logs of one type and uploads them when the manager asks.
 */
public interface ReportAdapter<T> {
    void addLog(Parcelable log);

    List<T> loadRecent(int max);

    List<T> loadAll();

    List<T> loadAllImport();

    void delete(List<T> data);

    boolean upload(List<T> data);

    boolean shouldReport(long lastTime, int reason);

    boolean canReport();
}
