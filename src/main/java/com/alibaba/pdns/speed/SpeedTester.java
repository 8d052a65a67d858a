/*
 * Measures latency to a host by trying a fixed list of probes in turn, TCP first and ping second,
 * and skipping any probe that reports itself disabled.
 */
package com.alibaba.pdns.speed;

import com.alibaba.pdns.speed.probe.PingProbe;
import com.alibaba.pdns.speed.probe.TcpProbe;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 依次使用已启用的测速方式测量延迟,返回第一个有效结果
 */
public class SpeedTester implements LatencyProbe {

    private static final String TAG = "c";

    public static final float INVALID_LATENCY = -1F;
    public static final int DEFAULT_TIMEOUT = 9999;



    /**
     * The constructor's insertion order sets the trial order; the probes' getPriority values are
     * not consulted here.
     */
    private CopyOnWriteArrayList<SpeedProbe> probes = new CopyOnWriteArrayList<SpeedProbe>();

    public SpeedTester() {
        probes.add(new TcpProbe());
        probes.add(new PingProbe());
    }

    @Override
    public float measureLatency(String host, int port) {
        for (SpeedProbe p : probes) {
            if (!p.isEnabled())
                continue;
            final float latency = p.measure(host, port);
            // The first enabled probe reporting above INVALID_LATENCY wins. If none does,
            // INVALID_LATENCY is returned.
            if (latency > INVALID_LATENCY) {
                return latency;
            }
        }
        return INVALID_LATENCY;
    }


}
