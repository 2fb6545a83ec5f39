/*
 * Covers SubscribeActivity's domestic order flow and GooglePlayPayment where no Play Store exists,
 * both against VendorServer. setUp clicks the last options-menu item of MainActivity to capture
 * the intent that starts SubscribeActivity, and adds an account to VendorServer.accounts holding
 * the cert the server accepts and the expiry it reports. Tests write id and cert into the "user"
 * preferences to appear logged in, then read flush_order, overdue and expire_time to see what
 * orders and refreshes changed. The Play test reaches GooglePlayPayment through MainActivity's
 * private googlePlay field and sets its private paying flag so that callbacks count as part of a
 * running operation.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.mqjsq.R;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubs.VendorServer;

/** Subscriptions: the domestic order and Alipay flow, and GooglePlayPayment with no Play Store. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
    private static final String PHONE = "13900000000";
    private MainActivity main;
    private Intent subscribeIntent;

    @Before
    public void setUp() throws Exception {
        main = Host.<MainActivity>launch().get();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(menu.size() - 1)).click();
        // The intent the Subscribe item started is kept so that each test can open a fresh screen.
        subscribeIntent = shadowOf(main).getNextStartedActivity();
        // The first element is the cert, and the second is the expiry that the order refresh
        // reports back.
        VendorServer.accounts.put(PHONE, new String[] {"cert-1", "1893456000000"});
    }

    private SharedPreferences user() {
        return main.getSharedPreferences("user", 0);
    }

    private SubscribeActivity open() {
        return Robolectric.buildActivity(SubscribeActivity.class, subscribeIntent).setup().get();
    }

    private static String orders() {
        return VendorServer.requests.stream().filter(r -> r.endsWith("/order")).collect(Collectors.joining(","));
    }

    private static boolean toastStarts(String text) throws InterruptedException {
        // Only the start is compared, because the payment toasts append a result code in
        // parentheses.
        return Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(text));
    }

    @Test
    public void domesticOrderGoesToAlipayWhichAnswersUnpaid() throws Exception {
        SubscribeActivity activity = open();
        assertEquals("会员订阅", activity.getSupportActionBar().getTitle());
        assertEquals("29元/月", ((Button) activity.findViewById(R.id.button_sub_1m)).getText().toString());
        // The domestic screen shows prices and hides both the restore button and the tip text.
        assertEquals(View.GONE, activity.findViewById(R.id.button_restore).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textview_sub_tip).getVisibility());

        activity.findViewById(R.id.button_sub_1m).performClick();
        // With no stored id, a subscribe button opens the login screen instead of ordering.
        assertEquals(UserLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        user().edit().putString("id", PHONE).putString("cert", "cert-1").commit();
        // The primary host is down, so the order must reach the backup.
        VendorServer.down.add("user.service.example");
        activity.findViewById(R.id.button_sub_3m).performClick();
        // Paying needs two steps: the payment-method dialog, then a progress dialog while the
        // order runs.
        assertTrue(Host.text(Host.dialog()).contains("支付方式|取消|付款|"));
        Host.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.text(Host.dialog()).contains("正在处理..."));
        assertTrue(toastStarts("支付失败,("));
        // Alipay answers with some result code other than 9000 here.
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("支付失败,(9000)"));
        // The default is true, so this passes only if flush_order is stored as false after an
        // unpaid answer.
        assertFalse(user().getBoolean("flush_order", true));
        assertEquals("user.service.example /order,userbk.service.example /order", orders());
        // The order body names the plan, its amount and the payment platform.
        assertTrue(VendorServer.orders.values().stream().anyMatch(o -> o.contains("subject=3m&total_amount=79.00&platform=alipay")));

        // a server error is shown, no backup is asked
        VendorServer.requests.clear();
        VendorServer.down.clear();
        // A cert that does not match the account makes the server answer with an error, and the
        // screen shows that as the re-login toast.
        user().edit().putString("cert", "stale").commit();
        activity.findViewById(R.id.button_sub_12m).performClick();
        Host.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toastStarts("账号验证失败, 请重新登录"));
        // The log was cleared above, so this string holds only the new order, and it shows no
        // backup attempt.
        assertEquals("user.service.example /order", orders());
    }

    @Test
    public void unconfirmedOrderIsFlushedOnOpen() throws Exception {
        user().edit().putString("id", PHONE).putString("cert", "cert-1").putBoolean("overdue", true)
                .putBoolean("flush_order", true).putLong("expire_time", 1893456000000L).commit();
        SubscribeActivity activity = open();
        // With flush_order set, opening the screen refreshes the account first and then finishes.
        assertTrue(Host.text(Host.dialog()).contains("刷新状态..."));
        assertTrue(Host.waitFor(activity::isFinishing));
        // the expiry did not change, so the account stays overdue
        assertTrue(user().getBoolean("overdue", false));
        assertFalse(user().getBoolean("flush_order", true));

        // A stored expiry of 0 differs from the server's, so the refresh stores the server's value
        // and clears overdue.
        user().edit().putBoolean("flush_order", true).putLong("expire_time", 0L).commit();
        activity = open();
        assertTrue(Host.waitFor(activity::isFinishing));
        assertEquals(1893456000000L, user().getLong("expire_time", 0L));
        assertFalse(user().getBoolean("overdue", true));

        user().edit().putBoolean("flush_order", true).putString("cert", "stale").commit();
        activity = open();
        assertTrue(toastStarts("账号验证失败, 请重新登录"));
        // When the refresh fails the screen stays open, and flush_order stays set for a later try.
        assertFalse(activity.isFinishing());
        assertTrue(user().getBoolean("flush_order", false));
    }

    private GooglePlayPayment googlePlay() throws Exception {
        // Reflection reads the payment helper that MainActivity keeps after the restore item is
        // used.
        Field field = MainActivity.class.getDeclaredField("googlePlay");
        field.setAccessible(true);
        return (GooglePlayPayment) field.get(main);
    }

    private static void setPaying(GooglePlayPayment payment) throws Exception {
        // Forces the private flag that marks a purchase as running, so the next callback is
        // handled rather than dropped.
        Field field = GooglePlayPayment.class.getDeclaredField("paying");
        field.setAccessible(true);
        field.setBoolean(payment, true);
    }

    @Test
    public void googlePlayWithoutThePlayStoreAnswersUnpaid() throws Exception {
        // Seeds a cached product entry, so that prices can be shown without Play answering.
        main.getSharedPreferences("skuMap", 0).edit().putString("s1m", "{\"productId\":\"s1m\",\"type\":\"subs\","
                + "\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}").commit();
        // the menu's restore makes the payment helper as the Play build's screens do
        main.onOptionsItemSelected(new RoboMenuItem(R.id.restore_purchase));
        // The restore item creates the helper, which reports at once that Play is not ready.
        assertTrue(Host.dialogShows("Error|Google Play not ready, retry later|"));
        Host.dialog().dismiss();
        GooglePlayPayment payment = googlePlay();
        SubscribeActivity screen = open();
        screen.updateSkuPrices(payment.getSkuMap());
        // The price comes from the seeded entry; the trial line is added by the screen.
        assertEquals("$1.99 / month\n7 days free", ((Button) screen.findViewById(R.id.button_sub_1m)).getText().toString());
        // product details from Play are kept with their time; a failed answer changes nothing
        SkuDetails details = new SkuDetails("{\"productId\":\"s3m\",\"type\":\"subs\",\"price\":\"$4.99\"}");
        // A response code other than 0 leaves the cache unchanged.
        payment.onSkuDetailsResponse(BillingResult.newBuilder().setResponseCode(6).build(), Collections.singletonList(details));
        assertFalse(main.getSharedPreferences("skuMap", 0).contains("s3m"));
        payment.onSkuDetailsResponse(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(details));
        assertTrue(main.getSharedPreferences("skuMap", 0).getString("s3m", "").contains("$4.99"));
        // The update time is in seconds, with two seconds of slack for the test's run.
        assertTrue(main.getSharedPreferences("skuMap", 0).getLong("skuMapUpdateTime", 0L) >= System.currentTimeMillis() / 1000 - 2);
        payment.startPay("s1m");
        assertTrue(Host.dialogShows("Error|Google Play not ready, retry later|"));
        Host.dialog().dismiss();

        // one completion per operation: a late callback is dropped
        BillingResult canceled = BillingResult.newBuilder().setResponseCode(1).build();
        // paying is still false, so this cancellation is dropped and no dialog appears.
        payment.onPurchasesUpdated(canceled, null);
        Host.settle();
        assertFalse(Host.dialog().isShowing());
        setPaying(payment);
        payment.onPurchasesUpdated(canceled, null);
        assertTrue(Host.dialogShows("User canceled the operation."));
        Host.dialog().dismiss();
        // no purchases: a restore is tried, and the client is not ready
        setPaying(payment);
        // An OK answer with no purchases leads to a restore, which again finds the client not
        // ready.
        payment.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.emptyList());
        assertTrue(Host.dialogShows("Error|Google Play not ready, retry later|"));
        Host.dialog().dismiss();

        // a purchase reaches the purchase server (backup after the primary fails), which refuses it
        VendorServer.down.add("pm.payservice.example");
        setPaying(payment);
        Purchase purchase = new Purchase("{\"productId\":\"s1m\",\"purchaseToken\":\"token-1\",\"purchaseState\":1}", "sig");
        payment.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));
        assertTrue(Host.dialogShows("Purchase not verified: the server can't check this token with Google Play"));
        // The server refused the token, so no cert is stored.
        assertEquals("", user().getString("cert", ""));
        assertTrue(VendorServer.requests.contains("pmbk.payservice.example /purchase"));
    }
}
