package support;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Base of every screen: a plain Activity whose platform action bar is handed out as an
 * AppActionBar, or null when the theme gives the window none.
 */
public class BaseActivity extends Activity {
    public AppActionBar getSupportActionBar() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new AppActionBar(actionBar);
    }
}
