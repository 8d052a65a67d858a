package com.alibaba.pdns.model;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A host's addresses as the DNS server gave them.
 */
public class DnsResult {
    public String host;
    /**
     * Copy-on-write, so code iterating the records never sees a concurrent change or sort
     * mid-loop.
     */
    public CopyOnWriteArrayList<HostRecord> records = new CopyOnWriteArrayList<HostRecord>();
    public final Meta meta = new Meta();

    /**
     * fetchTime stays 0 until set, which DnsCache reads as stale.
     */
    public static class Meta {
        //缓存命中次数
        public final AtomicInteger hitCount = new AtomicInteger();
        //获取时间, ms
        public long fetchTime;
    }
}
