/*
 * Drives the app end to end under Robolectric: each test launches the main activity through Host,
 * presses the main button or sends engine messages to the Manager, and checks the button image,
 * dialogs, prefs, flags and log lines that result. Dialogs are matched by Host.text, which joins
 * their visible texts with "|". The service runs only as Host pumps it, so every check that waits
 * on background work goes through Host.waitFor, dialogShows or settle. The pause image marks a
 * running session and the play image a stopped one.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mqjsq.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stubs.ShadowVpnBuilder;
import stubs.VendorServer;

/** The main button's chain: info servers, MainService, Manager, the engine, and back to the screen. */
@RunWith(RobolectricTestRunner.class)
public class AccelerationTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ImageButton button;

    @Before
    public void setUp() throws Exception {
        // A null prepare result means VPN consent is already given, so no consent screen
        // interrupts a start.
        ShadowVpnService.setPrepareResult(null);
        controller = Host.launch();
        activity = controller.get();
        button = activity.findViewById(R.id.main_button);
        // Launching already starts the service; waiting for it makes Host.manager usable in every
        // test.
        Host.waitFor(() -> Host.service != null);
    }

    private int image() {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private SharedPreferences user() {
        return activity.getSharedPreferences("user", 0);
    }

    private static String log() {
        return new String(CacheLogger.readLogBytes());
    }

    private static long now() {
        // Epoch seconds, the unit of the free_time and free_wait_time prefs.
        return System.currentTimeMillis() / 1000L;
    }

    private long starts() {
        // Counts only CMD_START intents, so stops and state queries in Host.started leave the
        // count alone.
        return Host.started.stream().filter(i -> "CMD_START".equals(i.getAction())).count();
    }

    private void startTrial() throws Exception {
        button.performClick();
        assertTrue(Host.dialogShows("免费试用10分钟|"));
        // The neutral button of the trial dialog accepts the trial; settle then lets the work that
        // follows the start finish before the test goes on.
        Host.click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(Host.waitFor(() -> image() == R.drawable.pause));
        Host.settle();
    }

    @Test
    public void freeTrialStartsThroughTheEngine() throws Exception {
        startTrial();
        assertEquals(1, starts());
        String freeName = user().getString("free_name", "");
        assertTrue(freeName.startsWith("free_"));
        Intent start = Host.started.get(Host.started.size() - 1);
        assertEquals(freeName, start.getStringExtra("id"));
        assertEquals("free", start.getStringExtra("cert"));
        assertEquals("cn-telecom", start.getStringExtra("isp"));
        // seeds from the code merged with the info server's lists
        assertTrue(start.getStringArrayListExtra("s01_ip").containsAll(Arrays.asList("139.178.73.38", "198.51.100.101")));
        assertTrue(start.getStringArrayListExtra("n1_ip").containsAll(Arrays.asList("52.10.125.62", "198.51.100.111")));
        assertTrue(start.getStringArrayListExtra("n2_ip").contains("198.51.100.121"));
        // each address once on the interface
        assertEquals(new HashSet<>(ShadowVpnBuilder.lastAddresses).size(), ShadowVpnBuilder.lastAddresses.size());
        assertTrue(ShadowVpnBuilder.lastAddresses.containsAll(Arrays.asList("198.51.100.111", "203.0.113.100", "172.20.10.1", "1.2.3.4")));
        // the engine got vpnType 5, the login JSON and the hex address list
        String log = log();
        assertTrue(log, log.contains("vpnType=5"));
        assertTrue(log.contains("\"type\":\"login\",\"id\":\"" + freeName + "\""));
        // The address list is matched as logged, each entry a range whose two ends are equal.
        assertTrue(log, log.contains("c633646f:2729-c633646f:2729,c633646f:8236-c633646f:8236,c633646f:8237-c633646f:8237,c633646f:c6e8-c633646f:c6e8,"));
        assertTrue(log.contains("c6336465:1fbb-c6336465:1fbb,"));
        assertTrue(log.contains("cb007164:8627-cb007164:8627,"));
        // the network-settings dialog with port and server
        String text = Host.text(Host.dialog());
        // Host.text keeps the dialog's tabs and newlines, so the server and port lines must match
        // exactly, spacing included.
        assertTrue(text, text.contains("服务器: \t172.20.10.1\n  端口: \t\t\t8000"));
    }

    @Test
    public void trialDialogFollowsTheTrialAndWaitWindows() throws Exception {
        // free_time 700 s ago is past the trial, and usedUntil 3000 s ahead puts the click inside
        // the wait window.
        long usedUntil = now() + 3000L;
        user().edit().putLong("free_time", now() - 700L).putLong("free_wait_time", usedUntil).commit();
        button.performClick();
        assertTrue(Host.dialogShows("等待1分钟|"));
        long mark = user().getLong("free_wait_time", 0L);
        // Refusing rewrites free_wait_time to the click time; two seconds of slack cover a change
        // of second between click and check.
        assertTrue(mark <= now() && mark >= now() - 2);
        Host.click(DialogInterface.BUTTON_NEUTRAL);
        Host.settle();
        // Declining the wait starts nothing, so the button stays on play.
        assertEquals(R.drawable.play, image());

        // a second refusal keeps the mark
        user().edit().putLong("free_wait_time", mark - 30L).commit();
        button.performClick();
        assertTrue(Host.dialogShows("等待1分钟|"));
        assertEquals(mark - 30L, user().getLong("free_wait_time", 0L));
        Host.dialog().cancel();
        Host.settle();
        assertEquals(R.drawable.play, image());

        // inside the trial window the trial is offered as it was granted
        long granted = now() - 100L;
        // free_wait_time still holds mark - 30 here, so inside the trial window the trial is
        // offered even during the wait.
        user().edit().putLong("free_time", granted).commit();
        button.performClick();
        assertTrue(Host.dialogShows("免费试用10分钟|"));
        assertEquals(granted, user().getLong("free_time", 0L));
        Host.click(DialogInterface.BUTTON_POSITIVE);
        // The positive button leads to SubscribeActivity rather than to a start.
        assertEquals(SubscribeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // after the wait a new trial is granted
        user().edit().putLong("free_time", now() - 700L).putLong("free_wait_time", now() - 61L).commit();
        button.performClick();
        assertTrue(Host.dialogShows("免费试用10分钟|"));
        assertTrue(user().getLong("free_time", 0L) >= now() - 2);
        // Granting stamps free_time with now and opens the next wait 3600 s after it.
        assertEquals(user().getLong("free_time", 0L) + 3600L, user().getLong("free_wait_time", 0L));
    }

    @Test
    public void infoRaceStartsTheServiceOnce() throws Exception {
        // With one info host down, the replies of the others must still lead to exactly one start.
        VendorServer.down.add("infocn.vendor-cn.example");
        startTrial();
        assertEquals(1, starts());

        // A click while running stops the session and turns the button back to play.
        button.performClick();
        Host.waitFor(() -> image() == R.drawable.play);
        // every info server down: the last failure still starts the session
        VendorServer.down.add("info.vendor-cn.example");
        VendorServer.down.add("infobk.vendor-cn.example");
        startTrial();
        assertEquals(2, starts());
        // Without any info reply the start intent carries no servers extra.
        assertNull(Host.started.get(Host.started.size() - 1).getStringExtra("servers"));
    }

    @Test
    public void accountSessionRefusedAsOverdue() throws Exception {
        // A stored id and cert make the click start an account session, logged as vpnType 3
        // against 5 for the trial.
        user().edit().putString("id", "13800000000").putString("cert", "c1").commit();
        button.performClick();
        assertTrue(Host.dialogShows("您的会员已经过期.|订阅|"));
        assertTrue(log(), log().contains("vpnType=3"));
        // The refusal sets the overdue pref, and with it set the next click falls back to the
        // trial dialog.
        assertTrue(user().getBoolean("overdue", false));
        assertTrue(Host.waitFor(() -> image() == R.drawable.play));
        Host.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SubscribeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        button.performClick();
        assertTrue(Host.dialogShows("免费试用10分钟|"));
    }

    @Test
    public void stopClosesTheInterface() throws Exception {
        startTrial();
        // tunFd is private to Manager, so it is read by reflection: set while running, null once
        // stopped.
        Field tun = Manager.class.getDeclaredField("tunFd");
        tun.setAccessible(true);
        assertTrue(tun.get(Host.manager()) != null);
        button.performClick();
        assertTrue(Host.waitFor(() -> image() == R.drawable.play));
        assertEquals("CMD_STOP", Host.started.get(Host.started.size() - 1).getAction());
        assertNull(tun.get(Host.manager()));
        // A stop from the button leaves no .kill flag for the next resume to report.
        assertFalse(CacheLogger.hasFlag(".kill"));

        // refusals: stop while stopped, start while started
        Host.manager().stop();
        // The refusals change nothing visible, so only their log lines are checked.
        assertTrue(log().contains("stop fail, state not started"));
        startTrial();
        Host.manager().start(new Intent());
        assertTrue(log().contains("start fail, state not STATE_STOP"));
    }

    @Test
    public void backTwiceExitsAndStops() throws Exception {
        startTrial();
        activity.onBackPressed();
        // The first back press only warns by toast; the second finishes the activity and also
        // sends CMD_STOP.
        assertEquals("再次按下退出APP", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Host.settle();
        assertEquals("CMD_STOP", Host.started.get(Host.started.size() - 1).getAction());
        assertTrue(log().contains("proxyMessage stop"));
    }

    @Test
    public void freeTrialEndsAfterTenMinutes() throws Exception {
        startTrial();
        // Advances the main looper's clock by ten minutes, running the delayed work that ends the
        // trial.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(Host.dialogShows("10分钟免费试用结束|订阅|"));
        assertTrue(Host.waitFor(() -> image() == R.drawable.play));
        // Ending while the activity is shown leaves no .free_stop flag behind.
        assertFalse(CacheLogger.hasFlag(".free_stop"));

        // A .free_stop flag set by hand makes the next resume show the trial-end dialog and delete
        // the flag.
        CacheLogger.setFlag(".free_stop", true);
        controller.pause().resume();
        assertTrue(Host.dialogShows("10分钟免费试用结束|"));
        assertFalse(CacheLogger.hasFlag(".free_stop"));
    }

    @Test
    public void resumeFollowsTheServiceAndWarnsOnce() throws Exception {
        startTrial();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageButton secondButton = second.findViewById(R.id.main_button);
        // A second activity learns the running state from the service through CMD_GET_STATE and
        // shows pause.
        assertTrue(Host.waitFor(() -> shadowOf(secondButton.getDrawable()).getCreatedFromResId() == R.drawable.pause));
        assertEquals("CMD_GET_STATE", Host.started.get(Host.started.size() - 1).getAction());
        // Stops the session before the flag checks below.
        secondButton.performClick();
        Host.settle();

        CacheLogger.setFlag(".kill", true);
        controller.pause().resume();
        // A .kill flag gives one warning on resume and is deleted, so the resume after it shows
        // nothing.
        assertTrue(Host.dialogShows("检测到APP在后台运行时退出"));
        assertFalse(CacheLogger.hasFlag(".kill"));
        Host.dialog().dismiss();
        controller.pause().resume();
        Host.settle();
        assertFalse(Host.dialog().isShowing());

        CacheLogger.setFlag(".kill", true);
        CacheLogger.setFlag(".crash", true);
        // .crash beside .kill suppresses the kill warning, yet .kill is still deleted.
        controller.pause().resume();
        Host.settle();
        assertFalse(Host.dialog().isShowing());
        assertFalse(CacheLogger.hasFlag(".kill"));

        CacheLogger.setFlag(".sleep", true);
        controller.pause().resume();
        // .sleep gives its own warning and is deleted the same way.
        assertTrue(Host.dialogShows("检测到APP进入后台睡眠"));
        assertFalse(CacheLogger.hasFlag(".sleep"));
    }

    @Test
    public void engineMessagesReachTheScreen() throws Exception {
        // Each pair is an engine message and a fragment of the dialog it must produce; unknown
        // error texts and alert titles fall through to a generic dialog showing the text or
        // message as sent.
        String[][] cases = {
                {"{\"type\":\"_error\",\"error\":\"Disconnect from server.\"}", "错误|与服务器断开连接, 请确认网络状态正常.|好|"},
                {"{\"type\":\"_error\",\"error\":\"Login fail, retry later.\"}", "连接失败, 请确认网络状态正常后再试."},
                {"{\"type\":\"_error\",\"error\":\"Connection timeout.\"}", "由于手机网络出现延迟波动"},
                {"{\"type\":\"_error\",\"error\":\"Raw text\"}", "错误|Raw text|"},
                {"{\"type\":\"_alert\",\"title\":\"Login Timeout\"}", "连接登录服务器超时"},
                {"{\"type\":\"_alert\",\"title\":\"Idle Timeout\"}", "长时间没有数据, 自动断开."},
                {"{\"type\":\"_alert\",\"title\":\"DNS Error\"}", "DNS错误"},
                {"{\"type\":\"_alert\",\"title\":\"Turn on hotsport\"}", "请开启热点后再启动加速."},
                {"{\"type\":\"_alert\",\"title\":\"Other\",\"message\":\"As sent\"}", "错误|As sent|"},
                {"{\"type\":\"login\",\"error\":\"session_error\"}", "用户名密码错误, 请尝试重新登录.|订阅|"},
                {"{\"type\":\"login\",\"error\":\"multi_login\"}", "您的账号在其他设备上登录.|好|"},
                {"{\"type\":\"login\",\"error\":\"server_db_error\"}", "服务器数据库错误, 请稍后重试."},
                {"{\"type\":\"login\",\"error\":\"no_more_free\"}", "免费试用结束, 请购买会员.|订阅|"},
                {"{\"type\":\"login\",\"error\":\"banned\"}", "错误|banned|"},
                {"{\"type\":\"login\",\"error\":\"update\"}", "请升级APP.|更新APP|"},
        };
        for (String[] c : cases) {
            Host.manager().sendJson(c[0]);
            assertTrue(c[0], Host.dialogShows(c[1]));
            Host.dialog().dismiss();
        }
        // The latest dialog is the update case's, dismissed in the loop; its positive button still
        // leads on to the download notice.
        Host.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.dialogShows("即将下载安装最新版APP"));
    }

    @Test
    public void tipButtonLeadsToHotspotAlertOrNetworkSteps() throws Exception {
        startTrial();
        Host.dialog().dismiss();
        Button tip = activity.findViewById(R.id.tip_button);
        // A _tip message shows the tip button, and its label and click target depend on the tip.
        Host.manager().sendJson("{\"type\":\"_tip\",\"tip\":\"hotspot_disable\"}");
        assertTrue(Host.waitFor(() -> tip.getVisibility() == View.VISIBLE));
        assertEquals("请启动热点", tip.getText().toString());
        tip.performClick();
        assertTrue(Host.dialogShows("请启动Android热点"));
        Host.dialog().dismiss();

        Host.manager().sendJson("{\"type\":\"_tip\",\"tip\":\"hotspot_enable\"}");
        Host.manager().sendJson("{\"type\":\"_tip\",\"tip\":\"conn_disable\"}");
        // The later tip and the _port message together switch the label and put port 9000 in the
        // network dialog.
        Host.manager().sendJson("{\"type\":\"_port\",\"port\":\"9000\"}");
        assertTrue(Host.waitFor(() -> "请修改NS的网络设置".equals(tip.getText().toString())));
        tip.performClick();
        assertTrue(Host.dialogShows("端口: \t\t\t9000"));
        Host.click(DialogInterface.BUTTON_NEUTRAL);
        Intent steps = shadowOf(activity).getNextStartedActivity();
        // Outside helper mode the steps screen gets an empty mode.
        assertEquals("", steps.getStringExtra("mode"));

        // helper mode shows the engine's dns and proxy address, and the steps screen in mode B
        Field helper = MainActivity.class.getDeclaredField("hotspotHelper");
        helper.setAccessible(true);
        // Setting the private hotspotHelper field to the ModeB instance is enough to switch to
        // helper mode.
        helper.set(activity, ModeB.getInstance(activity));
        tip.performClick();
        assertTrue(Host.dialogShows("首选DNS: \t198.51.100.53\n代理服务器设置: \t启用\n  服务器: \t198.51.100.10"));
        Host.click(DialogInterface.BUTTON_NEUTRAL);
        steps = shadowOf(activity).getNextStartedActivity();
        assertEquals("B", steps.getStringExtra("mode"));
        SetNetActivity setNet = Robolectric.buildActivity(SetNetActivity.class, steps).setup().get();
        ImageView save = setNet.findViewById(R.id.set_net_ns_save_imageview);
        // In mode B the steps screen shows the mode-B save image.
        assertEquals(R.drawable.set_net_ns_save_mb, shadowOf(save.getDrawable()).getCreatedFromResId());

        button.performClick();
        // Stopping from the main button hides the tip again.
        assertTrue(Host.waitFor(() -> tip.getVisibility() == View.INVISIBLE));
    }
}
