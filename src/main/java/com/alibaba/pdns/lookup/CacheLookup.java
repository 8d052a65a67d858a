package com.alibaba.pdns.lookup;

import com.alibaba.pdns.DNSResolver;
import com.alibaba.pdns.cache.DnsCache;
import com.alibaba.pdns.model.DnsResult;

/**
 * 缓存查询
 */
public class CacheLookup implements DnsLookup {
    //缓存对象
    private DnsCache cache;

    public CacheLookup(DnsCache cache) {
        this.cache = cache;
    }

    @Override
    public DnsResult resolve(String originHost, String schema, String jsonIps, boolean allowExpired, boolean fetchRemote) {
        // A hit is returned as it is and counted in hitCount. A null result, or one with null or
        // empty records, counts as a miss.
        DnsResult original = queryCache(originHost, schema, jsonIps, allowExpired);
        if (!isEmptyResult(original)) {
            original.meta.hitCount.incrementAndGet();
            return original;
        }
        //缓存未命中时从服务端获取并写入缓存
        if (fetchRemote) {
            // The fetched result is cached and returned without an emptiness check, so a null or
            // empty fetch also goes to cache.put.
            DnsResult pDnsData = DNSResolver.getInstance().getPDnsData(schema, jsonIps);
            cache.put(pDnsData);
            return pDnsData;
        }
        // A miss with fetchRemote false yields null, not an empty result.
        return null;
    }

    /**
     * 结果校验
     */
    private boolean isEmptyResult(DnsResult result) {
        return result == null || result.records == null || result.records.isEmpty();
    }

    @Override
    public DnsResult queryCache(String originHost, String schema, String jsonIps, boolean allowExpired) {
        return cache.get(originHost, schema, jsonIps, allowExpired);
    }
}
