/*
 * Each probe gives its own figure, a priority, and whether it may run.
 */
package com.alibaba.pdns.speed;

/**
 * 一种测速方式
 */
public abstract class SpeedProbe {
    public abstract float measure(String host, int port);

    public abstract int getPriority();

    public abstract boolean isEnabled();
}
