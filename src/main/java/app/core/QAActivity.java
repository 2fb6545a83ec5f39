/*
 * Shows a static Q&A screen whose layout depends on MainActivity.isMqjsq, with an action-bar Up
 * button that finishes the activity.
 */
package app.core;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mqjsq.R;

public class QAActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getSupportActionBar();
        // The action bar can be absent under some themes. Its absence is only logged, and the
        // layout is still set.
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true); // show the Up button
            actionbar.setDisplayShowTitleEnabled(false); // suppress default title
        } else {
            CacheLogger.logWarn("QAActivity", "ActionBar == null");
        }

        if(MainActivity.isMqjsq) {
            setContentView(R.layout.activity_qa_mqjsq);
        } else {
            setContentView(R.layout.activity_qa_fixnat);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // close this activity and return to preview activity (if there is any)
                finish();
                break;
            default:
                CacheLogger.logWarn("QAActivity", "unkonwn onOptionsItemSelected");
                break;
        }
        // The super call still runs after finish, and its result is returned to the framework.
        return super.onOptionsItemSelected(item);
    }
}
