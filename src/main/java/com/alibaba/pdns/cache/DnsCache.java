package com.alibaba.pdns.cache;

import com.alibaba.pdns.model.DnsResult;
import com.alibaba.pdns.model.HostRecord;

import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory answers keyed by host name. An answer is fresh for its smallest record TTL.
 */
public class DnsCache {
    private final ConcurrentHashMap<String, DnsResult> entries = new ConcurrentHashMap<String, DnsResult>();

    /**
     * The entry for originHost while it is fresh, a stale one only when allowExpired, else null.
     */
    public DnsResult get(String originHost, String schema, String jsonIps, boolean allowExpired) {
        // A null host gives null here; ConcurrentHashMap.get would throw on a null key.
        DnsResult result = originHost == null ? null : entries.get(originHost);
        if (result == null || allowExpired || isFresh(result)) {
            return result;
        }
        return null;
    }

    /**
     * Stores the result under its host, replacing the old entry. A null result is ignored.
     */
    public void put(DnsResult result) {
        // Results without a host are dropped, since ConcurrentHashMap takes no null key.
        if (result != null && result.host != null) {
            entries.put(result.host, result);
        }
    }

    private boolean isFresh(DnsResult result) {
        // An entry with no records is never fresh, so get returns it only when allowExpired.
        if (result.records == null || result.records.isEmpty()) {
            return false;
        }
        long minTtl = Long.MAX_VALUE;
        for (HostRecord record : result.records) {
            minTtl = Math.min(minTtl, record.ttl);
        }
        // TTLs 300 and 60 give 60 s: fresh at 59 s of age, stale at 61 s. A result with fetchTime
        // 0 is always stale.
        return System.currentTimeMillis() - result.meta.fetchTime < minTtl * 1000;
    }
}
