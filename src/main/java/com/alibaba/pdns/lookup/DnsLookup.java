/*
 * Looks up a host's DnsResult: resolve may fetch when fetchRemote is set, while queryCache only
 * reads stored entries.
 */
package com.alibaba.pdns.lookup;

import com.alibaba.pdns.model.DnsResult;

/**
 * 域名查询
 */
public interface DnsLookup {
    DnsResult resolve(String originHost, String schema, String jsonIps, boolean allowExpired, boolean fetchRemote);

    DnsResult queryCache(String originHost, String schema, String jsonIps, boolean allowExpired);
}
