/*
 * Samples CPU load from /proc/stat and logs memory figures for the device, the calling process and
 * running app processes. Each CPU figure comes from reading /proc/stat twice and dividing the
 * growth in busy ticks by the growth in total ticks. sampleCpuRates does this per core for cpu0 to
 * cpu3 and stores the results in static fields, while getCpuUsage sums every cpu line and returns
 * formatted text. The memory methods are instance methods reached through getInstance and read the
 * shared static Context, so setContext must supply a Context before either of them runs. Output
 * goes through LogHelper.
 */
package com.alibaba.pdns.sysinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lazily created single instance; the constructor writes the static context field, so every
 * instance shares the Context that setContext last stored.
 */
public class ResourceMonitor {
    /**
     * Tag for the memory logs; the CPU traces use their own tag string instead.
     */
    private static final String TAG = "d";
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private volatile static ResourceMonitor instance;
    private static Context context;

    /**
     * Assigns through this to the static field; getInstance passes that same static value, so the
     * assignment leaves it unchanged.
     */
    private ResourceMonitor(Context context) {
        this.context = context;
    }

    /**
     * Builds the instance with whatever Context is stored on the first call, possibly null;
     * because the methods read the static field, a later setContext still takes effect.
     */
    public static ResourceMonitor getInstance()  {
        if(instance == null) {
            synchronized (ResourceMonitor.class) {
                if(instance == null)   {
                    instance = new ResourceMonitor(context);
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the Context for all callers; it must be non-null before logSystemMemory or
     * logProcessMemory runs, since both call getSystemService on it.
     */
    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Busy fractions from 0 to 1 set by the last sampleCpuRates call; each keeps its previous
     * value, starting at 0.0, when its core's two samples are missing or equal.
     */
    private static double cpu0Rate;
    private static double cpu1Rate;
    private static double cpu2Rate;
    private static double cpu3Rate;


    /**
     * Matches a space followed by digits, so a digit inside a label such as cpu0 is never taken as
     * a field; trimming the match leaves only the number.
     */
    private static final Pattern CPU_LINE_PATTERN = Pattern.compile(" [0-9]+");

    // 4个cpu的总数和空闲数
    private static long[] cpu0Total = new long[2];    //cpu0 总数
    public static long[] cpu1Total = new long[2];   //cpu1 总数
    private static long[] cpu2Total = new long[2];    //cpu2 总数
    private static long[] cpu3Total = new long[2];   //cpu3 总数

    /**
     * Index 0 holds the first pass and index 1 the second; all eight arrays are zeroed at the
     * start of each pass so repeated calls don't accumulate.
     */
    private static long[] cpu0Idle = new long[2];     //cpu0 空闲
    private static long[] cpu1Idle = new long[2];    //cpu1 空闲
    private static long[] cpu2Idle = new long[2];     //cpu2 空闲
    private static long[] cpu3Idle = new long[2];    //cpu3 空闲

    /**
     * Reads /proc/stat twice, keeping total and idle ticks for cpu0 to cpu3, then turns each
     * core's pair of samples into its rate field and traces all four.
     */
    public static void sampleCpuRates() {
        for (int i = 0; i < 2; i++) { //采集两次
            cpu0Total[i] = 0;
            cpu1Total[i] = 0;
            cpu2Total[i] = 0;
            cpu3Total[i] = 0;

            cpu0Idle[i] = 0;
            cpu1Idle[i] = 0;
            cpu2Idle[i] = 0;
            cpu3Idle[i] = 0;

            BufferedReader reader = null;
            try {
                // The file is reopened on each pass so the second read sees the counters as they
                // are after the pause.
                reader = new BufferedReader(new FileReader("/proc/stat"), 8 * 1024);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Every numeric field adds to the total; the fourth field, index 3, is the
                    // idle column in the /proc/stat layout, so it also goes into the idle count.
                    if (line.toLowerCase().startsWith("cpu0")) {
                        Matcher matcher = CPU_LINE_PATTERN.matcher(line);
                        int fieldIndex = 0;
                        while (matcher.find()) {
                            try {
                                long value = Long.parseLong(matcher.group(0).trim());
                                cpu0Total[i] += value;
                                if (fieldIndex == 3) {
                                    cpu0Idle[i] += value;
                                }
                                fieldIndex++;
                            } catch (NumberFormatException e) {
                                if (LogHelper.DEBUG) {
                                    e.printStackTrace();
                                }
                            } catch (Exception | Error e) {
                                if (LogHelper.DEBUG) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (line.toLowerCase().startsWith("cpu1 ")) {
                        Matcher matcher = CPU_LINE_PATTERN.matcher(line);
                        int fieldIndex = 0;
                        while (matcher.find()) {
                            try {
                                long value = Long.parseLong(matcher.group(0).trim());
                                cpu1Total[i] += value;
                                if (fieldIndex == 3) {
                                    cpu1Idle[i] += value;
                                }
                                fieldIndex++;
                            } catch (NumberFormatException e) {
                                if (LogHelper.DEBUG) {
                                    e.printStackTrace();
                                }
                            } catch (Exception | Error e) {
                                if (LogHelper.DEBUG) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (line.toLowerCase().startsWith("cpu2 ")) {
                        Matcher matcher = CPU_LINE_PATTERN.matcher(line);
                        int fieldIndex = 0;
                        while (matcher.find()) {
                            try {
                                long value = Long.parseLong(matcher.group(0).trim());
                                cpu2Total[i] += value;
                                if (fieldIndex == 3) {
                                    cpu2Idle[i] += value;
                                }
                                fieldIndex++;
                            } catch (NumberFormatException e) {
                                if (LogHelper.DEBUG) {
                                    e.printStackTrace();
                                }
                            } catch (Exception | Error e) {
                                if (LogHelper.DEBUG) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (line.toLowerCase().startsWith("cpu3 ")) {
                        Matcher matcher = CPU_LINE_PATTERN.matcher(line);
                        int fieldIndex = 0;
                        while (matcher.find()) {
                            try {
                                long value = Long.parseLong(matcher.group(0).trim());
                                cpu3Total[i] += value;
                                if (fieldIndex == 3) {
                                    cpu3Idle[i] += value;
                                }
                                fieldIndex++;
                            } catch (NumberFormatException e) {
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
                    // The 50 ms sleep follows every line of the first pass, whether or not it is a
                    // cpu line, so the gap between samples is about 50 ms times the line count of
                    // the file; the second pass reads without pausing.
                    if (i == 0) {
                        try {
                            Thread.sleep(50);                                 //第一次采集时每读一行间隔50ms
                        } catch (InterruptedException e) {
                            // With the interrupt flag restored, every later sleep in this pass
                            // throws at once, so the remaining lines are read with no delay.
                            Thread.currentThread().interrupt();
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
            } catch (IOException e) {
                if (LogHelper.DEBUG) {
                    e.printStackTrace();
                }
            } catch (Exception | Error e) {
                if (LogHelper.DEBUG) {
                    e.printStackTrace();
                }
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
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
        }
        // Busy means total minus idle. With totals 1000 then 1100 and idle 600 then 650, busy goes
        // from 400 to 450, so the rate is (450 - 400) / 100 = 0.5. Equal totals would divide by
        // zero, so that case, like an empty pass, keeps the old rate.
        if (cpu0Total[0] > 0 && cpu0Total[1] > 0 && (cpu0Total[0] != cpu0Total[1])) {
            cpu0Rate = ((cpu0Total[1]-cpu0Idle[1]) - (cpu0Total[0]-cpu0Idle[0])) * 1.0 / (cpu0Total[1] - cpu0Total[0]);
        }
        if (cpu1Total[0] > 0 && cpu1Total[1] > 0 && (cpu1Total[0] != cpu1Total[1])) {
            cpu1Rate = ((cpu1Total[1]-cpu1Idle[1]) - (cpu1Total[0]-cpu1Idle[0])) * 1.0 / (cpu1Total[1] - cpu1Total[0]);
        }
        if (cpu2Total[0] > 0 && cpu2Total[1] > 0 && (cpu2Total[0] != cpu2Total[1])) {
            cpu2Rate = ((cpu2Total[1]-cpu2Idle[1]) - (cpu2Total[0]-cpu2Idle[0])) * 1.0 / (cpu2Total[1] - cpu2Total[0]);
        }
        if (cpu3Total[0] > 0 && cpu3Total[1] > 0 && (cpu3Total[0] != cpu3Total[1])) {
            cpu3Rate = ((cpu3Total[1]-cpu3Idle[1]) - (cpu3Total[0]-cpu3Idle[0])) * 1.0 / (cpu3Total[1] - cpu3Total[0]);
        }
        // Trace only; the rates are not returned.
        LogHelper.trace("CpuUtils", "xyz---- cpu0_rate:" + cpu0Rate + ", cpu1_rate:" + cpu1Rate + ", cpu2_rate:" + cpu2Rate + ", cpu3_rate:" + cpu3Rate);
    }


    /**
     * Runs dumpsys meminfo for the fixed package name through su and returns its output with a
     * newline after each line; if the command can't be started or read, returns an empty string.
     */
    private String readMemInfoDump() {
        try {
            Process process = Runtime.getRuntime().exec("su -c dumpsys meminfo com.tutu.example");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 4* 1024);
            StringBuilder builder = new StringBuilder();
            String line = "";
            while((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            return builder.toString();

        } catch (IOException e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        } catch (Exception | Error e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Logs device memory from ActivityManager, the calling process's memory breakdown from Debug,
     * and the current runtime's heap figures.
     */
    public void logSystemMemory() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 获取系统内存信息
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        Debug.MemoryInfo debugInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(debugInfo);

        // Bytes divided by 1024 * 1024 give megabytes; a maxMemory of 268435456 bytes prints as
        // 256.0M. totalMemory is the heap reserved so far and freeMemory the unused part of it.
        float maxMemory = (float) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
        float allocatedMemory = (float) (Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024));
        float freeMemory = (float) (Runtime.getRuntime().freeMemory() * 1.0 / (1024 * 1024));


        LogHelper.info(TAG, "-----------------------------------------------------");
        // availMem and threshold are in bytes; shifting right by 10 divides by 1024, so 2147483648
        // prints as 2097152k.
        LogHelper.debug(TAG, "系统剩余内存:" + (mi.availMem >> 10) + "k");
        LogHelper.debug(TAG, "系统是否处于低内存运行：" + mi.lowMemory);
        LogHelper.debug(TAG, "系统剩余内存低于" + (mi.threshold >> 10) + "时就看成低内存运行");
        LogHelper.debug(TAG, "----------------------------------------------------");
        // Debug.MemoryInfo fields are already kilobytes, so they print without conversion.
        LogHelper.debug(TAG, "dalvikPrivateDirty:" + debugInfo.dalvikPrivateDirty + "k");
        LogHelper.debug(TAG, "dalvikPss:" + debugInfo.dalvikPss + "k");
        LogHelper.debug(TAG, "dalvikSharedDirty:" + debugInfo.dalvikSharedDirty + "k");
        LogHelper.debug(TAG, "nativePrivateDirty:" + debugInfo.nativePrivateDirty + "k");
        LogHelper.debug(TAG, "nativePss:" + debugInfo.nativePss + "k");
        LogHelper.debug(TAG, "nativeSharedDirty:" + debugInfo.nativeSharedDirty + "k");
        LogHelper.debug(TAG, "otherPrivateDirty:" + debugInfo.otherPrivateDirty + "k");
        LogHelper.debug(TAG, "otherPss:" + debugInfo.otherPss + "k");
        LogHelper.debug(TAG, "otherSharedDirty:" + debugInfo.otherSharedDirty + "k");
        LogHelper.debug(TAG, "-----------------------------------------------------");
        LogHelper.debug(TAG, "最大分配内存:" + maxMemory + "M");
        LogHelper.debug(TAG, "剩余的内存:" + freeMemory + "M");
        LogHelper.debug(TAG, "当前分配的总内存:" + allocatedMemory + "M");
        LogHelper.info(TAG, "-----------------------------------------------------");
    }

    /**
     * Logs one block per process returned by getRunningAppProcesses.
     */
    public void logProcessMemory() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
        // Each process's PSS comes from its memoryInfo. The other figures printed in this loop come
        // from the calling process's own runtime and native heap.
        for (ActivityManager.RunningAppProcessInfo info : list) {
            // info.pid 进程id
            int pid = info.pid;
            // info.uid 进程的用户id
            int uid = info.uid;
            // 一般都是进程名
            String name = info.processName;
            // 获取某个进程占用pss
            Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{pid});

            // None of these four values depends on info, so every block repeats the same numbers;
            // the native heap sizes are bytes converted to megabytes.
            double maxMemory = Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024);
            double totalMemory = Debug.getNativeHeapSize() * 1.0 / (1024 * 1024);
            double allocatedMemory = Debug.getNativeHeapAllocatedSize() * 1.0 / (1024 * 1024);
            double freeMemory = Debug.getNativeHeapFreeSize() * 1.0 / (1024 * 1024);

            LogHelper.info(TAG, "-----------------------------------------------------");
            LogHelper.debug(TAG, name + " pid:" + pid + " uid:" + uid + " pss:" + memoryInfo[0].getTotalPss() + "k");
            LogHelper.debug(TAG, "最大分配内存:" + maxMemory + "M");
            LogHelper.debug(TAG, "当前分配的总内存:" + totalMemory + "M");
            LogHelper.debug(TAG, "已经使用的内存:" + allocatedMemory + "M");
            LogHelper.debug(TAG, "剩余的内存:" + freeMemory + "M");
            LogHelper.info(TAG, "-----------------------------------------------------");
        }

    }

    /**
     * Returns the overall busy fraction as text, summing every line that starts with cpu in each
     * of two passes over /proc/stat.
     */
    public static String getCpuUsage() {
        // Stays -1.0, printed as cpu:-1.00, when either pass totals zero or both totals match.
        double rate=-1.0;
        long[] cpuTotal=new long[2];
        long[] cpuIdle=new long[2];
        // Set during the first pass to the number of cpu lines read so far, so after that pass it
        // holds the full count and bounds the second pass.
        int standardCpuCount = 0;
        for (int i = 0; i < 2; i++) { //采集两次
            cpuTotal[i] = 0;
            cpuIdle[i] = 0;
            int cpuCount = 0;
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader("/proc/stat"), 8 * 1024);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // In the second pass, lines are read only while fewer cpu lines than the first
                    // pass's count have been summed, and the next line after reaching it breaks
                    // out. With a count of 5, the pass sums five cpu lines and then stops. A count
                    // of 0 from a failed first pass ends the second pass at its first line.
                    if (i == 0 || cpuCount < standardCpuCount) {
                        if (line.toLowerCase().startsWith("cpu")) {
                            cpuCount++;
                            Matcher matcher = CPU_LINE_PATTERN.matcher(line);
                            int fieldIndex = 0;
                            while (matcher.find()) {
                                try {
                                    long value = Long.parseLong(matcher.group(0).trim());
                                    cpuTotal[i] += value;
                                    if (fieldIndex == 3) {
                                        cpuIdle[i] += value;
                                    }
                                    fieldIndex++;
                                } catch (NumberFormatException e) {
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
                    } else {
                        break;
                    }

                    if (i == 0) {
                        try {
                            standardCpuCount = cpuCount;
                            Thread.sleep(50);                                 //第一次采集时每读一行间隔50ms
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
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
            } catch (IOException e) {
                if (LogHelper.DEBUG) {
                    e.printStackTrace();
                }
            } catch (Exception | Error e) {
                if (LogHelper.DEBUG) {
                    e.printStackTrace();
                }
            } finally {
                // Closed in finally so each pass releases the file even after a read error.
                if (reader != null) {
                    try {
                        reader.close();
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
        }
        // The same busy-over-total formula as sampleCpuRates, applied to the sums over all cpu
        // lines.
        if (cpuTotal[0] > 0 && cpuTotal[1] > 0 && (cpuTotal[0] != cpuTotal[1])) {
            rate = ((cpuTotal[1]-cpuIdle[1]) - (cpuTotal[0]-cpuIdle[0])) * 1.0 / (cpuTotal[1] - cpuTotal[0]);
        }


        LogHelper.trace("CpuUtils", "xyz---- cpu_rate:" + rate);
        // Two decimals in the default locale, so 0.4567 gives cpu:0.46 and the decimal separator
        // follows that locale.
        return String.format("cpu:%.2f", rate);
    }


}
