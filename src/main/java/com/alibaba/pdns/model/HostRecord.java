package com.alibaba.pdns.model;

/**
 * One address of a host, with its TTL in seconds.
 */
public class HostRecord {
    public String ip;
    /**
     * In seconds; DnsCache multiplies by 1000 to compare with milliseconds.
     */
    public long ttl;

    public HostRecord(String ip, long ttl) {
        this.ip = ip;
        this.ttl = ttl;
    }
}
