/*
 * Sends every log line to logcat under one tag and, after init has stored the cache dir, appends
 * it with a timestamp and level letter to app.log there, which readLogBytes returns whole. The
 * same dir holds the flags: empty files that setFlag creates or deletes and hasFlag tests. All
 * file access goes through static synchronized methods that share the class lock, so lines from
 * different threads never interleave and a dir set by init is seen by every later call. Until init
 * runs, lines reach logcat only and every flag reads as absent.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log and its flags. Each line goes to android.util.Log and, once init has given the
 * cache dir, to the log file there, which readLogBytes hands out for upload. Flags (.crash, .kill,
 * .sleep, .free_stop) are empty files in the same dir.
 */
class CacheLogger {
    private static final String LOG_FILE = "app.log";
    /**
     * Null until init; every file method checks it first and, while it is null, does nothing or
     * returns null or false.
     */
    private static File dir;

    static synchronized void init(Context context) {
        dir = context.getCacheDir();
    }

    static void verbose(String tag, String msg) {
        writeLog("V", tag, msg);
    }

    static void debug(String tag, String msg) {
        writeLog("D", tag, msg);
    }

    static void info(String tag, String msg) {
        writeLog("I", tag, msg);
    }

    static void notice(String tag, String msg) {
        writeLog("N", tag, msg);
    }

    static void warn(String tag, String msg) {
        writeLog("W", tag, msg);
    }

    static void error(String tag, String msg) {
        writeLog("E", tag, msg);
    }

    /**
     * Same as debug; the log-prefixed names write exactly as the short ones do.
     */
    static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    static void logInfo(String tag, String msg) {
        info(tag, msg);
    }

    static void logWarn(String tag, String msg) {
        warn(tag, msg);
    }

    static void logError(String tag, String msg) {
        error(tag, msg);
    }

    // a call that stands in for work not done here
    static void logStub(String tag, String msg) {
        writeLog("S", tag, msg);
    }

    /**
     * The native engine writes through here with a null tag and its own level letter.
     */
    static synchronized void writeLog(String level, String tag, String msg) {
        // A null tag drops the prefix, so writeLog("W", "Net", "down") logs "Net: down" but a null
        // tag logs just "down".
        String text = (tag == null ? "" : tag + ": ") + msg;
        if ("E".equals(level)) {
            Log.e("mqjsq", text);
        } else if ("W".equals(level)) {
            Log.w("mqjsq", text);
        } else if ("V".equals(level) || "D".equals(level) || "S".equals(level)) {
            Log.d("mqjsq", text);
        } else {
            Log.i("mqjsq", text);
        }
        if (dir == null) {
            return;
        }
        // A new formatter is made on each call, and Locale.US keeps the digits the same whatever
        // the device locale; the file line reads "yyyy-MM-dd HH:mm:ss.SSS W Net: down".
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Append mode, so nothing here truncates the file and it grows across calls; a write error
        // is reported to logcat only, never thrown.
        try (FileOutputStream out = new FileOutputStream(new File(dir, LOG_FILE), true)) {
            out.write((time + " " + level + " " + text + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("mqjsq", "log write fail, e=" + e);
        }
    }

    static synchronized byte[] readLogBytes() {
        if (dir == null) {
            return null;
        }
        try {
            // Returns the whole file, or null when it does not exist yet or cannot be read.
            return Files.readAllBytes(new File(dir, LOG_FILE).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    static synchronized void touchFile(String name, boolean exists) {
        if (dir == null) {
            return;
        }
        File file = new File(dir, name);
        try {
            if (exists) {
                // createNewFile leaves an existing flag as it is, and delete on a missing one does
                // nothing, so setting or clearing twice has the same effect as once.
                file.createNewFile();
            } else {
                file.delete();
            }
        } catch (IOException e) {
            Log.w("mqjsq", "flag " + name + " fail, e=" + e);
        }
    }

    static synchronized boolean fileExists(String name) {
        return dir != null && new File(dir, name).exists();
    }

    static void setFlag(String name, boolean on) {
        touchFile(name, on);
    }

    static boolean hasFlag(String name) {
        return fileExists(name);
    }
}
