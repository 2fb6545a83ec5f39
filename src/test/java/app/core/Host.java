/*
 * Plays the device's part for the tests: launch starts the activity that the manifest's launcher
 * intent names, and run alternates between idling the main looper, delivering each started service
 * intent to the single MainService, and checking a condition. The service is built from the first
 * intent and reused, and the intents it gets pile up in started, which tests read. Both are
 * static, so launch clears them and resets VendorServer before each test.
 */
package app.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.VendorServer;

/**
 * What Android does for the app on a device, done here for the tests and the start: it starts
 * the launcher's activity, runs the main looper, and hands each started service intent to the
 * one MainService, which Robolectric does not create by itself.
 */
class Host {
    static MainService service;
    /** the intents handed to the service, in order */
    static final List<Intent> started = new ArrayList<>();

    static <T extends Activity> ActivityController<T> launch() throws Exception {
        VendorServer.start("Conscrypt");
        VendorServer.reset();
        service = null;
        started.clear();
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, so tests start whatever activity it names.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /** Runs posted work and the service until the condition holds; false after about ten seconds. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds with a 25 ms sleep each, about ten seconds plus the work itself.
        return run(400, condition);
    }

    /** Runs posted work and the service for about half a second. */
    static void settle() throws InterruptedException {
        run(20, () -> false);
    }

    private static boolean run(int rounds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // Runs the main-looper work due now; delayed posts wait until a test advances the
            // clock.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Robolectric only records started services, so each one is taken off the queue here
            // and passed to onStartCommand, always with startId 1.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(MainService.class, intent).create().get();
                }
                started.add(intent);
                service.onStartCommand(intent, 0, 1);
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            // The sleep gives background threads time to post their results before the next round.
            Thread.sleep(25);
        }
        return false;
    }

    static Manager manager() throws Exception {
        Field field = MainService.class.getDeclaredField("manager");
        field.setAccessible(true);
        // Reads the service's private manager field, so the service must have been created first.
        return (Manager) field.get(service);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** the texts a dialog shows: title, message and buttons, joined by "|" */
    static String text(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // Only the view's own visibility is checked. Buttons are TextViews, so their labels join
        // in: a dialog titled A with message B and button OK gives "A|B|OK|".
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    static boolean dialogShows(String text) throws InterruptedException {
        // A substring match, so tests pass a prefix such as a title followed by "|".
        return waitFor(() -> dialog() != null && dialog().isShowing() && text(dialog()).contains(text));
    }

    static boolean toastIs(String text) throws InterruptedException {
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void click(int which) {
        dialog().getButton(which).performClick();
        // Idling runs what the button's handler posted before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
