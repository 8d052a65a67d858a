/*
 * When callers sort by this figure, a lower one ranks as the faster address.
 */
package com.alibaba.pdns.speed;

/**
 * 测量到某地址的延迟, 无结果时返回 -1
 */
public interface LatencyProbe {
    float measureLatency(String host, int port);
}
