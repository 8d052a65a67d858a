/*
 * Sorts a result's host records in place and flattens host records into a plain array of IP
 * strings. Sorting goes to one IpSorter made per processor, and extraction skips null records and
 * records whose ip is empty.
 */
package com.alibaba.pdns.processor;

import android.text.TextUtils;

import com.alibaba.pdns.model.DnsResult;
import com.alibaba.pdns.model.HostRecord;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 记录处理
 * 对数据进行逻辑处理
 */
public class RecordProcessor implements ResultProcessor {
    private IpSorter sorter;//IP排序

    public RecordProcessor() {
        sorter = new IpSorter();
    }


    @Override
    public void sortRecords(DnsResult result) {
        // Lists of zero or one record are left as they are, so the sorter only sees lists it could
        // reorder; result.records must not be null here.
        if (result.records.size() > 1) {
            sorter.sort(result.records);
        }
    }

    /**
     * 将记录中的IP抽取成一个String数组
     */
    @Override
    public String[] extractHosts(CopyOnWriteArrayList<HostRecord> records) {
        if (records == null || records.size() == 0)
            return null;
        CopyOnWriteArrayList<String> hostArrayList = new CopyOnWriteArrayList<String>();
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i) != null) {
                String host_ip = records.get(i).ip;
                if (!TextUtils.isEmpty(host_ip)) {
                    hostArrayList.add(host_ip);
                }
            }
        }
        // Null or empty input gives null, but input where every record lacks an IP gives an empty
        // array, so callers must handle both.
        return hostArrayList.toArray(new String[0]);
    }

}
