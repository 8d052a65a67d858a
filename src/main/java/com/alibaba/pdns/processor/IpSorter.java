package com.alibaba.pdns.processor;

import com.alibaba.pdns.model.HostRecord;
import com.alibaba.pdns.speed.SpeedTester;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * IP排序: records that got a latency come first, fastest first, then those without one in the
 * order they had.
 */
public class IpSorter {
    private static final int PORT = 80;

    private final SpeedTester tester = new SpeedTester();

    /**
     * Probes the addresses one after another, so a call lasts as long as all probes together.
     */
    public void sort(CopyOnWriteArrayList<HostRecord> records) {
        // Measured once before sorting, so the comparator never probes; keyed by the record object
        // itself.
        final Map<HostRecord, Float> latencies = new IdentityHashMap<HostRecord, Float>();
        for (HostRecord record : records) {
            latencies.put(record, tester.measureLatency(record.ip, PORT));
        }
        // The sort is stable, so records that measure the same keep their order.
        records.sort(new Comparator<HostRecord>() {
            @Override
            public int compare(HostRecord a, HostRecord b) {
                return Float.compare(rank(latencies.get(a)), rank(latencies.get(b)));
            }
        });
    }

    /**
     * Any value not above INVALID_LATENCY means no figure and sorts last as Float.MAX_VALUE.
     */
    private static float rank(float latency) {
        return latency > SpeedTester.INVALID_LATENCY ? latency : Float.MAX_VALUE;
    }
}
