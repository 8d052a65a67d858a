package com.alibaba.pdns;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alibaba.pdns.sysinfo.LogHelper;

import java.io.File;

/**
 * The host app's context, and what the log file reads from it.
 */
public class PdnsAppInfo {
    private static final String LOG_DIR = "pdns_log";
    /**
     * Null until setContext; every method here then returns null.
     */
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * A folder under the context's files folder, or null while no context is set.
     */
    public static File getLogDir() {
        // Only builds the path; LogFiles.canWrite makes the folder.
        return context == null ? null : new File(context.getFilesDir(), LOG_DIR);
    }

    /**
     * The app's versionName, or null when there is none.
     */
    public static String getVersionName() {
        if (context == null) {
            return null;
        }
        try {
            // Flag 0 asks for no extra package details.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
