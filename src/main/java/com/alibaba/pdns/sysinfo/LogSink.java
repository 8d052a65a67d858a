package com.alibaba.pdns.sysinfo;

import java.io.File;

/**
 * A log file that takes one entry a line.
 */
public interface LogSink {
    File getLogFile();

    boolean deleteLogFile();

    void log(int type, String hostName, String action, String content);

    void log(int type, String hostName, String action, String content, boolean needSample);

    /**
     * With needSample, a sampleRateSelf of 1 writes every entry, as LogFileWriter shows.
     */
    void log(int type, String hostName, String action, String content, boolean needSample, int sampleRateSelf);
}
