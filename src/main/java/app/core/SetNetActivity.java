/*
 * Shows the network settings screen, choosing its layout from MainActivity.isMqjsq. When the
 * launching Intent carries mode "B", it swaps the save button's image. The Up button in the action
 * bar finishes the activity.
 */
package app.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mqjsq.R;

public class SetNetActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getSupportActionBar();
        // A missing action bar is only logged, and the screen is still built without the Up
        // button.
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true); // show the Up button
            actionbar.setDisplayShowTitleEnabled(false); // suppress default title
        } else {
            CacheLogger.logWarn("SetNetActivity", "ActionBar == null");
        }

        if(MainActivity.isMqjsq) {
            setContentView(R.layout.activity_setnet_mqjsq);
        } else {
            setContentView(R.layout.activity_setnet_fixnat);
            L();
        }

        // 更新按钮背景
        Intent i = getIntent();
        // This runs after setContentView, so findViewById searches the layout chosen above. Any
        // other mode, including a missing extra, keeps the layout's own image.
        String mode = i.getStringExtra("mode");
        if("B".equals(mode)) {
            ImageView iv = findViewById(R.id.set_net_ns_save_imageview);
            iv.setImageResource(R.drawable.set_net_ns_save_mb);
        }
    }

    void L() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // close this activity and return to preview activity (if there is any)
                finish();
                break;
            default:
                CacheLogger.logWarn("SetNetActivity", "unkonwn onOptionsItemSelected");
                break;
        }
        // The super call still runs after finish, and its result is returned to the framework.
        return super.onOptionsItemSelected(item);
    }
}
