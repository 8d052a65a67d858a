/*
 * Checks under Robolectric that ResourceMonitor's CPU and memory readings reach the log. The
 * memory test gives a stubbed ActivityManager fixed memory info and two processes. It then matches
 * the expected kilobyte figures against the text gathered from ShadowLog. A nested shadow supplies
 * per-process PSS so those figures can be predicted.
 */
package com.alibaba.pdns.sysinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ResourceMonitorTest {

    /** Gives each process a PSS of 100 times its pid, which Robolectric does not. */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        /**
         * Returns one fresh MemoryInfo per pid, in the same order as the pids. For pid 11,
         * otherPss is 1100, which the test expects to see logged as pss:1100k.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].otherPss = pids[i] * 100;
            }
            return infos;
        }
    }

    /**
     * Joins every captured log message with newlines so that one contains() check can search all
     * entries at once. It sees everything logged since the last ShadowLog.clear().
     */
    private static String logged() {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    @Test
    public void cpuUsageIsReadFromProcStat() {
        String usage = ResourceMonitor.getCpuUsage();
        // Checks only the format: cpu: followed by 0 or 1, a dot and two digits, such as cpu:0.37.
        // On failure the assertion message shows the actual string.
        assertTrue(usage, usage.matches("cpu:(0|1)\\.\\d{2}"));
        ResourceMonitor.sampleCpuRates();
        assertTrue(logged().contains("cpu0_rate:"));
    }

    @Test
    @Config(shadows = ShadowProcessMemory.class)
    public void memoryFiguresReachTheLog() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 2147483648 bytes divided by 1024 gives the 2097152k the log must show, and the threshold
        // of 104857600 bytes gives 102400 the same way.
        info.availMem = 2147483648L;
        info.threshold = 104857600L;
        info.lowMemory = true;
        shadowOf(am).setMemoryInfo(info);
        // The null package list leaves uid at its default of 0, hence uid:0 in the expected lines.
        ActivityManager.RunningAppProcessInfo first = new ActivityManager.RunningAppProcessInfo("first", 11, null);
        ActivityManager.RunningAppProcessInfo second = new ActivityManager.RunningAppProcessInfo("second", 12, null);
        shadowOf(am).setProcesses(Arrays.asList(first, second));

        ResourceMonitor.setContext(context);
        ResourceMonitor.getInstance().logSystemMemory();
        String log = logged();
        assertTrue(log, log.contains(":2097152k") && log.contains("：true") && log.contains("102400时"));

        // Drops the system-memory lines so the next checks see only what logProcessMemory writes.
        ShadowLog.clear();
        ResourceMonitor.getInstance().logProcessMemory();
        log = logged();
        assertTrue(log, log.contains("first pid:11 uid:0 pss:1100k") && log.contains("second pid:12 uid:0 pss:1200k"));
        // Counts the entries that start with the per-process prefix; the two stubbed processes
        // must give exactly two.
        int perProcess = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("最大分配内存:")) {
                perProcess++;
            }
        }
        assertEquals(2, perProcess);
    }
}
