/*
 * Checks CacheLogger, CrashHandler and DomainIpManager directly on the Robolectric application
 * context, with no screen involved. CacheLogger keeps flags as files and appends log lines that
 * readLogBytes returns whole; CrashHandler, once installed as the default uncaught-exception
 * handler, leaves the .crash flag and the exception text in that log. DomainIpManager holds a
 * capped, ordered address list, saved in the preferences named by prefsName and reloaded against a
 * seed time.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the added classes carry: the logger's flags and file, and the address lists. */
@RunWith(RobolectricTestRunner.class)
public class SupportClassesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void flagsAreFilesAndTheLogIsKeptForUpload() {
        CacheLogger.init(context);
        // touchFile with true creates the flag file, which hasFlag then finds.
        CacheLogger.touchFile(".kill", true);
        assertTrue(CacheLogger.hasFlag(".kill"));
        CacheLogger.setFlag(".kill", false);
        assertFalse(CacheLogger.fileExists(".kill"));

        CacheLogger.warn("Tag", "first");
        CacheLogger.writeLog("E", null, "from engine");
        String log = new String(CacheLogger.readLogBytes());
        // (?s) lets .* run across line breaks; the line logged with a null tag carries only the
        // level E and the message.
        assertTrue(log, log.matches("(?s).* W Tag: first\n.* E from engine\n"));
    }

    @Test
    public void crashHandlerLeavesTheCrashFlag() {
        CacheLogger.init(context);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Cleared first, so that the installed handler has no earlier handler to pass the
            // exception to.
            Thread.setDefaultUncaughtExceptionHandler(null);
            CrashHandler.install(context);
            // A second install is made, and the report still works.
            CrashHandler.install(context);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
            assertTrue(CacheLogger.hasFlag(".crash"));
            assertTrue(new String(CacheLogger.readLogBytes()).contains("boom"));
        } finally {
            // Restored so that later tests keep the runner's own handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private DomainIpManager manager(int max) {
        DomainIpManager m = new DomainIpManager();
        m.tag = "T";
        m.context = context;
        m.maxIpCount = max;
        // A separate preferences name keeps this list apart from the app's own lists.
        m.prefsName = "sp_test";
        return m;
    }

    @Test
    public void addressListsAreSeededCappedMergedAndKept() {
        List<String> seeds = Arrays.asList("10.0.0.1", "10.0.0.2");
        DomainIpManager m = manager(3);
        m.initLoad(seeds, 1000L);
        m.addIpArrayString("[\"10.0.0.2\",\"10.0.0.3\",\"10.0.0.4\"]");
        m.addIp("10.0.0.4");
        // Worked example: the seeds .1 and .2 plus .2, .3 and .4 under a cap of 3 give .2, .3 and
        // .4; the repeated .2 appears once, the oldest address .1 is dropped, and adding .4 again
        // changes nothing.
        assertArrayEquals(new Object[] {"10.0.0.2", "10.0.0.3", "10.0.0.4"}, m.getIps().toArray());

        // a later launch keeps what was saved after the seed time
        DomainIpManager again = manager(3);
        // A seed time of 1000 is older than the save just made, so the saved list is loaded
        // instead of the seeds.
        again.initLoad(seeds, 1000L);
        assertEquals(m.getIps(), again.getIps());

        // seeds newer than the saved list replace it
        again.initLoad(seeds, System.currentTimeMillis() / 1000L + 3600L);
        assertEquals(seeds, again.getIps());
    }
}
