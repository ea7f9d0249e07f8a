package com.tapfortap.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A class for controlling the tapfortap sdk's logging. The default logs warnings and errors.
 * The log levels, ordered by their numeric value, are:
 *
 * VERBOSE
 * DEBUG
 * INFO
 * WARNING
 * ERROR
 * OFF
 *
 * A message is logged when its level is at or above the chosen level, so OFF logs nothing.
 */
public class TapForTapLog {
    /**
     * Each level's numeric value orders the levels. A message is written when the current level's
     * value is at or below the message's value, so OFF (5), above every message, passes nothing.
     */
    enum LogLevel {
        VERBOSE(0), DEBUG(1), INFO(2), WARNING(3), ERROR(4), OFF(5);
        public int level;
        LogLevel(int level) {
            this.level = level;
        }
    }
    /**
     * WARNING is the level used until one of the initialize methods or setLogLevel runs.
     */
    private static LogLevel logLevel = LogLevel.WARNING;
    private static final String LOG_LEVEL_META_DATA = "LOG_LEVEL";

    static void initialize(Context context) {
        try {
            // A null result only comes back when the manifest has no meta-data bundle at all. A
            // missing or unknown LOG_LEVEL string already maps to WARNING inside stringToLogLevel.
            logLevel = getLogLevelFromMetaData(context);
            if (logLevel == null) {
                logLevel = LogLevel.WARNING;
            }
        } catch (PackageManager.NameNotFoundException e) {
            try {
                logLevel = getLogLevelFromFile();
            } catch (Exception e1) {
                // Any failure while reading the file, including a missing file, leaves the level
                // at WARNING.
                logLevel = LogLevel.WARNING;
            }
        }
    }

    // Initializes directly with a log level
    static void initialize(LogLevel logLevelParam) {
        // No null check is made here. Passing null would make the next log call throw when it
        // reads logLevel.level.
        logLevel = logLevelParam;
    }

    static void setLogLevel(LogLevel logLevelParam) {
        logLevel = logLevelParam;
    }

    /**
     * Thrown inside this class to turn any read failure into one type that initialize can catch.
     */
    private static class NoLogLevelFile extends Exception {
    }

    // Search the manifest for a string with the key LOG_LEVEL, and if it exists return it as a
    // LogLevel.
    private static LogLevel getLogLevelFromMetaData(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm  = context.getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = ai.metaData;
        if (bundle == null) {
            return null;
        } else {
            return stringToLogLevel(bundle.getString(LOG_LEVEL_META_DATA));
        }
    }

    // Get the log level from external storage. If the file doesn't exist or
    // can't be read, throw.
    private static LogLevel getLogLevelFromFile() throws NoLogLevelFile {
        // The file is read from the root of external storage under a fixed name. Only its first
        // line is used.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File logLevelFile = new File(path, "tapfortap_log_level");
        String logLevelString;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logLevelFile)));
            // readLine returns null for an empty file, and null maps to WARNING below. The reader
            // is closed whether or not the read succeeds.
            try {
                logLevelString = reader.readLine();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new NoLogLevelFile();
        }
        return stringToLogLevel(logLevelString);
    }

    // Given a string, return the LogLevel value defined by the string name.
    private static LogLevel stringToLogLevel(String logLevelString) {
        if ("VERBOSE".equals(logLevelString)) {
            return LogLevel.VERBOSE;
        } else if ("DEBUG".equals(logLevelString)) {
            return LogLevel.DEBUG;
        } else if ("INFO".equals(logLevelString)) {
            return LogLevel.INFO;
        } else if ("WARNING".equals(logLevelString)) {
            return LogLevel.WARNING;
        } else if ("ERROR".equals(logLevelString)) {
            return LogLevel.ERROR;
        } else if ("OFF".equals(logLevelString)) {
            return LogLevel.OFF;
        } else {
            return LogLevel.WARNING;
        }
    }

    public static void v(String tag, String msg) {
        // VERBOSE messages pass only when the level is VERBOSE (0).
        if (logLevel.level <= LogLevel.VERBOSE.level) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (logLevel.level <= LogLevel.VERBOSE.level) {
            Log.v(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (logLevel.level <= LogLevel.DEBUG.level) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (logLevel.level <= LogLevel.DEBUG.level) {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (logLevel.level <= LogLevel.INFO.level) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (logLevel.level <= LogLevel.INFO.level) {
            Log.i(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (logLevel.level <= LogLevel.WARNING.level) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (logLevel.level <= LogLevel.WARNING.level) {
            Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        // ERROR messages pass at every level but OFF, the one value above 4.
        if (logLevel.level <= LogLevel.ERROR.level) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (logLevel.level <= LogLevel.ERROR.level) {
            Log.e(tag, msg, tr);
        }
    }
}
