/*
 * Appends JSON log records to a time-named file through a single background HandlerThread.
 * getInstance lazily creates the singleton, the thread and its Handler under a shared lock; every
 * log overload funnels into the six-argument form, which posts a task that, under the same lock,
 * applies sampling, recreates a vanished file, calls LogFiles.trim with the size cap, builds the
 * JSON record and appends it with LogFiles.write. getLogFile and deleteLogFile take the same lock,
 * so deletion cannot interleave with a write.
 */
package com.alibaba.pdns.sysinfo;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.alibaba.pdns.DNSResolver;
import com.alibaba.pdns.PdnsAppInfo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONStringer;

public class LogFileWriter implements LogSink {
    public static String uploadUrl = "https://log-upload.example/demo/log/upload/";
    public static final boolean debugEnabled = false;
    /**
     * Default one-in-N rate used when a caller passes -1 as its own rate; 50 keeps roughly 2% of
     * sampled entries.
     */
    public static int sampleRate = 50;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;

    public static final String DOMAIN_INFO_TABLE = "pdns_domaininfo";
    public static final String PACK_INFO_TABLE = "pdns_packinfo";
    public static final String CONFIG_INFO_TABLE = "pdns_configinfo";
    public static final String ERR_SPINFO_TABLE = "pdns_errspinfo";
    public static final String ERR_DOMAIN_TABLE = "pdns_errdomaininfo";
    public static final String ERR_ACCOUNT_TABLE = "pdns_erraccoundid";

    public static long ONE_HOUR_MS = 60 * 60 * 1000L;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes, passed with TRIM_RATIO to LogFiles.trim before every
     * write.
     */
    private static final int MAX_FILE_SIZE = 8 * 1024 * 1024;
    private static final float TRIM_RATIO = 0.5f;

    // Lock for log file create / delete / write operations.
    private static final Object lock = new Object();
    /**
     * Volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a partly constructed writer.
     */
    private static volatile LogFileWriter instance = null;
    private static Handler handler = null;
    private File logFile;

    private LogFileWriter() {
        ensureLogFile();
    }

    public static LogFileWriter getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    HandlerThread logThread = new HandlerThread("logThread");
                    logThread.start();
                    Looper logLooper = logThread.getLooper();
                    // handler is set before instance is published, so any thread that sees a
                    // non-null instance also sees the handler used by log.
                    handler = new Handler(logLooper);
                    instance = new LogFileWriter();
                }
            }
        }
        return instance;
    }

    /**
     * When LogFiles.canWrite is false, logFile stays null and every later entry is dropped;
     * otherwise the name has the form "yyyy-MM-dd HH:mm:ss-pdns.text".
     */
    private void ensureLogFile() {
        if (!LogFiles.canWrite()) {
            logFile = null;
            return;
        }
        final String fileName = formatTime(System.currentTimeMillis()) + "-pdns.text";
        logFile = new File(PdnsAppInfo.getLogDir(), fileName);
        // A failed createNewFile is only printed in debug mode; logFile still holds the path, and
        // the next write retries through the exists check.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                if (LogHelper.DEBUG) {
                    e.printStackTrace();
                }
            } catch (Exception | Error e) {
                if (LogHelper.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public File getLogFile() {
        synchronized (lock) {
            return logFile;
        }
    }

    public static String formatTime(long timestampMs) {
        final Date date = new Date(timestampMs);
        // A new formatter per call because SimpleDateFormat is not thread-safe and this method is
        // public and static.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Times are written in the device's default zone.
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(date);
    }

    /**
     * Returns "{}" if building the object throws, so a record is still written.
     */
    private String buildJson(int type, String hostName, String action, String content) {
        String json = "{}";
        JSONStringer stringer = new JSONStringer();
        try {
            stringer.object()
                    .key("type").value(type)
                    .key("action").value(action)
                    .key("content").value(content)
                    .key("versionName").value(PdnsAppInfo.getVersionName())
                    .key("host").value(hostName)
                    .key("accountId").value(DNSResolver.getAccountId())
                    .key("timestamp").value(formatTime(System.currentTimeMillis()))
                    .endObject();
            json = stringer.toString();
        } catch (JSONException e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        } catch (Exception | Error e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public static String formatTimestamp(String timestamp) {
        // Parses the string as decimal milliseconds; a non-numeric value throws
        // NumberFormatException to the caller.
        return formatTime(Long.valueOf(timestamp));
    }

    private void trimFile(File toWriteFile) {
        LogFiles.trim(toWriteFile, MAX_FILE_SIZE, TRIM_RATIO);
    }

    /**
     * After a successful delete, the next log call sees the file missing and creates one under a
     * new timestamp name.
     */
    @Override
    public boolean deleteLogFile() {
        synchronized (lock) {
            if (logFile != null) {
                return logFile.delete();
            }
        }
        return false;
    }

    @Override
    public void log(final int type, final String hostName, final String action, final String content) {
        log(type, hostName, action, content, false);
    }

    @Override
    public void log(final int type, final String hostName, final String action, final String content, final boolean needSample) {
        log(type, hostName, action, content, needSample, -1);
    }

    @Override
    public void log(final int type, final String hostName, final String action, final String content, final boolean needSample, final int sampleRateSelf) {
        // Returns at once; tasks run in posting order on the one log thread, so entries land in
        // call order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // When sampling, only about one in curSampleRate entries is written.
                    int curSampleRate = sampleRateSelf == -1 ? sampleRate : sampleRateSelf;
                    // The product lies in [0, rate) and the cast floors it, so with rate 50 only a
                    // draw below 1 writes, about one call in 50; a rate of 0 or 1 always yields 0
                    // and writes every entry.
                    boolean skip = needSample && ((int)(Math.random() * curSampleRate) != 0);
                    if (!skip) {
                        // Recreation happens only for a file that existed as a path and then
                        // vanished; a null logFile stays null.
                        if (logFile != null && !logFile.exists()) {
                            ensureLogFile();
                        }
                        if (logFile == null) {
                            return;
                        }
                        trimFile(logFile);
                        String json = buildJson(type, hostName, action, content);
                        LogFiles.write(logFile, true, json);
                    }
                }
            }
        });
    }
}
