/*
 * Drives UserLoginActivity under Robolectric against VendorServer, checking the verification-code
 * button, the login request and the account dialog that MainActivity shows once the login has
 * finished. setUp launches MainActivity, taps the user-info menu item and keeps the intent that
 * tap started, so openLogin can build a fresh login screen from it whenever a test changes the
 * stored preferences. VendorServer.down makes hosts unreachable, and VendorServer.requests records
 * each request as host and path, which requests() filters to show which hosts were tried and in
 * what order. Account state lives in the "user" SharedPreferences, which the tests both seed and
 * read back.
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
import android.widget.Button;
import android.widget.EditText;

import com.mqjsq.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubs.VendorServer;

/** Verification code, login and the account dialog, against the vendor-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Eleven digits that the screen accepts; eleven digits alone are not enough, since the first
     * test shows 12345678901 refused.
     */
    private static final String PHONE = "13812345678";
    private ActivityController<MainActivity> main;
    private UserLoginActivity login;
    private Intent loginIntent;

    @Before
    public void setUp() throws Exception {
        main = Host.launch();
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.user_info));
        // Kept so that openLogin rebuilds the screen from exactly what MainActivity sent, extras
        // included.
        loginIntent = shadowOf(main.get()).getNextStartedActivity();
        login = openLogin();
    }

    private UserLoginActivity openLogin() {
        // setup() runs the whole start-up sequence, so every call gives a new screen that reads
        // the stored countdown start afresh.
        return Robolectric.buildActivity(UserLoginActivity.class, loginIntent).setup().get();
    }

    private Button codeButton() {
        return login.findViewById(R.id.require_verify_code_button);
    }

    /** lets the countdown's 1.1 s ticks run until the button shows the text */
    private boolean ticksTo(String text) throws InterruptedException {
        return Host.waitFor(() -> {
            // Each check moves the main looper on by 100 ms, so a single 1.1 s tick needs at least
            // 11 checks before the label changes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return text.equals(codeButton().getText().toString());
        });
    }

    private void type(String phone, String code) {
        ((EditText) login.findViewById(R.id.phone_edit_text)).setText(phone);
        ((EditText) login.findViewById(R.id.verify_code_edit_text)).setText(code);
    }

    private static String requests(String path) {
        // Matching entries are joined with commas in the order they were recorded, so one string
        // comparison checks both the hosts and their order; an empty string means nothing matched.
        return VendorServer.requests.stream().filter(r -> r.endsWith(path)).collect(Collectors.joining(","));
    }

    private SharedPreferences user() {
        return login.getSharedPreferences("user", 0);
    }

    @Test
    public void verificationCodeCountsDownAndFailsOverOnNetworkError() throws Exception {
        type("12345678901", "");
        codeButton().performClick();
        assertEquals("无效的手机号码格式", ShadowToast.getTextOfLatestToast());
        // A malformed number is refused on the device: a toast appears and no request is sent.
        assertEquals("", requests("/verify_code"));

        // Only the primary host is down, so the request falls over to the backup, and both appear
        // in that order below.
        VendorServer.down.add("user.vendor-app.example");
        type(PHONE, "");
        codeButton().performClick();
        assertFalse(codeButton().isEnabled());
        assertEquals("60", codeButton().getText().toString());
        assertTrue(Host.toastIs("发送成功"));
        assertEquals("user.vendor-app.example /verify_code,userbk.vendor-app.example /verify_code", requests("/verify_code"));
        // The code the server issued must match the SMS line written to sms.txt in the stubs.out
        // directory.
        String code = VendorServer.codes.get(PHONE);
        String sms = new String(Files.readAllBytes(new File(System.getProperty("stubs.out"), "sms.txt").toPath()));
        assertTrue(sms.contains(PHONE + ": verification code " + code));
        assertTrue(ticksTo("59"));

        // reopened within the minute, the countdown goes on
        long requested = System.currentTimeMillis() / 1000 - 10;
        // The value is in whole seconds since the epoch, as the arithmetic around it shows.
        user().edit().putLong("require_verify_code", requested).commit();
        long before = System.currentTimeMillis() / 1000;
        login = openLogin();
        long after = System.currentTimeMillis() / 1000;
        assertFalse(codeButton().isEnabled());
        long left = Long.parseLong(codeButton().getText().toString());
        // Worked example: requested is ten seconds back, so if before and after both land at
        // requested + 10, left must be exactly 50; the range allows for a second boundary passing
        // while the screen opens.
        assertTrue(left >= 60 - (after - requested) && left <= 60 - (before - requested));
        assertTrue(ticksTo("" + (left - 1)));

        // both hosts down: the button comes back after one tick
        user().edit().putLong("require_verify_code", 0).commit();
        // Resetting the stored start to 0 lets this screen open without a running countdown, so
        // the click below sends a request.
        login = openLogin();
        VendorServer.down.add("userbk.vendor-app.example");
        type(PHONE, "");
        codeButton().performClick();
        assertTrue(Host.toastIs("网络错误"));
        assertTrue(ticksTo("获取验证码"));
        assertTrue(codeButton().isEnabled());
    }

    @Test
    public void loginStoresTheAccountThenUserInfoLogsOut() throws Exception {
        user().edit().putString("free_name", "free_abc").commit();
        type(PHONE, "");
        codeButton().performClick();
        assertTrue(Host.toastIs("发送成功"));
        String code = VendorServer.codes.get(PHONE);
        Button loginButton = login.findViewById(R.id.user_login_button);

        type("1381234567", code);
        loginButton.performClick();
        assertEquals("无效的手机号码格式", ShadowToast.getTextOfLatestToast());
        type(PHONE, "12345");
        loginButton.performClick();
        assertEquals("无效的验证码格式", ShadowToast.getTextOfLatestToast());

        // a server error: no backup, the button comes back
        type(PHONE, code.equals("000000") ? "111111" : "000000");
        // The code typed above always differs from the issued one: if the server issued 000000 the
        // test types 111111, and otherwise it types 000000.
        loginButton.performClick();
        // The button stays disabled until the server answers, and the error toast brings it back.
        assertFalse(loginButton.isEnabled());
        assertTrue(Host.toastIs("验证码错误"));
        assertTrue(loginButton.isEnabled());
        // A server that answers with an error is not retried on the backup; only an unreachable
        // host is.
        assertEquals("user.vendor-app.example /vc_login", requests("/vc_login"));

        type(PHONE, code);
        loginButton.performClick();
        assertTrue(Host.toastIs("登录成功"));
        assertTrue(login.isFinishing());
        // A successful login finishes this screen and goes on to SubscribeActivity.
        assertEquals(SubscribeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PHONE, user().getString("id", ""));
        // The stored cert is the first element of the account that VendorServer holds for the
        // number.
        assertEquals(VendorServer.accounts.get(PHONE)[0], user().getString("cert", ""));
        assertTrue(user().getBoolean("flush_order", false));
        assertEquals(0L, user().getLong("expire_time", -1L));

        // back on the main screen the account dialog shows; logging out keeps the trial keys
        main.pause().resume();
        // expire_time was just stored as 0, and the validity line expected here carries no date.
        assertTrue(Host.waitFor(() -> Host.dialog() != null && Host.text(Host.dialog()).contains("手机号: " + PHONE + "\n有效期: (暂无信息)")));
        Host.click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(Host.text(Host.dialog()).contains("确认登出?"));
        // The first neutral tap opens the confirmation; this second one logs out.
        Host.click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("成功登出", ShadowToast.getTextOfLatestToast());
        // A default of null would come back if the keys were removed, so logging out leaves them
        // stored as empty strings.
        assertEquals("", user().getString("id", null));
        assertEquals("", user().getString("cert", null));
        assertEquals("free_abc", user().getString("free_name", ""));
    }

    @Test
    public void oldAppIsToldToUpdateAndAPromptWithoutLoginEnds() throws Exception {
        // A minimum version of 3 makes the login answer that this app is too old.
        VendorServer.settings.setProperty("min_version", "3");
        type(PHONE, "123456");
        ((Button) login.findViewById(R.id.user_login_button)).performClick();
        assertTrue(Host.toastIs("请升级至最新版APP"));
        assertTrue(Host.text(Host.dialog()).contains("下载安装新版本APP"));

        // no login happened: back on the main screen the prompt ends, the next tap prompts again
        main.pause().resume();
        Host.settle();
        // Without a login, resuming the main screen starts nothing.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.user_info));
        assertEquals(UserLoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
