/*
 * Launches the app as the tests do, lets it settle, then prints the activity's class, every shown
 * text and image, and the titles of its options menu. The view tree is walked depth first from the
 * decor view.
 */
package app.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * The start: Robolectric, the app's host here, creates the activity that the manifest's launcher
 * intent names, with the vendor-server stand-in running, and this prints what the screen shows.
 * Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Activity activity = Host.launch().get();
        Host.settle();
        System.out.println("== " + activity.getClass().getName() + " shows:");
        print(activity, activity.getWindow().getDecorView());
        Menu menu = new RoboMenu(activity);
        // The activity fills a RoboMenu, a menu Robolectric keeps in memory, so its titles can be
        // listed.
        activity.onCreateOptionsMenu(menu);
        System.out.println("== options menu:");
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  " + menu.getItem(i).getTitle());
        }
    }

    private static void print(Activity activity, View view) {
        // isShown also needs every ancestor visible, so a hidden group is skipped along with all
        // its children.
        if (!view.isShown()) {
            return;
        }
        String name = view.getClass().getSimpleName();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + name + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable drawable = ((ImageView) view).getDrawable();
            int id = shadowOf(drawable).getCreatedFromResId();
            // A drawable made from a resource prints by its entry name; one made in code has id 0
            // and prints its own toString.
            System.out.println("  " + name + " image " + (id > 0 ? activity.getResources().getResourceEntryName(id) : drawable));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(activity, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
