/*
 * Exercises the jobs MainActivity runs from its menu and at launch against VendorServer: the
 * version check, the support-mail flow with its log upload, the crash report on the next launch,
 * and the settings and Q&A screens. setUp waits until the launch's update check has stored
 * check_update_time, so every test starts after that request is done, with one version request
 * recorded. Progress is read from VendorServer's request log and uploads map and from
 * CacheLogger's flag files, and failures are produced by adding hosts to VendorServer.down.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mqjsq.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import stubs.VendorServer;

/** The main screen's menu and launch jobs: update check, support mail, crash report, screens. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Host.<MainActivity>launch().get();
        // Without this wait the launch's check could land in the middle of a test and add a
        // request or a toast.
        assertTrue(Host.waitFor(() -> user().getLong("check_update_time", 0L) > 0));
    }

    private SharedPreferences user() {
        return activity.getSharedPreferences("user", 0);
    }

    private void select(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private static long requests(String path) {
        // Counts the recorded requests whose path ends as given, across all hosts.
        return VendorServer.requests.stream().filter(r -> r.endsWith(path)).count();
    }

    @Test
    public void updateIsCheckedHourlyAtLaunchAndFromTheMenu() throws Exception {
        assertEquals(1, requests("/version.json"));
        VendorServer.settings.setProperty("build", "142");
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        // The stored check time is under an hour old, so the second launch sends no request even
        // though a newer build is now offered.
        assertEquals(1, requests("/version.json"));

        // 3601 seconds is one second past an hour, so the next launch checks again and finds build
        // 142.
        user().edit().putLong("check_update_time", System.currentTimeMillis() / 1000 - 3601).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.toastIs("有新版可更新"));

        select(R.id.check_update);
        assertTrue(Host.dialogShows("是否更新?|暂不|更新|"));
        // The menu check asks a different path from the launch check.
        assertEquals(1, requests("/version-manual.json"));
        Host.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.dialogShows("即将下载安装最新版APP"));
        Host.click(DialogInterface.BUTTON_POSITIVE);
        // Confirming both dialogs starts UpdateActivity.
        assertEquals(UpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // no version read, no time stored
        user().edit().putLong("check_update_time", 0L).commit();
        // With the download host down the check fails, and the HTTP-error toast is shown.
        VendorServer.down.add("d.vendor-cn.example");
        select(R.id.check_update);
        assertTrue(Host.toastIs("HTTP错误"));
        assertEquals(0L, user().getLong("check_update_time", 0L));

        VendorServer.down.clear();
        VendorServer.settings.setProperty("build", "141");
        // With the build set to 141 the menu check reports the app as current, whereas 142 counted
        // as newer above.
        select(R.id.check_update);
        assertTrue(Host.toastIs("已是最新版"));
    }

    @Test
    public void contactUploadsTheLogUnderItsTagThenOpensMail() throws Exception {
        // Each row holds id, free_name and the expected tag: the id 13812345678 gives 45678, its
        // last five digits; with id 12345 the tag cdefg comes from free_name instead; with both
        // empty the tag is 00000.
        String[][] tags = {{"13812345678", "free_abcdefg", "45678"}, {"12345", "free_abcdefg", "cdefg"}, {"", "", "00000"}};
        for (String[] tag : tags) {
            user().edit().putString("id", tag[0]).putString("free_name", tag[1]).commit();
            // The crash flag is set so that the wait below can see the upload clear it.
            CacheLogger.setFlag(".crash", true);
            select(R.id.contact);
            assertTrue(Host.dialogShows("寻求支持|请上传日志并发送电子邮件到 : support-cn@mail.example|取消|发送日志和邮件|"));
            Host.click(DialogInterface.BUTTON_POSITIVE);
            assertTrue(Host.waitFor(() -> VendorServer.uploads.containsKey(tag[2]) && !CacheLogger.hasFlag(".crash")));
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            // The mail address carries the app version and the same tag as the upload.
            assertEquals("mailto:support-cn+android_2.32.3_" + tag[2] + "@mail.example", mail.getDataString());
            // Cleared so that the next row's wait cannot be met by this row's upload.
            VendorServer.uploads.clear();
        }

        VendorServer.down.add("uplog.vendor-cn.example");
        select(R.id.contact);
        Host.click(DialogInterface.BUTTON_POSITIVE);
        // With the log host down, the failure toast appears.
        assertTrue(Host.toastIs("上传日志失败!"));
    }

    @Test
    public void crashIsReportedOnTheNextLaunch() throws Exception {
        // Throwing on another thread sends the exception to the default handler without failing
        // the test thread.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash for the report");
        });
        thread.start();
        thread.join();
        assertTrue(CacheLogger.hasFlag(".crash"));

        // The .kill flag is set to show that a launch removes it.
        CacheLogger.setFlag(".kill", true);
        VendorServer.down.add("uplog.vendor-cn.example");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(CacheLogger.hasFlag(".kill"));
        assertTrue(Host.waitFor(() -> requests("/uplog") == 1));
        Host.settle();
        // The upload failed, so the crash flag stays for the next launch to retry.
        assertTrue(CacheLogger.hasFlag(".crash"));

        VendorServer.down.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.waitFor(() -> !CacheLogger.hasFlag(".crash")));
        // The report goes under 00000, the tag the contact test expects when id and free_name are
        // empty.
        assertTrue(VendorServer.uploads.get("00000").contains("crash for the report"));
    }

    @Test
    public void menuOpensTheScreensAndUpClosesThem() throws Exception {
        for (int item : new int[] {R.id.switch_settings, R.id.q_and_a}) {
            select(item);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            AppCompatActivity opened = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(AppCompatActivity.class), intent).setup().get();
            assertTrue((opened.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            // Of the two screens, only the settings screen has the save image view.
            assertEquals(item == R.id.switch_settings, opened.findViewById(R.id.set_net_ns_save_imageview) != null);
            // The home item is the Up arrow, and pressing it finishes the screen.
            opened.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(opened.isFinishing());
        }

        select(R.id.menu_about);
        assertTrue(Host.dialogShows("关于APP|版本: 2.32.3|好|"));
    }
}
