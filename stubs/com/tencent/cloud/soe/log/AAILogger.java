// Stand-in for the speech-evaluation SDK's logger: logcat, an optional log file and a line listener.
package com.tencent.cloud.soe.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AAILogger {

    public interface LoggerListener {
        void onLog(String line);
    }

    private static volatile boolean debug = false;
    private static volatile File logFile;
    private static volatile LoggerListener loggerListener;

    private AAILogger() {
    }

    /** Lets d and i through; w and e always pass. */
    public static void enableDebug() {
        debug = true;
    }

    public static void setNeedLogFile(boolean needLogFile, Context context) {
        logFile = needLogFile ? new File(context.getFilesDir(), "soe_sdk.log") : null;
    }

    public static void setLoggerListener(LoggerListener listener) {
        loggerListener = listener;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
            forward("D", tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
            forward("I", tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        forward("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        forward("E", tag, msg);
    }

    private static void forward(String level, String tag, String msg) {
        String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + level + "/" + tag + ": " + msg;
        LoggerListener listener = loggerListener;
        if (listener != null) {
            listener.onLog(line);
        }
        File file = logFile;
        if (file != null) {
            synchronized (AAILogger.class) {
                try (FileWriter writer = new FileWriter(file, true)) {
                    writer.write(line + "\n");
                } catch (IOException e) {
                    Log.w(tag, "log file write failed: " + e);
                }
            }
        }
    }
}
