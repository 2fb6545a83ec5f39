/*
 * Logs a user in by phone number and SMS verification code. Each button starts a background thread
 * that POSTs JSON to the first server in a list, moves to the next only on a network error, and
 * reports back on the UI thread. A successful login stores the returned credential and expiry in
 * the "user" preferences and opens SubscribeActivity. The code button is locked by a countdown
 * that a main-looper Handler drives, and the time of the last code request is saved so a reopened
 * screen resumes the remaining wait. A server update flag instead offers to start the app update.
 */
package app.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.mqjsq.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends AppCompatActivity {

    /**
     * Shown and replaced on the UI thread; request threads clear it only through showResultToast,
     * which posts to the UI thread.
     */
    private Dialog progressDialog;
    private Button requireCodeButton;
    private Button loginButton;
    /**
     * Bound to the main looper, so countdown ticks scheduled from request threads still run on the
     * UI thread and can change the button.
     */
    private Handler handler;
    /**
     * List order is priority: the second server is tried only after the first gives a network
     * error.
     */
    private static final List<String> verifyCodeUrls = new ArrayList<String>(Arrays.asList(
            "https://user.vendor-app.example/verify_code",
            "https://userbk.vendor-app.example/verify_code"));
    private static final List<String> loginUrls = new ArrayList<String>(Arrays.asList(
            "https://user.vendor-app.example/vc_login",
            "https://userbk.vendor-app.example/vc_login"));

    // init
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // create view
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userlogin);

        // handler
        handler = new Handler(Looper.getMainLooper());

        // set action bar
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        } else {
            CacheLogger.warn("UserLoginActivity", "ActionBar == null");
        }

        // button
        requireCodeButton = findViewById(R.id.require_verify_code_button);
        requireCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onRequireCodeClick();
            }
        });

        loginButton = findViewById(R.id.user_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onLoginClick();
            }
        });

        // countdown
        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
        // Resumes the lock if the last code request, saved in seconds by onRequireCodeClick, was
        // under a minute ago; for example 20 seconds ago gives timeDiff 20, the button shows 40
        // and startCountdown(39) counts on down. A difference of 0 or 1 second, or no saved time
        // (lastTime 0), leaves the button enabled.
        long nowTime = System.currentTimeMillis() / 1000;
        long lastTime = pref.getLong("require_verify_code", 0);
        long timeDiff = nowTime - lastTime;
        CacheLogger.debug("UserLoginActivity", "timeDiff=" + timeDiff);
        if (1 < timeDiff && timeDiff < 60) {
            int countdown = (int)timeDiff;
            requireCodeButton.setEnabled(false);
            requireCodeButton.setText("" + (60 - countdown));
            requireCodeButton.setBackgroundResource(R.drawable.small_button_background_disable);
            startCountdown(59 - countdown);
        }
    }

    // Pending countdown ticks go with the screen; onCreate restores the wait from the saved time.
    @Override
    protected void onDestroy() {
        // Passing null matches every callback and message queued on this handler.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // back
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
        } else {
            CacheLogger.warn("UserLoginActivity", "unkonwn onOptionsItemSelected");
        }
        return super.onOptionsItemSelected(item);
    }

    private void showProgressDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.alert_progress_dialog);
        // Not cancelable; it closes only through showResultToast once the request thread finishes.
        builder.setCancelable(false);

        if (null != progressDialog) {
            CacheLogger.warn("UserLoginActivity", "mAlertProgressDialog != null");
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                CacheLogger.warn("UserLoginActivity", "dismiss e=" + ex);
            }
        }

        progressDialog = builder.create();
        progressDialog.show();

        if (null != message && !"".equals(message)) {
            TextView textView = progressDialog.findViewById(R.id.alert_progress_text);
            if (null != textView) {
                textView.setText(message);
            } else {
                CacheLogger.warn("UserLoginActivity", "textView == null");
            }
        }
    }

    /**
     * Callable from request threads: the work is posted to the UI thread, where the dialog is
     * dismissed and cleared and any non-empty message is toasted.
     */
    private void showResultToast(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != progressDialog) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        CacheLogger.warn("UserLoginActivity", "dismiss err=" + ex);
                    }
                    progressDialog = null;
                }

                if (null != msg && !"".equals(msg)) {
                    Toast.makeText(UserLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // called from request threads, the dialog is built on the UI thread
    private void showUpgradeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UserLoginActivity.this);
                builder.setTitle("下载安装新版本APP");
                builder.setPositiveButton("前往下载", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Starting the update itself is handed to MainActivity.startUpdate.
                        MainActivity.startUpdate(UserLoginActivity.this);
                    }
                });
                builder.setNegativeButton("取消", null).create();
                builder.show();
            }
        });
    }

    private void onLoginClick() {
        AppCompatEditText phoneEditText = findViewById(R.id.phone_edit_text);
        AppCompatEditText codeEditText = findViewById(R.id.verify_code_edit_text);
        String phone = phoneEditText.getText().toString();
        String code = codeEditText.getText().toString();
        CacheLogger.debug("UserLoginActivity", "phone=" + phone);

        // Eleven digits: a 1, then a digit from 3 to 9, then nine more, so a number whose second
        // digit is 2 is rejected before any request.
        Pattern phonePattern = Pattern.compile("^(1[3-9])\\d{9}$");
        if (!phonePattern.matcher(phone).matches()) {
            CacheLogger.debug("UserLoginActivity", "phone=" + phone + " not phone");
            Toast.makeText(this, "无效的手机号码格式", Toast.LENGTH_SHORT).show();
            return;
        }

        Pattern codePattern = Pattern.compile("^\\d{6}$");
        if (!codePattern.matcher(code).matches()) {
            CacheLogger.debug("UserLoginActivity", "code=" + code + " not code");
            Toast.makeText(this, "无效的验证码格式", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled for the whole request; re-enabled only on failure, since success leaves the
        // screen.
        loginButton.setEnabled(false);
        showProgressDialog("正在登录...");

        Thread loginThread = new Thread() {
            public void run() {
                String msg = "未知错误";
                // The loop stops at the first answer other than a network error; a null or empty
                // answer becomes the unknown-error message and also stops it, and if every server
                // fails at network level msg stays the network error.
                for (String url: loginUrls) {
                    msg = loginRequest(url, phone, code);
                    if (null == msg || "".equals(msg)) {
                        CacheLogger.warn("UserLoginActivity", "no ret");
                        msg = "未知错误";
                    }
                    if (!"网络错误".equals(msg)) {
                        break;
                    }
                }

                // The result strings double as status: only the exact success message from
                // loginRequest leads on to SubscribeActivity.
                if ("登录成功".equals(msg)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(UserLoginActivity.this, SubscribeActivity.class);
                            UserLoginActivity.this.startActivity(intent);
                            UserLoginActivity.this.finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loginButton.setEnabled(true);
                        }
                    });
                }

                // Runs for either outcome, so the dialog closes and msg, success included, is
                // toasted.
                showResultToast(msg);
            }
        };
        loginThread.start();
    }

    /**
     * Runs on the login thread and returns the message shown to the user; only a null answer from
     * postRequest maps to the network error that sends the caller on to the next server.
     */
    private String loginRequest(String apiUrl, String phone, String code) {
        CacheLogger.debug("UserLoginActivity", "phone=" + phone);

        String reqJSONStr;
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("phone", phone);
            reqJSON.put("code", code);
            reqJSON.put("version", "2");
            reqJSONStr = reqJSON.toString();
        } catch (JSONException e) {
            CacheLogger.error("UserLoginActivity", "JSONException, " + e);
            return "请求参数错误";
        }

        String resJSONStr = postRequest(apiUrl, reqJSONStr);
        if (null == resJSONStr) {
            return "网络错误";
        } else {
            try {
                JSONObject resultJSON = new JSONObject(resJSONStr);
                // optString gives the value's string form, so an update value of true, as a
                // boolean or a string, ends the login and offers the upgrade.
                String updateStr = resultJSON.optString("update", "");
                if ("true".equals(updateStr)) {
                    showUpgradeDialog();
                    return "请升级至最新版APP";
                }
                String errorStr = resultJSON.optString("error", "");
                // A non-empty server error is shown as it stands.
                if (!errorStr.equals("")) {
                    return errorStr;
                }

                // Without a cert the login fails even when no error was sent.
                String cert = resultJSON.optString("cert", "");
                if (cert.equals("")) {
                    return "登录错误";
                }

                long expireTime;
                // A missing expiry_time defaults to "0" and unparsable text also becomes 0, so
                // expire_time is stored as 0 in both cases.
                String expiryTimeStr = resultJSON.optString("expiry_time", "0");
                try {
                    expireTime = Long.parseLong(expiryTimeStr, 10);
                } catch (Exception e) {
                    expireTime = 0;
                    CacheLogger.warn("UserLoginActivity", "not expiryTime, expiry_time=" + expiryTimeStr);
                }

                // Written from the request thread; apply() updates the in-memory preferences at
                // once and writes to disk asynchronously.
                SharedPreferences prefs = getSharedPreferences("user", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("id", phone);
                editor.putString("cert", cert);
                editor.putBoolean("overdue", false);
                editor.putBoolean("flush_order", true);
                editor.putLong("expire_time", expireTime);
                editor.apply();

                return "登录成功";
            } catch (JSONException e) {
                CacheLogger.warn("UserLoginActivity", "not json, resJSONStr=" + resJSONStr);
                return "返回解析失败";
            }
        }
    }

    /**
     * Each tick schedules the next with countdown−1 after 1100 ms, and the tick that sees 0 or
     * less restores the enabled button instead of showing a number. So startCountdown(59) shows 59
     * down to 1 and re-enables on the sixtieth tick, about 66 seconds later, while
     * startCountdown(0) re-enables after a single delay.
     */
    private void startCountdown(final int countdown) {
        Message countdownMessage = Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                if (countdown <= 0) {
                    CacheLogger.verbose("UserLoginActivity", "stop countdown");
                    requireCodeButton.setEnabled(true);
                    requireCodeButton.setText("获取验证码");
                    requireCodeButton.setBackgroundResource(R.drawable.small_button_background);
                    return;
                }

                requireCodeButton.setText("" + countdown);
                startCountdown(countdown - 1);
            }
        });
        handler.sendMessageDelayed(countdownMessage, 1100);
    }

    private void onRequireCodeClick() {
        AppCompatEditText phoneEditText = findViewById(R.id.phone_edit_text);
        String phone = phoneEditText.getText().toString();
        CacheLogger.debug("UserLoginActivity", "phone=" + phone);

        Pattern pattern = Pattern.compile("^(1[3-9])\\d{9}$");
        if (!pattern.matcher(phone).matches()) {
            CacheLogger.debug("UserLoginActivity", "phone=" + phone + " not phone");
            Toast.makeText(this, "无效的手机号码格式", Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        long nowTime = System.currentTimeMillis() / 1000;
        // The time is saved in seconds before the request is sent, so a reopened screen can resume
        // the lock even while the request is still running.
        editor.putLong("require_verify_code", nowTime);
        editor.apply();

        // The button shows 60 at once; the request thread later starts the ticks from 59.
        requireCodeButton.setEnabled(false);
        requireCodeButton.setText("60");
        requireCodeButton.setBackgroundResource(R.drawable.small_button_background_disable);

        showProgressDialog("正在发送...");

        Thread requireCodeThread = new Thread() {
            public void run() {
                String msg = "未知错误";
                for (String url: verifyCodeUrls) {
                    msg = sendCodeRequest(url, phone);
                    if (null == msg || "".equals(msg)) {
                        CacheLogger.warn("UserLoginActivity", "no ret");
                        msg = "未知错误";
                    }
                    if (!"网络错误".equals(msg)) {
                        break;
                    }
                }

                showResultToast(msg);
                // After a network error the button re-enables after one tick; any other outcome,
                // server errors included, keeps the full lock.
                if ("网络错误".equals(msg)) {
                    startCountdown(0);
                } else {
                    startCountdown(60 - 1);
                }
            }
        };
        requireCodeThread.start();
    }

    private String sendCodeRequest(String apiUrl, String phone) {
        // Millisecond time as a decimal string; the same string goes into the time field and into
        // the signed text.
        String timestamp = "" + System.currentTimeMillis();
        // sign: first 6 hex chars of md5("phone_timestamp")
        String sign = md5Hex((phone + "_" + timestamp).getBytes());
        // The hashed text always contains "_", so md5Hex never gets empty input here.
        sign = sign.substring(0, 6);
        CacheLogger.debug("UserLoginActivity", "phone=" + phone + " sign=" + sign);

        String reqJSONStr;
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("phone", phone);
            reqJSON.put("time", timestamp);
            reqJSON.put("sign", sign);
            reqJSON.put("version", "2");
            reqJSONStr = reqJSON.toString();
        } catch (JSONException e) {
            CacheLogger.error("UserLoginActivity", "JSONException, " + e);
            return "请求参数错误";
        }

        String resJSONStr = postRequest(apiUrl, reqJSONStr);
        if (null == resJSONStr) {
            return "网络错误";
        } else {
            try {
                JSONObject resultJSON = new JSONObject(resJSONStr);
                String updateStr = resultJSON.optString("update", "");
                if ("true".equals(updateStr)) {
                    showUpgradeDialog();
                    return "请升级至最新版APP";
                }
                // A missing error key defaults to a generic error, so only an explicitly empty
                // error string counts as sent.
                String errorStr = resultJSON.optString("error", "出现错误");
                if (errorStr.equals("")) {
                    return "发送成功";
                } else {
                    return errorStr;
                }
            } catch (JSONException e) {
                CacheLogger.warn("UserLoginActivity", "not json, resJSONStr=" + resJSONStr);
                return "返回解析失败";
            }
        }
    }

    /**
     * Returns the body only for HTTP 200; any other status or any exception gives null, which
     * callers read as a network error. The connection is disconnected in finally on every path.
     */
    private String postRequest(String url, String reqJSONStr) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) (new URL(url)).openConnection();
            conn.setRequestMethod("POST");
            // Connect and read each allow 20 s, so one unresponsive server can hold the thread for
            // about 40 seconds before the next is tried.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);

            OutputStream outputStream = conn.getOutputStream();
            // getBytes() encodes with the platform default charset.
            outputStream.write(reqJSONStr.getBytes());
            outputStream.flush();
            outputStream.close();

            int resCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == resCode) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets a CRLF appended, the last one included.
                    builder.append(line).append("\r\n");
                }
                reader.close();
                return builder.toString();
            } else {
                CacheLogger.warn("UserLoginActivity", "code != 200 code=" + resCode);
                return null;
            }

        } catch (MalformedURLException err) {
            CacheLogger.error("UserLoginActivity", "MalformedURLException, " + err);
        } catch (IOException err) {
            CacheLogger.error("UserLoginActivity", "IOException, " + err);
        } catch (Exception err) {
            CacheLogger.error("UserLoginActivity", "Exception, " + err);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Lowercase hex of the MD5 digest, 32 characters for its 16 bytes; null or empty input, or no
     * MD5 provider, gives "".
     */
    private String md5Hex(byte[] bytes) {
        if (null == bytes || bytes.length <= 0) {
            CacheLogger.warn("UserLoginActivity", "no bytes");
            return "";
        }

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = messageDigest.digest(bytes);

            StringBuilder messageMd5 = new StringBuilder();
            for (byte md5Byte : md5Bytes) {
                // Masking with 0xFF turns a negative byte into 0–255, so -1 gives "ff"; one-digit
                // results are zero-padded, so 10 gives "0a", and each byte yields two characters.
                String hex = Integer.toHexString(md5Byte & 0xFF);
                messageMd5.append((hex.length() == 1) ? "0" + hex : hex);
            }

            return messageMd5.toString();
        } catch (NoSuchAlgorithmException e) {
            CacheLogger.error("UserLoginActivity", "getMd5 fail, err=" + e);
        }

        return "";
    }
}
