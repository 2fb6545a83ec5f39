/*
 * Launches MainActivity and checks its idle state: the main button shows the play drawable, the
 * progress bar and tip button are invisible, and an action bar is present. It then fills a
 * RoboMenu through onCreateOptionsMenu and checks the ids of the first six items in order,
 * followed by an item titled Subscribe.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import com.mqjsq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void launcherIntentOpensTheMainScreen() throws Exception {
        MainActivity activity = Host.<MainActivity>launch().get();
        ImageButton button = activity.findViewById(R.id.main_button);
        // getCreatedFromResId gives the drawable resource the button's image was loaded from.
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_button_progressbar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tip_button).getVisibility());
        assertNotNull(activity.getSupportActionBar());

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        int[] ids = {R.id.switch_settings, R.id.user_info, R.id.check_update, R.id.q_and_a, R.id.contact, R.id.menu_about};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], menu.getItem(i).getItemId());
        }
        // The Subscribe item is expected at index ids.length, that is 6, right after the listed
        // items.
        assertEquals("Subscribe", menu.getItem(ids.length).getTitle().toString());
    }
}
