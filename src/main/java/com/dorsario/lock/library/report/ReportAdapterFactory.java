package com.dorsario.lock.library.report;

public interface ReportAdapterFactory<T> {
    ReportAdapter<T> createReportAdapter();
}
