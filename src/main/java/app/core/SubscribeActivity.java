/*
 * Runs a subscription screen with four plan buttons and two payment paths, chosen by
 * MainActivity.isMqjsq. In that mode a click checks the stored login, asks for a payment method,
 * then pay() fetches order info from the order servers on a worker thread, hands it to the Alipay
 * PayTask, waits, and calls flushOrder to pull the new expiry time into the "user" preferences.
 * Otherwise the buttons drive a GooglePlayPayment helper whose callbacks fill in prices and report
 * purchase results. Both paths share the progressDialog field: it is shown before work starts and
 * dismissed on the UI thread when the work ends. A "flush_order" preference marks an unconfirmed
 * payment, so onCreate re-runs the flush when it is set.
 */
package app.core;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.android.billingclient.api.SkuDetails;
import com.mqjsq.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeActivity extends AppCompatActivity {
    /**
     * The single modal progress dialog. showProgressDialog sets it, and every dismiss path resets
     * it to null so later code can tell that nothing is showing.
     */
    private Dialog progressDialog = null;
    /**
     * The selected row in the payment-method dialog. It outlives each dialog, so reopening the
     * dialog preselects the last choice.
     */
    private int payIndex = 0;
    /**
     * Created only in the non-isMqjsq branch of onCreate, so it stays null in the other mode and
     * becomes null again after onDestroy.
     */
    private GooglePlayPayment billingHelper = null;

    private Button monthButton;
    private Button quarterButton;
    private Button halfYearButton;
    private Button yearButton;
    private Button restoreButton;

    /**
     * Endpoints are tried in list order. Callers move to the next one only when a request fails
     * with the network-error message, so the second entry works as a fallback.
     */
    private static final List<String> ORDER_URLS = new ArrayList<>(Arrays.asList("https://user.service.example/order", "https://userbk.service.example/order"));

    /**
     * Callable from worker threads because all work is posted to the UI thread. It dismisses the
     * progress dialog if one exists and shows a toast only for non-null, non-empty text, so
     * passing "" just closes the dialog.
     */
    private void dismissDialogAndToast(final String toastText) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    try {
                        // A failing dismiss is only logged, so the field is still cleared below.
                        progressDialog.dismiss();
                    }
                    catch (Exception ex) {
                        CacheLogger.logWarn("SubActivity", "dismiss e="+ex);
                    }
                    progressDialog = null;
                }
                if (toastText != null && !"".equals(toastText)) {
                    Toast.makeText(SubscribeActivity.this, toastText, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    private String parseAlipayResult(String resultString) {
        SharedPreferences sharedPreferences =
                getSharedPreferences("user", MODE_PRIVATE);
        // The flag is set before the payment starts, so if the process dies mid-payment, the next
        // onCreate sees flush_order=true and refreshes the order.
        sharedPreferences.edit().putBoolean("flush_order", true).apply();
        PayTask alipay = new PayTask(this);
        Map<String, String> alipayResultMap = alipay.payV2(resultString, true);
        String resultStatus = "";
        String result = "";
        String memo = "";  // 失败时
        // Only the three known keys are picked out of the result map. Other keys are ignored, and
        // a missing key leaves its value as "".
        for (String key : alipayResultMap.keySet()) {
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = alipayResultMap.get(key);
            }
            else if (TextUtils.equals(key, "result")) {
                result = alipayResultMap.get(key);
            }
            else if (TextUtils.equals(key, "memo")) {
                memo = alipayResultMap.get(key);
            }
        }

        // Map values may be null. They are normalized so the log line and the returned message
        // never contain "null".
        if (resultStatus == null) {
            resultStatus = "";
        }
        if (result == null) {
            result = "";
        }
        if (memo == null) {
            memo = "";
        }
        CacheLogger.logInfo("SubActivity", "resultStatus="+resultStatus+" result="+result+" memo="+memo);
        // Only status "9000" is success. Any other status clears flush_order because there is no
        // completed payment to confirm.
        if (!TextUtils.equals(resultStatus, "9000")) {
            sharedPreferences.edit().putBoolean("flush_order", false).apply();
            return "("+resultStatus+")"+memo;
        }
        else {
            return "";
        }
    }

    /**
     * Sends method "flush" to the order servers. sendOrderRequest then stores any returned expiry
     * time. With flushFromPay false (the startup recovery from onCreate), success closes the
     * activity. With true, it shows the new expiry time and returns home on OK. On failure only a
     * toast appears and flush_order stays true, so the next onCreate retries.
     */
    private void flushOrder(final boolean flushFromPay) {
        new Thread() {
            public void run() {
                CacheLogger.logInfo("SubActivity", "flushOrder");
                String errorStr = "";
                // On success the loop breaks with errorStr "". A network error moves on to the
                // next URL, and any other error stops at once. If every URL fails with a network
                // error, errorStr keeps that message and it is shown.
                for (int i = 0; i != ORDER_URLS.size(); ++i) {
                    String urlStr = ORDER_URLS.get(i);
                    try {
                        sendOrderRequest(urlStr, "flush", null, null);
                        errorStr = "";
                        break;
                    }
                    catch (Exception ex) {
                        CacheLogger.logError("SubActivity", "Exception, "+ex);
                        errorStr = ex.getMessage();
                        if ("网络错误".equals(errorStr)) {
                            continue;
                        }
                        break;
                    }
                }
                // The error case leaves the activity open and does not touch flush_order.
                if (!"".equals(errorStr)) {
                    dismissDialogAndToast(errorStr);
                    return;
                }
                // flush_order=false
                SharedPreferences sharedPreferences =
                        getSharedPreferences("user", MODE_PRIVATE);
                // flush_order is cleared only after a flush request succeeded.
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putBoolean("flush_order", false);
                sharedPreferencesEditor.apply();
                // return
                if (!flushFromPay) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                    CacheLogger.logWarn("SubActivity", "dismiss e=" + e);
                                }
                                progressDialog = null;
                            }
                            finish();
                        }
                    });
                    return;
                }
                // show new expire time
                sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
                // The expiry time is read back after sendOrderRequest stored it. A value of 0
                // means nothing is stored and shows placeholder text instead of a date.
                long expiryTime = sharedPreferences.getLong("expire_time", 0);
                final String alertText =
                        "新的到期时间:" + (expiryTime == 0 ?
                                "(暂无信息)" :
                                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(expiryTime)));
                // > UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            try {
                                progressDialog.dismiss();
                            }
                            catch (Exception ex) {
                                CacheLogger.logWarn("SubActivity", "dismiss e="+ex);
                            }
                            progressDialog = null;
                        }
                        // REDIR_HOME makes the OK button finish this activity.
                        showResultDialog("处理成功", alertText, "REDIR_HOME");
                    }
                });
            }
        }.start();
    }

    /**
     * On a worker thread, requests an order with method "get" for the platform and product, runs
     * the platform payment, then confirms it through flushOrder(true). The progress dialog opened
     * by showPayDialog stays up until one of these steps dismisses it.
     */
    private void pay(final String platform, final String product) {
        new Thread() {
            public void run() {
                CacheLogger.logInfo("SubActivity", "pay");
                String errorStr = "";
                String extraInfo = "";
                for (int i = 0; i != ORDER_URLS.size(); ++i) {
                    String urlStr = ORDER_URLS.get(i);
                    try {
                        // The "get" request also stores any expiry time the server returns, before
                        // payment happens.
                        extraInfo = sendOrderRequest(urlStr, "get", platform, product);
                        if (extraInfo == null || "".equals(extraInfo)) {
                            continue;
                        }
                        errorStr = "";
                        break;
                    }
                    catch (Exception ex) {
                        CacheLogger.logError("SubActivity", "Exception, "+ex);
                        errorStr = ex.getMessage();
                        if ("网络错误".equals(errorStr)) {
                            continue;
                        }
                        break;
                    }
                }
                // Any request error ends the attempt with a toast. No payment is started.
                if (!"".equals(errorStr)) {
                    dismissDialogAndToast(errorStr);
                    return;
                }
                // Covers the case where no URL produced order info.
                if ("".equals(extraInfo)) {
                    dismissDialogAndToast("无订单信息");
                    return;
                }
                // Only "alipay" passes the order string to the SDK. A non-empty return value is
                // the failure text, and parseAlipayResult has already cleared flush_order.
                if ("alipay".equals(platform)) {
                    extraInfo = parseAlipayResult(extraInfo);
                    if (!"".equals(extraInfo)) {
                        dismissDialogAndToast("支付失败,"+extraInfo);
                        return;
                    }
                }
                // sleep
                try {Thread.sleep(5000);} catch (InterruptedException ignored) {}
                // flush
                flushOrder(true);
            }
        }.start();
    }

    /**
     * In isMqjsq mode, a missing id or cert sends the user to the login screen instead of paying.
     * Otherwise it opens the payment-method dialog. In the other mode it shows a text-less
     * progress dialog and starts a Play purchase; onPayComplete later dismisses that dialog.
     */
    private void onSubscribeClick(final String skuName) {
        CacheLogger.logDebug("SubActivity", "press Sub Button, product="+skuName);
        if (MainActivity.isMqjsq) {
            SharedPreferences sharedPreferences =
                    getSharedPreferences("user", MODE_PRIVATE);
            String id = sharedPreferences.getString("id", "");
            String cert = sharedPreferences.getString("cert", "");
            if ("".equals(id) || "".equals(cert)) {
                startActivity(new Intent(this, UserLoginActivity.class));
                return;
            }
            showPayDialog(skuName);
        }
        else {
            // 国外
            showProgressDialog("");
            billingHelper.startPay(skuName);
        }
    }

    private void showPayDialog(final String skuName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("支付方式");
        // The list has a single entry, so the selection listener can only store index 0.
        builder.setSingleChoiceItems(new String[] {"支付宝支付"}, payIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CacheLogger.logInfo("SubActivity", "which="+which);
                payIndex = which;
            }
        }).create();

        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("付款",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String platform;
                // payIndex 0 maps to "alipay" and 1 to "weixin". Any other value is logged and the
                // dialog closes without paying.
                switch (payIndex) {
                    case 0:
                        platform = "alipay";
                        break;
                    case 1:
                        platform = "weixin";
                        break;
                    default:
                        CacheLogger.logWarn("SubActivity", "unknown mPayIndex="+payIndex);
                        return;
                }
                // The progress dialog is shown before the thread starts. pay and flushOrder
                // dismiss it on every outcome.
                showProgressDialog("正在处理...");
                pay(platform, skuName);
            }
        });
        builder.show();
    }

    /**
     * Posts a JSON body with phone (the stored id), cert, version "2", method, and optional
     * platform and product, with a 20 s timeout. It returns order_info, which may be "" for
     * "flush". Each failure throws an Exception whose message callers show to the user as a toast.
     * As a side effect it stores the returned expiry_time.
     */
    private String sendOrderRequest(String urlStr, String method, String platform, String product) throws Exception {
        CacheLogger.logInfo("SubActivity", "sendOrderRequset, method="+method+" platform="+platform+" product="+product+" url="+urlStr);

        SharedPreferences sharedPreferences =
                getSharedPreferences("user", MODE_PRIVATE);
        String id = sharedPreferences.getString("id", "");
        String cert = sharedPreferences.getString("cert", "");
        // The old expiry is captured before the request so that a changed value can clear the
        // "overdue" flag below.
        long oldExpiryTime = sharedPreferences.getLong("expire_time", 0);

        String jsonStrToPost;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phone", id);
            jsonObject.put("cert", cert);
            jsonObject.put("version", "2");
            jsonObject.put("method", method);
            // platform and product are left out when null, as in flush calls.
            if (platform != null) {
                jsonObject.put("platform", platform);
            }
            if (product != null) {
                jsonObject.put("product", product);
            }
            jsonStrToPost = jsonObject.toString();
        }
        catch (JSONException ex) {
            CacheLogger.logError("SubActivity", "JSONException, "+ex);
            throw new Exception("请求参数错误");
        }

        String resJSONStr = HttpUtil.httpPost(urlStr, jsonStrToPost.getBytes(), 20 * 1000, false);
        // A null response means the network failed. Its message is the one callers match to try
        // the next URL.
        if (resJSONStr == null) {
            // Network Error
            throw new Exception("网络错误");
        }

        try {
            JSONObject json = new JSONObject(resJSONStr);
            // A server reply with "update":"true" shows an update dialog whose OK starts
            // MainActivity.startUpdate, then aborts the request.
            if ("true".equals(json.optString("update", ""))) {
                showResultDialog("请升级至最新版APP", "", "REDIR_UPDATE_APP");
                throw new Exception("请升级至最新版APP");
            }
            String error = json.optString("error", "");
            if (!error.equals("")) {
                throw new Exception(error);
            }
            String extraInfo = json.optString("order_info", "");
            // order_info is required only for "get". A flush may return none.
            if ("".equals(extraInfo) && "get".equals(method)) {
                throw new Exception("创建订单失败");
            }
            String expiryTimeStr = json.optString("expiry_time", null);
            // A missing expiry_time is fatal for "get". For "flush" it is only logged, and the
            // stored expiry is left unchanged.
            if (expiryTimeStr == null || "".equals(expiryTimeStr)) {
                if ("get".equals(method)) {
                    throw new Exception("刷新失败");
                }
                else {
                    CacheLogger.logWarn("SubActivity", "not expiryTimeStr");
                }
            }
            else {
                long expiryTime;
                try {
                    // Parsed as a base-10 millisecond count, since it is stored as expire_time and
                    // later passed to new Date. A non-numeric value becomes a data-error
                    // exception.
                    expiryTime = Long.parseLong(expiryTimeStr, 10);
                }
                catch (Exception ex) {
                    throw new Exception("刷新数据错误");
                }
                SharedPreferences.Editor sharedPreferencesEditor =
                        getSharedPreferences("user", MODE_PRIVATE).edit();
                // A changed expiry clears "overdue". If the server returns the same value, the
                // flag is left as it was.
                if (oldExpiryTime != expiryTime) {
                    // 与旧到期时间不一样,说明时间已经被更新
                    sharedPreferencesEditor.putBoolean("overdue", false);
                }
                sharedPreferencesEditor.putLong("expire_time", expiryTime);
                sharedPreferencesEditor.apply();
                CacheLogger.logInfo("SubActivity", "new expiryTime="+expiryTime);
            }

            return extraInfo;
        }
        catch (JSONException ignore) {}
        CacheLogger.logWarn("SubActivity", "not json, resJSONStr="+resJSONStr);
        throw new Exception("返回解析失败");
    }

    /**
     * Keeps at most one progress dialog: any existing one is dismissed before a new non-cancelable
     * one replaces it. The optional text is set after show(), once the layout is in the dialog,
     * and a missing text view is only logged.
     */
    private void showProgressDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.alert_progress_dialog);
        builder.setCancelable(false);
        if (progressDialog != null) {
            CacheLogger.logWarn("SubActivity", "mAlertProgressDialog != null");
            try {
                progressDialog.dismiss();
            }
            catch (Exception ex) {
                CacheLogger.logWarn("SubActivity", "dismiss e="+ex);
            }
        }
        progressDialog = builder.create();
        progressDialog.show();
        if (text != null && !"".equals(text)) {
            TextView textView = progressDialog.findViewById(R.id.alert_progress_text);
            if (textView != null) {
                textView.setText(text);
            }
            else {
                CacheLogger.logWarn("SubActivity", "textView == null");
            }
        }
    }

    /**
     * The OK button acts on redirect. null or "" does nothing, "REDIR_UPDATE_APP" starts the app
     * update, "REDIR_HOME" finishes the activity, and any other value is logged.
     */
    private void showResultDialog(String title, String error, final String redirect) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(error);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (redirect == null) {
                    return;
                }
                else if (redirect.equals("REDIR_UPDATE_APP")) {
                    MainActivity.startUpdate(SubscribeActivity.this);
                }
                else if (redirect.equals("REDIR_HOME")) {
                    finish();
                }
                else if (redirect.equals("")) {
                    CacheLogger.logDebug("SubActivity", "no redirection");
                }
                else {
                    CacheLogger.logWarn("SubActivity", "unknown redirection="+redirect);
                }
            }
        });
        builder.show();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscribe);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        else {
            CacheLogger.logWarn("SubActivity", "ActionBar == null");
        }

        monthButton = findViewById(R.id.button_sub_1m);
        quarterButton = findViewById(R.id.button_sub_3m);
        halfYearButton = findViewById(R.id.button_sub_6m);
        yearButton = findViewById(R.id.button_sub_12m);
        restoreButton = findViewById(R.id.button_restore);

        if (MainActivity.isMqjsq) {
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle("会员订阅");
            }
            // 国内
            monthButton.setText("29元/月");
            quarterButton.setText("79元/季\n26.3/月, 9.0折");
            halfYearButton.setText("149元/半年\n24.8/月, 8.5折");
            yearButton.setText("239元/年\n19.9/月, 6.8折");

            monthButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    onSubscribeClick("1m");
                }
            });
            quarterButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubscribeClick("3m");
                }
            });
            halfYearButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubscribeClick("6m");
                }
            });
            yearButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    onSubscribeClick("12m");
                }
            });
            restoreButton.setVisibility(View.GONE);

            findViewById(R.id.textview_sub_tip).setVisibility(View.GONE);

            // flush_order still true means an earlier payment was never confirmed, so the flush
            // runs now and finishes the screen on success.
            boolean flushOrder =
                    getSharedPreferences("user", MODE_PRIVATE).getBoolean("flush_order", false);
            if (flushOrder) {
                showProgressDialog("刷新状态...");
                flushOrder(false);
            }
        }
        else {
            // 国外
            monthButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    onSubscribeClick("s1m");
                }
            });
            quarterButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubscribeClick("s3m");
                }
            });
            halfYearButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubscribeClick("s6m");
                }
            });
            yearButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    onSubscribeClick("s12m");
                }
            });
            restoreButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgressDialog(getString(R.string.Processing_));
                    billingHelper.restorePurchase();
                }
            });
            // init billing helper
            billingHelper = new GooglePlayPayment(this) {
                @Override
                void onSkuMapReady(Map skuMap) {
                    updateSkuPrices(skuMap);
                }

                @Override
                void onPayComplete(
                        String sku, boolean success, String message, String redirect) {
                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            CacheLogger.logWarn("SubActivity", "dismiss e=" + ex);
                        }
                        progressDialog = null;
                    }
                    else {
                        CacheLogger.logWarn("SubActivity", "mAlertProgressDialog == null");
                    }
                    // On success the caller's message and redirect are replaced, so OK always
                    // returns home.
                    String title;
                    // On success the caller's message is dropped and the redirect is forced, so OK
                    // always returns home. On failure the message and redirect are passed through
                    // as given.
                    if (success) {
                        title = getString(R.string.Success);
                        message = "";
                        redirect = "REDIR_HOME";
                    }
                    else {
                        title = getString(R.string.Error);
                    }
                    showResultDialog(title, message, redirect);
                }
            };
            // Fills prices from whatever map the helper returns now. onSkuMapReady updates them
            // again whenever it is called.
            updateSkuPrices(billingHelper.getSkuMap());
        }
    }

    /**
     * Values are cast to SkuDetails, and the button is matched by the sku id inside each value,
     * not by the map key. Each known sku gets its price, billing period, free-trial line and, for
     * the longer plans, a discount line. Unknown ids are only logged.
     */
    public void updateSkuPrices(Map map) {
        Set<String> skuSet = map.keySet();
        Iterator<String> iter = skuSet.iterator();
        while (iter.hasNext()) {
            String sku = iter.next();
            SkuDetails skuDetails = (SkuDetails) map.get(sku);
            sku = skuDetails.getSku();
            String priceStr = skuDetails.getPrice();
            CacheLogger.logInfo("SubActivity", "sku=" + sku + " priceStr=" + priceStr +
                    " code=" + skuDetails.getPriceCurrencyCode() + " type=" + skuDetails.getType());
            if ("s1m".equals(sku)) {
                monthButton.setText(priceStr+" "+getString(R.string.per_month)+"\n"+getString(R.string.seven_day_free));
            }
            else if ("s3m".equals(sku)) {
                quarterButton.setText(priceStr+" "+getString(R.string.per_3_months)+"\n"+getString(R.string.seven_day_free)+"\n"+getString(R.string.discount_3_months));
            }
            else if ("s6m".equals(sku)) {
                halfYearButton.setText(priceStr+" "+getString(R.string.per_6_months)+"\n"+getString(R.string.seven_day_free)+"\n"+getString(R.string.discount_6_months));
            }
            else if ("s12m".equals(sku)) {
                yearButton.setText(priceStr+" "+getString(R.string.per_year)+"\n"+getString(R.string.seven_day_free)+"\n"+getString(R.string.discount_year));
            }
            else {
                CacheLogger.logWarn("SubActivity", "unknown sku="+sku);
            }
        }
    }

    @Override
    public void onDestroy() {
        CacheLogger.logInfo("SubActivity", "onDestroy");
        if (billingHelper != null) {
            billingHelper.endConnection();
            billingHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar home arrow finishes the screen. super is still called for every item.
        if (id == android.R.id.home) {
            finish();
        }
        else {
            CacheLogger.logWarn("SubActivity", "unkonwn onOptionsItemSelected");
        }
        return super.onOptionsItemSelected(item);
    }
}
