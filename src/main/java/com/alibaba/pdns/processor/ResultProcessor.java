/*
 * Reorders a result's records in place, and gathers the records' IP strings into an array.
 */
package com.alibaba.pdns.processor;

import com.alibaba.pdns.model.DnsResult;
import com.alibaba.pdns.model.HostRecord;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 结果处理
 */
public interface ResultProcessor {
    void sortRecords(DnsResult result);

    String[] extractHosts(CopyOnWriteArrayList<HostRecord> records);
}
