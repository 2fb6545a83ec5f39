/*
 * Puts a default uncaught-exception handler in front of the one already installed: it logs the
 * thread name and stack trace, sets the .crash flag, then passes the exception on.
 */
package app.core;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception and leaves the .crash flag, which the next launch reads to upload
 * the log, then hands the exception on to the handler it replaced.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    // Each MainActivity creation calls this; the handler is installed once.
    static void install(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check each call would wrap the previous CrashHandler, and every crash would
        // be logged and flagged once per wrapper.
        if (!(current instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        CacheLogger.error("CrashHandler", "thread=" + thread.getName() + " " + Log.getStackTraceString(e));
        CacheLogger.setFlag(".crash", true);
        // The log and flag are written first because the handler passed to may end the process;
        // with none installed, the thread just ends.
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
