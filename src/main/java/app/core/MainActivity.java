/*
 * Drives the main screen of a VPN-based proxy app, where one button moves a string state between
 * stop, process and start. Starting passes through VPN permission, then a stored-account or
 * free-trial check, then parallel info requests whose first useful reply becomes the CMD_START
 * intent sent to MainService. The service answers with broadcasts, which are caught only between
 * onResume and onPause. onBroadcast and handleJsonMessage turn them into state changes, stored
 * settings and alerts. Background threads for update checks, DNS probing, info requests and log
 * upload reach the UI only through runOnUiThread, and isMqjsq selects build-specific text and
 * features.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mqjsq.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
    private static final String TAG = "MainActivity";

    // true: 国内版(中文文案和国内服务器), false: Google Play版
    public static final boolean isMqjsq = true;

    /**
     * Holds one of STATE_STOP, STATE_PROCESS or STATE_START. It is changed only through setState
     * and updateState, which also keep the main button icon and spinner in step.
     * onMainButtonPressed reads it to choose between starting, stopping and ignoring a press.
     */
    private String state = "STATE_STOP";
    private ImageButton mainButton;
    private ProgressBar mainProgress;
    private Button tipButton;

    /**
     * The single spinner dialog. showProgressDialog replaces it, and dismissAndToast or
     * onPayComplete dismiss it and set it to null, so a non-null value means a spinner may still
     * be on screen.
     */
    private Dialog progressDialog;

    /**
     * Created in onResume, then unregistered and cleared in onPause, so broadcasts from the
     * service are handled only while the screen is in the foreground.
     */
    private BroadcastReceiver stateReceiver;

    /**
     * Time of the previous back press in whole seconds. It starts at 0, so the first press only
     * shows the exit toast.
     */
    private long lastBackTime;

    /**
     * True while fetchServerInfo requests are in flight. updateState treats it like STATE_PROCESS
     * when deciding whether to show the spinner.
     */
    private boolean gettingInfo = false;

    /**
     * Both flags come from _tip messages and affect the tip button only while started.
     * updateTipButton resets them to true whenever the state is not STATE_START, so old warnings
     * do not carry into the next session.
     */
    private boolean hotspotEnabled = true;
    private boolean connEnabled = true;

    /**
     * Port shown in the network setup dialog; a _port message replaces this default.
     */
    private String port = "8000";
    /**
     * Set on the UI thread by checkProxyDns when the proxy host name resolves to the hotspot
     * gateway address. It makes showSetNetworkDialog show the proxy address instead of the
     * gateway.
     */
    private boolean proxyOnHotspot = false;
    /**
     * Both values come from the _start_json message. checkLoginAndStart clears them before each
     * start, so the setup dialog never shows values from an earlier session.
     */
    private String dns = "";
    private String proxyIp = "";

    /**
     * Billing wrapper for Play builds. It is created in onResume and ended in onPause, and
     * getGooglePlay recreates it on demand.
     */
    private GooglePlayPayment googlePlay;
    /**
     * Set when showUserInfo sends the user to UserLoginActivity, so that the next onResume calls
     * showUserInfo again; the toggle logic is in that method.
     */
    private boolean loginPrompted = false;

    /**
     * Non-null only after checkModuleVersion calls initHotspotHelper. Once set, startVpnService
     * uses TCP mode, and the setup dialog text and the SetNetActivity mode change.
     */
    private ModeB hotspotHelper;

    /**
     * Address lists for three host names. They are seeded at startup, extended by fetchInfo, and
     * their current contents are attached to each start intent.
     */
    private DomainIpManager s01Ips = new DomainIpManager();
    private DomainIpManager nncs1Ips = new DomainIpManager();
    private DomainIpManager nncs2Ips = new DomainIpManager();

    /**
     * Asks MainService for its state when VPN permission is already granted. The answer arrives
     * later as a BROADCAST_STATE broadcast, which is why onResume registers the receiver first.
     * Without permission, or if starting the service throws, the screen falls back to STATE_STOP.
     */
    private void checkVpnState()
    {
        Intent vpnIntent = VpnService.prepare(this);
        // 已有VPN授权时向服务查询当前状态
        if (vpnIntent == null) {
            try {
                Intent intent = new Intent(this, MainService.class);
                startService(intent.setAction("CMD_GET_STATE"));
                return;
            } catch (Exception e) {
                CacheLogger.warn(TAG, "CMD_GET_STATE e=" + e);
            }
        }
        setState("STATE_STOP");
    }

    /**
     * Dispatches service broadcasts by their type extra: STATE changes the screen state, JSON goes
     * to handleJsonMessage, and BACKGROUND shows the sleep or kill warning. Unknown types and
     * unknown background values fall through to one warning log at the end, whose text is built by
     * reusing the type variable.
     */
    private void onBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"BROADCAST_com.mqjsq".equals(action))
        {
            CacheLogger.warn(TAG, "onReceive BROADCAST_NAME no equals");
            return;
        }

        // A missing or empty type cannot be dispatched, so the broadcast is logged and dropped.
        String type = intent.getStringExtra("type");
        if (type == null || type.length() == 0)
        {
            CacheLogger.warn(TAG, "onReceive not type");
            return;
        }
        // STATE
        if ("BROADCAST_STATE".equals(type))
        {
            String state = intent.getStringExtra("value");
            CacheLogger.info(TAG, "state=" + state);
            setState(state);
            return;
        }
        // JSON
        if ("BROADCAST_JSON".equals(type))
        {
            String jsonStr = intent.getStringExtra("value");
            CacheLogger.info(TAG, "jsonStr=" + jsonStr);
            // Every message is logged at info level. Messages whose text does not contain _disable
            // are logged a second time at debug level.
            if (jsonStr != null && !jsonStr.contains("_disable"))
            {
                CacheLogger.debug(TAG, "jsonStr=" + jsonStr);
            }
            handleJsonMessage(jsonStr);
            return;
        }
        // BACKGROUND
        if ("BROADCAST_BACKGROUND".equals(type))
        {
            // The value extra names the background event. It is stored in type so the fall-through
            // log can report an unknown value.
            type = intent.getStringExtra("value");
            if (".sleep".equals(type))
            {
                showSleepWarning();
                return;
            }
            if (".kill".equals(type))
            {
                showKillWarning();
                return;
            }
            type = "background unknown value=" + (type != null ? type : "(null)");
        }
        else
        {
            type = "onReceive unknown type=" + type;
        }
        CacheLogger.warn(TAG, type);
    }

    /**
     * Turns one JSON report from the service into UI effects, branching on its type field. _error
     * and _alert map known English phrases to localized alerts, _tip updates the tip flags, _port
     * and _start_json store connection details, and login reports account errors. Every branch
     * returns, so at most one alert is shown per message. Input that is not JSON is only logged.
     */
    private void handleJsonMessage(String jsonStr) {
        JSONObject json;

        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e)
        {
            CacheLogger.warn(TAG, "not json, jsonStr=" + jsonStr);
            return;
        }

        // optString returns an empty string when type is absent, so such a message reaches the
        // unknown-type log.
        String type = json.optString("type");
        String error;
        if ("_error".equals(type))
        {
            // Known server phrases are matched exactly and replaced by friendlier text. Any other
            // error string is shown as it is, under the generic error title.
            error = json.optString("error", isMqjsq ? "未知错误" : getString(R.string.unknown_error));
            String title = isMqjsq ? "错误" : getString(R.string.Error);
            if ("Disconnect from server.".equals(error))
            {
                error = isMqjsq ? "与服务器断开连接, 请确认网络状态正常." : getString(R.string.Disconnect_server);
                showAlert(title, error, "");
                return;
            }
            if ("Login fail, retry later.".equals(error))
            {
                error = isMqjsq ? "连接失败, 请确认网络状态正常后再试." : getString(R.string.Login_fail);
                showAlert(title, error, "");
                return;
            }
            if ("Connection timeout.".equals(error))
            {
                error = isMqjsq ? "由于手机网络出现延迟波动, 已经与服务器断开, 请检查手机网络是否稳定.\n提示:避免连接用户较多的基站(特别是室内基站), 可尝试手动将网络从4G切换至3G(仅限联通、电信用户), 也可尝试将手机置于窗户等信号较好的地方."
                        : getString(R.string.Connection_timeout);
                showAlert(title, error, "");
                return;
            }
            showAlert(title, error, "");
            return;
        }
        // _alert matches on the title field. For a title not listed here, the message field is
        // shown under the generic error title instead.
        if ("_alert".equals(type))
        {
            String title = isMqjsq ? "错误" : getString(R.string.Error);
            String msg = json.optString("title", "");
            if ("Login Timeout".equals(msg))
            {
                error = isMqjsq ? "连接登录服务器超时, 请确认网络状态正常." : getString(R.string.Login_timeout);
                showAlert(title, error, "");
                return;
            }
            if ("Idle Timeout".equals(msg))
            {
                error = isMqjsq ? "长时间没有数据, 自动断开." : getString(R.string.Idle_timeout);
                showAlert(title, error, "");
                return;
            }
            if ("Free trial end".equals(msg))
            {
                showFreeTrialEnded();
                return;
            }
            if ("DNS Error".equals(msg))
            {
                error = isMqjsq ? "DNS错误，请确认网络状态正常, 以及APP是否有网络访问权限后重试." : getString(R.string.DNS_error);
                showAlert(title, error, "");
                return;
            }
            if ("Turn on hotsport".equals(msg))
            {
                error = isMqjsq ? "请开启热点后再启动加速." : getString(R.string.turn_on_hotspot_first);
                showAlert(title, error, "");
                return;
            }
            msg = json.optString("message", "");
            showAlert(title, msg, "");
            return;
        }
        // Non-login types are handled inside this block. The code after it runs only for the type
        // login.
        if (!"login".equals(type))
        {
            if ("_tip".equals(type))
            {
                type = json.optString("tip");
                if ("hotspot_enable".equals(type))
                {
                    hotspotEnabled = true;
                }
                else
                if ("hotspot_disable".equals(type))
                {
                    hotspotEnabled = false;
                }
                else
                if ("conn_enable".equals(type))
                {
                    connEnabled = true;
                }
                else
                if ("conn_disable".equals(type))
                {
                    connEnabled = false;
                }
                else
                {
                    CacheLogger.warn(TAG, "unknown json tipStr=" + type);
                }
                // Runs even after an unknown tip, so the button always reflects the current flags.
                updateTipButton();
                return;
            }
            if ("_port".equals(type))
            {
                port = json.optString("port");
                return;
            }
            if ("_start_json".equals(type))
            {
                dns = json.optString("dns");
                proxyIp = json.optString("proxy_ip");
                return;
            }
            CacheLogger.warn(TAG, "unknown json type=" + type);
            return;
        }
        // For login replies, the error code picks the text and the button action. An absent error
        // yields the text unknown error, shown as it is.
        String title = isMqjsq ? "错误" : getString(R.string.Error);
        error = json.optString("error", "unknown error");
        if ("overdue".equals(error))
        {
            // Persisting overdue makes the next checkLoginAndStart skip the paid path and offer
            // the free trial. Logout in showUserInfo clears the mark.
            SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("overdue", true);
            editor.apply();
            String msg = isMqjsq ? "您的会员已经过期." : (getString(R.string.subscription_overdue) + ".\n" + getString(R.string.check_sub));
            showAlert(title, msg, "Subscribe");
            return;
        }
        if ("update".equals(error))
        {
            // 不允许老版本连接
            String msg = isMqjsq ? "请升级APP." : (getString(R.string.update_APP));
            // The message is passed as the title with an empty body, and the Update button leads
            // to startUpdate.
            showAlert(msg, "", "Update");
            return;
        }
        if ("session_error".equals(error))
        {
            String msg = isMqjsq ? "用户名密码错误, 请尝试重新登录." : (getString(R.string.session_error));
            showAlert(title, msg, "Subscribe");
            return;
        }
        if ("multi_login".equals(error))
        {
            error = isMqjsq ? "您的账号在其他设备上登录." : (getString(R.string.multi_login));
            showAlert(title, error, "");
            return;
        }
        if ("server_db_error".equals(error))
        {
            error = isMqjsq ? "服务器数据库错误, 请稍后重试." : (getString(R.string.server_db_error));
            showAlert(title, error, "");
            return;
        }
        if ("no_more_free".equals(error))
        {
            String msg = isMqjsq ? "免费试用结束, 请购买会员." : (getString(R.string.no_more_free));
            showAlert(msg, "", "Subscribe");
            return;
        }
        showAlert(title, error, "");
    }

    /**
     * Opens this app's store page in the Play Store app. NEW_TASK is set because the context may
     * not be an Activity. If that launch throws, the same page is opened as a web URL in any app
     * that can view it.
     */
    private static void openStore(Context context)
    {
        String pkgName = context.getPackageName();
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.android.vending");
            intent.setData(Uri.parse("market://details?id=" + pkgName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            CacheLogger.error(TAG, "Exception, " + e);
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)));
        }
    }

    /**
     * A press during STATE_PROCESS is ignored, so repeated taps cannot start or stop twice.
     * Setting STATE_PROCESS before the request shows the spinner immediately.
     */
    private void onMainButtonPressed() {
        CacheLogger.debug(TAG, "pressMainButton");
        if ("STATE_STOP".equals(state))
        {
            setState("STATE_PROCESS");
            requestVpnPermission();
            return;
        }
        if ("STATE_START".equals(state))
        {
            setState("STATE_PROCESS");
            stopVpn();
            return;
        }
        if ("STATE_PROCESS".equals(state))
        {
            return;
        }
        CacheLogger.warn(TAG, "unknown state:" + state);
    }

    /**
     * Only a missing hotspot or a connection problem has an action. The hotspot check comes first,
     * matching the priority of the texts in updateTipButton.
     */
    private void onTipButtonPressed() {
        CacheLogger.debug(TAG, "pressTipButton");
        if (!hotspotEnabled)
        {
            showAlert(isMqjsq ? "请启动热点" : getString(R.string.turn_on_Hotspot),
                    isMqjsq ? "请启动Android热点" : getString(R.string.turn_on_Android_Hotspot), "");
            return;
        }
        if (!connEnabled)
        {
            showSetNetworkDialog();
            return;
        }
        CacheLogger.warn(TAG, "pressTipButton nothing to do");
    }

    /**
     * Each character is drawn independently from 62 letters and digits, and nextInt(62) returns 0
     * to 61, which covers every index. showFreeTrialDialog uses it with length 32 to build a free
     * id of free_ followed by 32 characters.
     */
    public static String randomString(int length)
    {
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            int number = random.nextInt(62);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }


    // 读取Google模块元数据的版本日期, 2024年6月及以后启用热点模式
    private void checkModuleVersion()
    {
        // Reads the version name of this system module, which the code below parses as a
        // yyyy-MM-dd date.
        String name = "com.google.android.modulemetadata";
        int v = 0;
        String vs = "";
        int year = 0;
        int month = 0;
        try
        {
            // The flags overload of getPackageInfo exists only from API 33, so older devices use
            // the int overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) // 33
            {
                PackageManager.PackageInfoFlags flags = PackageManager.PackageInfoFlags.of(0);
                PackageInfo info = getPackageManager().getPackageInfo(name, flags);
                vs = info.versionName;
                v = info.versionCode;
            }
            else
            {
                PackageInfo info = getPackageManager().getPackageInfo(name, 0);
                vs = info.versionName;
                v = info.versionCode;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            CacheLogger.info(TAG, "mb none");
            return;
        }
        catch (Exception e)
        {
            CacheLogger.warn(TAG, "mb e=" + e);
            return;
        }
        CacheLogger.debug(TAG, "mb v=" + vs + " " + v);
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = format.parse(vs);
            if (date != null)
            {
                // Date.getYear counts from 1900 and getMonth from 0, so both are shifted to
                // calendar values. If parsing fails, year and month stay 0, and the comparison
                // below does not enable the helper.
                year = date.getYear() + 1900;
                month = date.getMonth() + 1;
            }
        }
        catch (Exception e)
        {
            CacheLogger.warn(TAG, "mb e=" + e);
        }

        // The helper is enabled for any later year, or for the threshold year from the threshold
        // month onward.
        if (year > 2024 || (year == 2024 && month >= 6))
        {
            CacheLogger.info(TAG, "mb y=" + (year - 2000) + " m=" + month);
            initHotspotHelper();
        }
        else
        {
            CacheLogger.debug(TAG, "no mb y=" + (year - 2000) + " m=" + month);
        }
    }

    /**
     * Request code 1 is what onActivityResult handles. When prepare returns null, permission
     * already exists and onActivityResult is called directly with RESULT_OK, so both paths
     * continue in checkLoginAndStart.
     */
    private void requestVpnPermission() {
        CacheLogger.debug(TAG, "request start service com.mqjsq");

        // 请求VPN授权
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // 请求VPN授权对话框
            startActivityForResult(intent, 1);
        } else {
            // 已有授权权限
            onActivityResult(1, RESULT_OK, null);
        }
    }

    /**
     * Opens the user's mail app with an address and subject that both carry the app version and
     * the log tag, so support can match the email to the uploaded log. The work is posted to the
     * UI thread because the upload success callback calls this from a worker thread.
     */
    private void sendFeedbackEmail(final String logTag)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse((isMqjsq ? "mailto:support-cn" : "mailto:support-intl") + "+android_" + "2.32.3" + "_" + logTag + "@mail.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        isMqjsq ? ("示例加速器寻求支持(安卓" + "_" + "2.32.3" + "_" + logTag + ")") :  "Sample " + getString(R.string.Support) + "(Android_" + "2.32.3" + "_" + logTag + ")");
                startActivity(intent);
            }
        });
    }

    /**
     * Spinner without text, shown while a purchase restore is in progress.
     */
    private void showProgress() {
        showProgressDialog("");
    }

    // 显示转圈处理框
    private void showProgressDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.alert_progress_dialog);
        builder.setCancelable(false);
        if (progressDialog != null) {
            CacheLogger.warn(TAG, "mAlertProgressDialog != null");
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                CacheLogger.warn(TAG, "dismiss e=" + e);
            }
        }
        progressDialog = builder.create();
        progressDialog.show();
        if (msg == null || "".equals(msg)) {
            return;
        }

        TextView textView = progressDialog.findViewById(R.id.alert_progress_text);
        if (textView != null) {
            textView.setText(msg);
        }
        else {
            CacheLogger.warn(TAG, "textView == null");
        }
    }

    // 显示误操作或上网环境配置好后提示错误的对话框
    private void showAlert(String title, String msg, final String _redirection) {
        // _redirection selects both the positive button label and its action. Empty just closes
        // the dialog, while Subscribe, Update, Restore purchase and Send logs and Email each start
        // their flow. It must not be null, because equals is called on it after the listener is
        // built.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        // Each branch below replaces this value for an empty or known action. For an unknown
        // value, the raw text stays as the button label.
        title = "".equals(_redirection) ? getString(R.string.OK) : _redirection;
        if ("".equals(_redirection)) {
            title = isMqjsq ? "好" : getString(R.string.OK);
        } else
        if ("Subscribe".equals(_redirection)) {
            title = isMqjsq ? "订阅" : getString(R.string.Subscribe);
        } else
        if ("Restore purchase".equals(_redirection)) {
            title = isMqjsq ? "恢复购买" : getString(R.string.Restore_purchase);
        } else
        if ("Send logs and Email".equals(_redirection)) {
            title = isMqjsq ? "发送日志和邮件" : getString(R.string.Send_logs_email);
        } else
        if ("Update".equals(_redirection)) {
            title = isMqjsq ? "更新APP" : getString(R.string.Update);
        }
        builder.setPositiveButton(title, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (_redirection == null || _redirection.equals(""))
                {
                    return;
                }
                if (_redirection.equals("Subscribe"))
                {
                    openSubscribe();
                    return;
                }
                if (_redirection.equals("Update"))
                {
                    startUpdate(MainActivity.this);
                    return;
                }
                if (_redirection.equals("Restore purchase"))
                {
                    // The spinner is shown first, and onPayComplete dismisses it when billing
                    // answers.
                    showProgress();
                    getGooglePlay().restorePurchase();
                    return;
                }
                if (_redirection.equals("Send logs and Email"))
                {
                    sendLogs();
                    return;
                }
                CacheLogger.warn(TAG, "unknown redirection=" + _redirection);
            }
        });
        // Only the send-logs alert gets a Cancel button, because its positive action uploads the
        // log.
        if (_redirection.equals("Send logs and Email"))
        {
            title = isMqjsq ? "取消" : getString(R.string.Cancel);
            builder.setNeutralButton(title, null);
        }
        builder.setCancelable(true);
        AlertDialog alertDiag = builder.create();
        alertDiag.show();

        // Buttons exist only after show(), so their caps style is changed afterwards. getButton
        // returns null for a button that was never set, hence the checks.
        Button button = alertDiag.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null)
        {
            button.setAllCaps(false);
        }
        button = alertDiag.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button != null)
        {
            button.setAllCaps(false);
        }
        button = alertDiag.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (button != null)
        {
            button.setAllCaps(false);
        }
    }

    /**
     * Clears the free_stop flag so onResume does not show the same alert again.
     */
    private void showFreeTrialEnded() {
        CacheLogger.debug(TAG, "free stop");
        showAlert(isMqjsq ? "10分钟免费试用结束" : getString(R.string.free_ends), "", "Subscribe");
        CacheLogger.setFlag(".free_stop", false);
    }

    /**
     * Unlike showSleepWarning, this leaves the kill flag set. onCreate clears it when a crash is
     * reported.
     */
    private void showKillWarning() {
        CacheLogger.info(TAG, "kill");
        showAlert(isMqjsq ? "提醒" : getString(R.string.Warning),
                isMqjsq ? "检测到APP在后台运行时退出, 请检查您的手机设置, 确保允许\"示例加速器\"在后台运行; 或者保持APP前台运行并且不锁屏." : (getString(R.string.warning_background) + "."), "");
    }

    /**
     * Builds instructions for pointing the other device at this phone: DNS, proxy server and port.
     * The server is the hotspot gateway address by default. In hotspot mode, or when checkProxyDns
     * found the proxy name resolving to the gateway, it becomes the proxy address from
     * _start_json, or the proxy host name when that address is empty.
     */
    private void showSetNetworkDialog() {
        CacheLogger.debug(TAG, "showSetNetwork");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(isMqjsq ? "连接成功" : getString(R.string.Successfully_Connected));

        // In hotspot mode an empty dns is only logged, and the DNS lines are left out of the text
        // below.
        if (hotspotHelper != null && dns.isEmpty())
        {
            CacheLogger.warn(TAG, "no dns");
        }

        String msg = "";
        String server = "172.20.10.1";
        String proxyDomainCn = "i.vendor-cn.example";
        String proxyDomainIntl = "i.vendor-intl.example";

        if (isMqjsq)
        {
            // 热点模式或代理域名解析到热点时显示代理地址, 否则显示热点网关地址
            if (proxyOnHotspot || hotspotHelper != null)
            {
                // Example: with proxyIp empty and proxyOnHotspot true, the domestic proxy host
                // name is shown as the server.
                server = !proxyIp.isEmpty() ? proxyIp : proxyDomainCn;
            }
            msg = "请将NS连接至手机热点, 并修改NS的互联网设置:\n\n";
            if (hotspotHelper != null && !dns.isEmpty())
            {
                msg += "DNS设置: \t手动\n" +
                        "  首选DNS: \t" + dns + "\n";
            }
            msg += "代理服务器设置: \t启用\n" +
                    "  服务器: \t" + server + "\n" +
                    "  端口: \t\t\t" + port + "\n";
            // Hotspot mode adds an instruction to restart the game after changing the settings.
            if (hotspotHelper != null)
            {
                msg += "然后重新启动游戏" + "\n";
            }
        }
        else
        {
            // 热点模式或代理域名解析到热点时显示代理地址, 否则显示热点网关地址
            if (proxyOnHotspot || hotspotHelper != null)
            {
                server = !proxyIp.isEmpty() ? proxyIp : proxyDomainIntl;
            }
            msg = getString(R.string.connect_Hotspot) + "\n";
            if (hotspotHelper != null && !dns.isEmpty())
            {
                msg += getString(R.string.dns_settings_manual) + "\n" +
                        "  " + getString(R.string.primary_dns) + ": \t" + dns + "\n";
            }
            msg += getString(R.string.proxy_settings_on) + "\n" +
                    "  " + getString(R.string.Server) + ": \t" + server + "\n" +
                    "  " + getString(R.string.Port) + ": \t" + port + "\n";
            if (hotspotHelper != null)
            {
                msg += "\n" + getString(R.string.then_restart_game) + "\n";
            }
        }
        builder.setMessage(msg);
        builder.setPositiveButton(isMqjsq ? "好" : getString(R.string.OK), null);
        // The step-by-step screen gets mode B in hotspot mode and an empty mode otherwise.
        builder.setNeutralButton(isMqjsq ? "详细步骤" : getString(R.string.Step_by_step), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(MainActivity.this, SetNetActivity.class);
                intent.putExtra("mode", hotspotHelper == null ? "" : "B");
                startActivity(intent);
            }
        });
        // The dialog cannot be cancelled, so the user must choose OK or the step-by-step guide.
        builder.setCancelable(false);
        AlertDialog alertDiag = builder.create();
        alertDiag.show();

        Button button = alertDiag.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null)
        {
            button.setAllCaps(false);
        }
        button = alertDiag.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button != null)
        {
            button.setAllCaps(false);
        }
        button = alertDiag.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (button != null)
        {
            button.setAllCaps(false);
        }
    }

    /**
     * Clears the sleep flag so the warning is shown once for each recorded event.
     */
    private void showSleepWarning() {
        CacheLogger.info(TAG, "sleep");
        showAlert(isMqjsq ? "提醒" : getString(R.string.Warning),
                isMqjsq ? "检测到APP进入后台睡眠导致暂停运行, 请检查您的手机设置, 确保允许\"示例加速器\"在后台运行; 或者保持APP前台运行并且不锁屏." : (getString(R.string.warning_background) + "."), "");
        CacheLogger.setFlag(".sleep", false);
    }

    /**
     * Shows the stored account, or opens UserLoginActivity when no id is stored. loginPrompted
     * makes onResume call this once after the login screen. If an id now exists, the account is
     * shown. If the user came back without logging in, the flag is cleared and nothing reopens, so
     * the login screen does not loop.
     */
    private void showUserInfo()
    {
        String title = "用户信息";
        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
        String id = pref.getString("id", "");
        long expireTime = pref.getLong("expire_time", 0L);

        if (id.isEmpty())
        {
            CacheLogger.info(TAG, "not login");
            if (loginPrompted)
            {
                loginPrompted = false;
                return;
            }
            loginPrompted = true;
            startActivity(new Intent(this, UserLoginActivity.class));
            return;
        }
        loginPrompted = false;
        String expireTimeStr = "";
        // An expire time of 0 means no data is stored. Other values are milliseconds since the
        // epoch, formatted in the device locale.
        if (expireTime == 0L)
        {
            expireTimeStr = "(暂无信息)";
        }
        else
        {
            expireTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(expireTime));
        }
        CacheLogger.info(TAG, "showUserInfo phone=" + id + " expireTimeStr=" + expireTimeStr);
        String msg = "手机号: " + id + "\n" + "有效期: " + expireTimeStr;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("好", null);
        // Logout asks for confirmation in a second dialog, where Cancel is the positive button and
        // logout is the neutral one.
        builder.setNeutralButton("登出", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("确认登出?");
                builder.setPositiveButton("取消", null);
                builder.setNeutralButton("登出", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Logout clears id, cert, overdue and expire_time, so the next start goes
                        // to the free-trial dialog. Free-trial data is kept.
                        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("id", "");
                        editor.putString("cert", "");
                        editor.putBoolean("overdue", false);
                        editor.putLong("expire_time", 0L);
                        editor.apply();
                        Toast.makeText(MainActivity.this, "成功登出", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
        });
        builder.show();
    }

    /**
     * The intent already carries id, cert, servers and address lists from fetchServerInfo. Only
     * the action and, in hotspot mode, the TCP mode are added here.
     */
    private void startVpnService(Intent intent)
    {
        intent.setAction("CMD_START");
        if (hotspotHelper != null)
        {
            intent.putExtra("mode", Manager.MODE_TCP);
        }
        startService(intent);
    }

    /**
     * Only sends CMD_STOP. The screen leaves STATE_PROCESS when the service broadcasts its new
     * state.
     */
    private void stopVpn() {
        CacheLogger.debug(TAG, "stop");
        startService(new Intent(this, MainService.class).setAction("CMD_STOP"));
    }

    private void openSubscribe() {
        startActivity(new Intent(this, SubscribeActivity.class));
    }

    /**
     * Static so it can be called from other screens. Domestic builds confirm and then open
     * UpdateActivity; other builds go to the store.
     */
    public static void startUpdate(final Context context) {
        // The domestic dialog is built on the given context, so that context must be able to show
        // windows, such as an Activity.
        if (isMqjsq)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("即将下载安装最新版APP");
            builder.setMessage("也可通过手机浏览器从官网手动下载更新, 官网地址(\"示例加速器\"拼音首字母): vendor-cn.example");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(context, UpdateActivity.class);
                    context.startActivity(intent);
                }
            });
            builder.setNegativeButton("取消", null);
            AlertDialog alertDiag = builder.create();
            alertDiag.show();
            return;
        }
        openStore(context);
    }

    /**
     * Keeps the current gettingInfo value and changes only the state.
     */
    private void setState(final String state) {
        updateState(state, gettingInfo);
    }

    /**
     * Applies a change of state or gettingInfo to the views, and does nothing if neither changed.
     * Busy means gettingInfo or STATE_PROCESS. Going from idle to busy hides the icon and shows
     * the spinner, while busy to busy changes nothing more. Reaching STATE_START while the spinner
     * is visible means a start has just finished, so the setup dialog opens. An unknown state is
     * logged and replaced by STATE_STOP without touching the views.
     */
    private void updateState(final String newState, boolean newGettingInfo) {
        CacheLogger.debug(TAG, "updateState from " + state + " to " + newState + ", gettingInfo=" + newGettingInfo);
        if (!state.equals(newState) || gettingInfo != newGettingInfo)
        {
            String oldState = state;
            boolean oldGettingInfo = gettingInfo;
            state = newState;
            gettingInfo = newGettingInfo;

            // Example: a press sets PROCESS, then fetchServerInfo sets PROCESS with gettingInfo
            // true. Both are busy, so the second call returns here and the spinner stays up.
            if (newGettingInfo || "STATE_PROCESS".equals(newState))
            {
                if (oldGettingInfo || "STATE_PROCESS".equals(oldState))
                {
                    return;
                }
                mainButton.setImageResource(android.R.color.transparent);
                mainProgress.setVisibility(View.VISIBLE);
            }
            else
            if ("STATE_START".equals(newState))
            {
                // The spinner's visibility signals that a start was in progress. A START reported
                // by checkVpnState on resume finds the spinner hidden and skips the dialog.
                if (mainProgress.getVisibility() == View.VISIBLE)
                {
                    showSetNetworkDialog();
                }
                mainButton.setImageResource(R.drawable.pause);
                mainProgress.setVisibility(View.INVISIBLE);
                // START returns before updateTipButton, so the tip button stays as it was until a
                // _tip message arrives.
                return;
            }
            else
            if ("STATE_STOP".equals(newState))
            {
                mainButton.setImageResource(R.drawable.play);
                mainProgress.setVisibility(View.INVISIBLE);
            }
            else
            {
                CacheLogger.warn(TAG, "unknown state=" + newState);
                state = "STATE_STOP";
                return;
            }

            updateTipButton();
        }
    }

    /**
     * Shows the tip only while started, with the hotspot message taking priority over the
     * network-settings one. In any other state, both flags are reset to true and the button is
     * hidden.
     */
    private void updateTipButton()
    {
        if ("STATE_START".equals(state))
        {
            if (!hotspotEnabled)
            {
                tipButton.setVisibility(View.VISIBLE);
                tipButton.setText(isMqjsq ? "请启动热点" : getString(R.string.turn_on_Hotspot));
                return;
            }
            if (!connEnabled)
            {
                tipButton.setVisibility(View.VISIBLE);
                tipButton.setText(isMqjsq ? "请修改NS的网络设置" : getString(R.string.set_network));
                return;
            }
            CacheLogger.debug(TAG, "updateTip INVISIBLE");
        }
        else
        {
            hotspotEnabled = true;
            connEnabled = true;
        }
        tipButton.setVisibility(View.INVISIBLE);
    }

    // 检查 是否已有Hotspot启动
    private void checkHotspotState()
    {
        // WifiManager's access-point state method and constant are read through reflection. The
        // result is only logged, and any reflection failure is caught and logged.
        try
        {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            Method method = wifiManager.getClass().getDeclaredMethod("getWifiApState");
            int actual = (int) method.invoke(wifiManager);
            Field field = wifiManager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED");
            int config = (int) field.get(wifiManager);
            CacheLogger.info(TAG, actual == config ? "hotsport on" : "hotsport off");
        }
        catch (Exception e)
        {
            CacheLogger.warn(TAG, "e=" + e);
        }
    }

    /**
     * Resolves the build's proxy host name on a new thread, because DNS lookup blocks. Only a
     * match with the hotspot gateway address sets proxyOnHotspot. Other answers and lookup
     * failures leave it unchanged.
     */
    private void checkProxyDns()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    InetAddress inetAddress = InetAddress.getByName(isMqjsq ? "i.vendor-cn.example" : "i.vendor-intl.example");
                    CacheLogger.info(TAG, "checkProxyDns=" + inetAddress.getHostAddress());
                    if ("172.20.10.1".equals(inetAddress.getHostAddress()))
                    {
                        runOnUiThread(new Runnable() {
                            public void run()
                            {
                                // Written on the UI thread, which is where showSetNetworkDialog
                                // reads it.
                                proxyOnHotspot = true;
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    CacheLogger.info(TAG, "checkProxyDns no addresses, e=" + e);
                }
            }
        }.start();
    }

    /**
     * With check true, this is the silent launch check: it is skipped if the last successful
     * version read was under an hour ago, and only a toast reports a newer version. With check
     * false, it is the menu check: it shows a spinner, reports the result or the reason as a
     * toast, and offers startUpdate when a newer version exists. manual selects the alternate
     * version file in fetchVersion.
     */
    private void checkUpdate(final boolean check, final boolean manual)
    {
        if (check)
        {
            long savedTime = getSharedPreferences("user", MODE_PRIVATE).getLong("check_update_time", 0L);
            long nowTime = System.currentTimeMillis() / 1000L;
            // Times are in seconds, so 60 * 60 is one hour. Example: saved 1000 and now 4000 gives
            // 3000, which is below 3600, so the check is skipped.
            if (nowTime - savedTime < 60 * 60)
            {
                CacheLogger.info(TAG, "no check update");
                return;
            }
        }
        else
        {
            showProgressDialog("正在检查...");
        }
        final Activity activity = this;
        Thread thread = new Thread() {

            @Override
            public void run() {
                // A null result means a newer version exists. Any string is the reason no update
                // is offered.
                String msg = fetchVersion(manual);
                if (msg != null)
                {
                    CacheLogger.info(TAG, "no new version");
                    if (!check)
                    {
                        dismissAndToast(msg);
                    }
                    return;
                }
                if (check)
                {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MainActivity.this, "有新版可更新", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // Dismisses the spinner without a toast before the update prompt appears.
                dismissAndToast("");
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("是否更新?");
                        builder.setPositiveButton("更新", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                startUpdate(MainActivity.this);
                            }
                        });
                        builder.setNegativeButton("暂不", null);
                        AlertDialog alertDiag = builder.create();
                        alertDiag.show();
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Uploads the log with a tag derived from the account or free id, then opens the support
     * email. The .crash flag is cleared on success because the log holding the crash has now been
     * sent. Failure only dismisses the spinner and shows a toast.
     */
    private void sendLogs()
    {
        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
        String id = pref.getString("id", "");
        String freeId = pref.getString("free_name", "");
        String logTag = getLogTag();
        CacheLogger.debug(TAG, "id=" + id + " freeName=" + freeId + " build=141 tag=" + logTag);
        String title = isMqjsq ? "上传日志" : (getString(R.string.Commit_logs));
        showProgressDialog(isMqjsq ? (title + "(" + logTag + ")...") : (title + "(:" + logTag + ")..."));
        // These Thread objects are never started. uploadLog calls their run methods directly, on
        // the caller's thread or the upload thread, and each one posts its UI work through
        // runOnUiThread.
        uploadLog(logTag, new Thread()
        {
            @Override
            public void run()
            {
                String msg = isMqjsq ? "上传日志失败!" : getString(R.string.Commit_Failed) + "!";
                dismissAndToast(msg);
            }
        }, new Thread()
        {
            @Override
            public void run()
            {
                CacheLogger.setFlag(".crash", false);
                dismissAndToast("");
                sendFeedbackEmail(logTag);
            }
        });
    }

    /**
     * Background variant used at launch when a crash flag exists: no spinner and no email. The
     * flag is cleared only after a successful upload, so a failed upload is retried on the next
     * launch.
     */
    private void sendCrashLog()
    {
        CacheLogger.debug(TAG, "crash");
        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
        String id = pref.getString("id", "");
        String freeId = pref.getString("free_name", "");
        String logTag = getLogTag();
        CacheLogger.debug(TAG, "id=" + id + " freeName=" + freeId + " build=141 tag=" + logTag);
        uploadLog(logTag, null, new Thread()
        {
            @Override
            public void run()
            {
                CacheLogger.setFlag(".crash", false);
            }
        });
    }

    /**
     * Seeds two address lists with built-in defaults. Each gets a log tag, a host name, a cap of
     * 80 entries and a preferences file name, all set before initLoad and startUpdateThread are
     * called for that list.
     */
    private void initNintendoServers()
    {
        ArrayList<String> ipArray;

        ipArray = new ArrayList<String>(Arrays.asList(new String[]{"52.10.125.62", "52.26.235.138", "52.40.33.248",
                "54.199.174.99", "18.180.189.81", "3.113.163.228", "3.124.81.197", "3.134.250.89", "3.71.152.160",
                "3.74.50.213", "35.157.91.122", "35.164.164.38", "3.67.111.168", "3.114.50.50", "3.121.107.7",
                "3.128.245.255", "3.17.35.74", "3.23.228.48", "35.74.182.208", "43.207.17.3", "18.190.147.245",
                "3.114.248.14", "3.68.13.103", "3.69.200.228", "44.239.81.223", "44.241.253.246", "52.32.176.75",
                "52.59.111.55", "18.117.209.194", "3.126.149.173", "3.66.67.121", "35.161.53.243", "35.72.229.248",
                "35.75.67.51", "54.213.95.206", "57.182.173.230", "13.231.70.35", "3.149.67.203", "34.215.100.129",
                "54.238.89.50", "3.13.242.224", "3.142.100.126", "3.16.224.205", "35.73.161.42", "52.35.244.56",
                "54.213.247.203", "18.176.166.114", "3.66.199.149", "35.74.126.33", "52.196.34.161", "54.248.44.226",
                "18.177.41.128", "3.12.186.88", "3.128.42.241"
        }));
        nncs1Ips.tag = "DIM-N1";
        nncs1Ips.context = this;
        nncs1Ips.host = "nncs1-lp1.n.n.srv.nintendo.net";
        nncs1Ips.maxIpCount = 80;
        nncs1Ips.prefsName = "sp_nat_ip1";
        nncs1Ips.initLoad(ipArray, 1748880000L);

        nncs1Ips.startUpdateThread();

        ipArray = new ArrayList<String>(Arrays.asList(new String[]{"13.230.158.149", "18.178.78.213", "44.235.227.41",
                "52.192.153.254", "54.168.38.236", "54.65.110.32", "57.180.162.32", "57.183.47.211", "18.176.242.88",
                "18.196.107.180", "3.115.163.57", "3.76.139.253", "34.223.95.163", "52.41.170.28", "35.95.221.110",
                "52.36.2.238", "54.92.64.233", "18.156.150.243", "18.182.82.204", "3.128.185.105", "3.133.216.242",
                "52.12.71.132", "52.193.33.56", "18.180.111.16", "18.224.159.34", "18.224.235.201", "3.138.128.180",
                "3.78.97.246", "35.166.3.228", "54.244.184.38", "18.223.37.143", "3.133.172.171", "3.141.181.155",
                "3.64.135.85", "3.66.7.63", "35.73.137.35", "52.88.85.73", "54.64.150.1", "18.195.146.46",
                "3.125.149.53", "3.137.38.192", "3.148.73.68", "3.18.89.211", "3.21.74.6", "3.76.161.172",
                "44.226.139.252", "3.126.174.228", "3.71.232.67", "3.75.42.28", "34.217.164.74", "35.74.177.117",
                "52.41.225.18", "54.150.97.31", "54.65.1.158"
        }));
        nncs2Ips.tag = "DIM-N2";
        nncs2Ips.context = this;
        nncs2Ips.host = "nncs2-lp1.n.n.srv.nintendo.net";
        nncs2Ips.maxIpCount = 80;
        nncs2Ips.prefsName = "sp_nat_ip2";
        nncs2Ips.initLoad(ipArray, 1748880000L);

        nncs2Ips.startUpdateThread();
    }

    /**
     * Same setup for the s01 list with a cap of 140 entries. Only domestic builds call it, which
     * matches fetchInfo merging s01 data only in those builds.
     */
    private void initS01Servers()
    {
        ArrayList<String> ipArray = new ArrayList<String>(Arrays.asList(new String[]{"139.178.73.38", "34.124.230.220", "34.23.198.52",
                "34.38.71.41", "35.185.185.105", "35.247.176.46", "139.178.73.133", "147.28.183.127", "147.75.92.122",
                "35.231.121.116", "139.178.73.132", "147.75.92.134", "34.84.78.230", "35.187.28.42", "35.240.220.16",
                "35.189.24.168", "34.146.197.111", "34.87.226.113", "35.240.207.159", "34.116.77.201", "147.28.169.182",
                "147.75.45.44", "147.75.92.206", "35.244.85.169", "147.28.169.178", "147.75.92.135", "34.143.229.15",
                "35.200.48.29", "35.240.201.136", "34.38.77.155", "35.185.191.99", "34.140.72.136", "34.142.239.100",
                "147.75.92.120", "147.28.169.180", "147.28.169.181", "35.200.25.65", "147.28.183.124", "35.189.61.52",
                "35.195.220.51", "35.229.79.31", "147.75.45.45", "147.75.92.132", "34.139.250.158", "35.244.122.188",
                "34.143.153.57", "139.178.73.37", "147.75.92.133", "147.75.92.200", "34.116.93.226", "34.142.140.38",
                "34.142.160.185", "35.237.242.115", "34.142.155.233", "147.75.92.121", "104.198.83.44",
                "147.28.169.183", "147.75.92.203", "35.196.254.148", "147.75.45.47", "139.178.73.134", "34.87.251.115",
                "139.178.73.135", "147.75.92.207", "147.28.169.176", "34.84.134.9", "34.124.233.192", "34.124.235.19",
                "34.40.158.54", "34.75.160.118", "34.75.211.99", "147.28.169.177", "34.76.71.237", "104.196.150.136",
                "34.146.66.166", "34.151.115.93", "34.23.20.67", "147.75.92.201", "34.148.40.131", "34.78.162.222",
                "147.28.169.179", "34.76.98.121", "34.87.116.182", "35.201.9.46", "147.75.92.123", "34.151.83.73",
                "34.87.255.114", "34.124.151.236", "34.143.145.159", "34.87.108.96", "147.28.183.126", "139.178.73.39",
                "34.142.141.126", "34.151.106.29", "139.178.73.36", "34.116.108.126", "34.146.65.106", "34.40.178.30",
                "34.73.4.182", "34.87.96.124", "34.40.170.123", "34.73.137.197", "147.28.183.125", "34.139.246.24",
                "35.197.177.54", "34.124.205.229", "147.75.45.46", "147.75.92.202", "147.75.92.204", "34.34.157.232",
                "35.197.132.27", "34.142.175.174", "34.84.21.62", "147.75.92.205", "34.148.4.165"
        }));
        s01Ips.tag = "DIM-S";
        s01Ips.context = this;
        s01Ips.host = "s01.lp1.u.npln.srv.nintendo.net";
        s01Ips.maxIpCount = 140;
        s01Ips.prefsName = "sp_srv_ip";
        s01Ips.initLoad(ipArray, 1673942000L);
        s01Ips.startUpdateThread();
    }

    /**
     * Ends any existing billing connection before replacing it, so at most one instance is held.
     * The anonymous subclass dismisses the restore spinner and shows the outcome.
     */
    private void createGooglePlay()
    {
        if (googlePlay != null)
        {
            CacheLogger.warn(TAG, "createGooglePlay mGooglePlay != null");
            googlePlay.endConnection();
            googlePlay = null;
        }
        CacheLogger.info(TAG, "createGooglePlay");
        googlePlay = new GooglePlayPayment(this) {
            @Override
            void onPayComplete(String sku, boolean success, String msg, String redirectToEvent) {
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        CacheLogger.warn(MainActivity.TAG, "dismiss e=" + e);
                    }
                    progressDialog = null;
                }
                else {
                    CacheLogger.warn(MainActivity.TAG, "mAlertProgressDialog == null");
                }
                // success selects a success alert. Otherwise the error alert uses msg as its
                // message and redirectToEvent as its redirection.
                if (success)
                {
                    showAlert(MainActivity.this.getString(R.string.Success), "", "");
                }
                else
                {
                    showAlert(MainActivity.this.getString(R.string.Error), msg, redirectToEvent);
                }
            }
        };
    }

    /**
     * Fetches the shared ModeB instance. This screen never clears the field once it is set.
     */
    private void initHotspotHelper() {
        hotspotHelper = ModeB.getInstance(this);
    }

    /**
     * Its body is posted to the UI thread, so worker threads can call it. It dismisses and forgets
     * the spinner, then shows msg as a toast unless msg is null or empty.
     */
    private void dismissAndToast(final String msg)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (progressDialog != null)
                {
                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch (Exception e)
                    {
                        CacheLogger.warn(TAG, "dismiss e=" + e);
                    }
                    progressDialog = null;
                }
                if (msg != null && !"".equals(msg))
                {
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Downloads a version file and compares its version number with the build number 141. It
     * returns null only when the server version is greater. Every other outcome returns a short
     * Chinese status text that checkUpdate uses as the toast.
     */
    private String fetchVersion(boolean manual)
    {
        HttpURLConnection connection = null;
        try
        {
            String suffix = manual ? "-manual" : "";
            String urlStr;
            // Math.random is below 0.5 about half the time, so requests are split between two
            // endpoints that differ only in port.
            if (Math.random() < 0.5D)
            {
                urlStr = "https://d.vendor-cn.example/version" + suffix + ".json";
            }
            else
            {
                urlStr = "https://d.vendor-cn.example:4443/version" + suffix + ".json";
            }
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                CacheLogger.warn(TAG, "code != 200 code=" + responseCode);
                return "HTTP错误";
            }

            InputStream is = connection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String line;
            StringBuilder sb = new StringBuilder();
            // readLine strips line endings, so each line is re-terminated before JSON parsing,
            // which ignores them.
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\r\n");
            }

            br.close();

            String jsonStr = sb.toString();
            JSONObject json = new JSONObject(jsonStr);

            String versionStr = json.optString("version", "");
            if ("".equals(versionStr)) {
                return "无信息";
            }
            // A non-numeric version throws NumberFormatException, which the generic catch turns
            // into the unknown-error text.
            long version = Long.parseLong(versionStr, 10);

            long checkTime = System.currentTimeMillis() / 1000L;
            SharedPreferences sharedPref = getSharedPreferences("user", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The time is saved only after a version was read, so failed checks do not delay the
            // next launch check.
            editor.putLong("check_update_time", checkTime);
            editor.apply();
            // Example: server version 141 returns the latest-version text, while 142 falls through
            // to the null return.
            if (141L >= version) {
                CacheLogger.info(TAG, "newest, curVersion >= version 141 >= " + version);
                return "已是最新版";
            }
        }
        catch (JSONException e)
        {
            CacheLogger.error(TAG, "JSONException, " + e);
            return "返回解析失败";
        }
        catch (MalformedURLException e)
        {
            CacheLogger.error(TAG, "MalformedURLException, " + e);
            return "地址错误";
        }
        catch (IOException e)
        {
            CacheLogger.error(TAG, "IOException, " + e);
            return "网络错误";
        }
        catch (Exception e)
        {
            CacheLogger.error(TAG, "Exception, " + e);
            return "未知错误";
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Posts a small JSON request (version, id, platform, build) to one info URL. The reply's isp,
     * servers and address lists are copied into the start intent, the lists by merging. It returns
     * true only when the reply parses and carries a non-empty servers value. Toasts for update
     * notices or server messages are posted to the UI thread, because this method runs on a worker
     * thread.
     */
    private boolean fetchInfo(String urlStr, String name, Intent intent, int timeout)
    {
        CacheLogger.notice(TAG, "doGetInfo, id=" + name + " url=" + urlStr);
        String jsonStr = "";
        try
        {
            JSONObject jsonArg = new JSONObject();
            jsonArg.put("version", "2");
            jsonArg.put("id", name);
            jsonArg.put("platform", isMqjsq ? "phone" : "google");
            jsonArg.put("build", "141");
            jsonStr = jsonArg.toString();
        }
        catch (JSONException e)
        {
            CacheLogger.error(TAG, "JSONException, " + e);
            return false;
        }

        // A null result from HttpUtil.httpPost is treated as a failed request.
        String resJSONStr = HttpUtil.httpPost(urlStr, jsonStr.getBytes(), timeout, false);
        if (resJSONStr == null)
        {
            CacheLogger.info(TAG, "doPost fail");
            return false;
        }
        CacheLogger.info(TAG, "resJSONStr.length()=" + resJSONStr.length());

        try
        {
            JSONObject resJson = new JSONObject(resJSONStr);
            String updateStr = resJson.optString("update", "");
            if ("true".equals(updateStr))
            {
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        Toast.makeText(MainActivity.this, isMqjsq ? "有新版可更新" : getString(R.string.New_version), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            String message = resJson.optString("message", "");
            if (!message.isEmpty())
            {
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }

            String isp = resJson.optString("isp", "");
            if (!isp.isEmpty())
            {
                CacheLogger.notice(TAG, "isp=" + isp);
            }
            intent.putExtra("isp", isp);

            String servers = resJson.optString("servers", "");

            // An empty servers value still writes an empty extra, so an intent started after every
            // request fails carries it.
            if (servers.isEmpty()) {
                CacheLogger.notice(TAG, "no servers");
                intent.putExtra("servers", "");
                return false;
            }

            CacheLogger.notice(TAG, "s=" + servers);
            intent.putExtra("servers", servers);

            // Only domestic builds merge s01 addresses. The other two lists are merged in both builds.
            if (isMqjsq)
            {
                String s01 = resJson.optString("s01", "");
                if (!s01.isEmpty())
                {
                    CacheLogger.notice(TAG, "s01=" + s01);
                    s01Ips.addIpArrayString(s01);
                }
            }

            String nncs1 = resJson.optString("nncs1", "");
            if (!nncs1.isEmpty())
            {
                CacheLogger.notice(TAG, "nncs1=" + nncs1);
                nncs1Ips.addIpArrayString(nncs1);
            }

            String nncs2 = resJson.optString("nncs2", "");
            if (!nncs2.isEmpty())
            {
                CacheLogger.notice(TAG, "nncs2=" + nncs2);
                nncs2Ips.addIpArrayString(nncs2);
            }
        }
        catch (JSONException e)
        {
            CacheLogger.warn(TAG, "not json, resJSONStr=" + resJSONStr);
            CacheLogger.notice(TAG, "doGetInfo fail");
            return false;
        }
        return true;
    }

    /**
     * When there is no log to send, it runs failThread on the caller's thread and returns false at
     * once. Otherwise it posts the bytes on a new thread with a 5000 ms timeout and returns true
     * before the upload finishes. Only a reply body of exactly ok followed by CRLF counts as
     * success; anything else, including null, runs failThread.
     */
    private boolean uploadLog(String logTag, final Thread failThread, final Thread successThread)
    {
        // A null or empty tag is replaced by 00000, the same default that getLogTag uses.
        final String cnUrl = "https://uplog.vendor-cn.example/uplog?tag=" + (logTag != null && !"".equals(logTag) ? logTag : "00000");
        final String url = isMqjsq ? cnUrl : "https://uplog.vendor-intl.example/uplog?tag=" + (logTag != null && !"".equals(logTag) ? logTag : "00000");
        final byte[] logBytes = CacheLogger.readLogBytes();
        if (logBytes == null || logBytes.length == 0)
        {
            CacheLogger.warn(TAG, "no logByte");
            if (failThread != null)
            {
                failThread.run();
            }
            return false;
        }
        // Above 2,048,000 bytes the size is logged as a warning, but the upload still goes ahead.
        if (logBytes.length > 2048*1000) {
            CacheLogger.warn(TAG, "logLen=" + logBytes.length);
        }
        CacheLogger.notice(TAG, "doUpLog, url=" + url + " logLen=" + logBytes.length);
        new Thread()
        {
            @Override
            public void run()
            {
                String resStr = HttpUtil.httpPost(url, logBytes, 5000, true);
                if (!"ok\r\n".equals(resStr))
                {
                    CacheLogger.warn(TAG, "doPost fail, resStr=" + (resStr != null ? resStr : "(null)"));
                    if (failThread != null)
                    {
                        failThread.run();
                    }
                }
                else
                {
                    CacheLogger.notice(TAG, "doUpLog success");
                    if (successThread != null)
                    {
                        successThread.run();
                    }
                }
            }
        }.start();
        return true;
    }


    /**
     * Listen for results.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        CacheLogger.notice(TAG, "onActivityResult request=" + request + " result=" + result);

        // Request 1 is the VPN permission flow started in requestVpnPermission. A refusal shows a
        // toast and returns the screen to STATE_STOP.
        switch (request) {
            case 1: // 请求VPN授权的结果
                if (result == RESULT_OK) {
                    checkLoginAndStart();
                } else {
                    Toast.makeText(this, isMqjsq ? "启动失败, 需要您同意建立VPN" : getString(R.string.agree_VPN), Toast.LENGTH_SHORT).show();
                    setState("STATE_STOP");
                }
                break;

            default: {
                CacheLogger.warn(TAG, "unknown request=" + request);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Exiting needs two presses less than 2 seconds apart, measured in whole seconds. Example:
        // presses at 100 s and 101 s exit, while 100 s and 102 s only show the toast again. If
        // started, the VPN is stopped before the activity finishes.
        long now = System.currentTimeMillis() / 1000L;
        if (now - lastBackTime < 2) {
            if ("STATE_START".equals(state)) {
                stopVpn();
            }
            super.onBackPressed();
        } else {
            Toast.makeText(this, isMqjsq ? "再次按下退出APP" : getText(R.string.back_exit), Toast.LENGTH_SHORT).show();
        }
        lastBackTime = now;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logging is set up before anything logs, and the crash handler is installed next. Server
        // lists and checks start before the views are looked up. Their results reach the views
        // only through UI-thread posts, which run after onCreate returns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        CacheLogger.init(this);
        CacheLogger.info(TAG, "onCreate, " + isMqjsq + " VERSION=2.32.3 VERSION_CODE=141");
        CrashHandler.install(this);

        int v = Build.VERSION.SDK_INT;
        if (v >= Build.VERSION_CODES.M) {
            CacheLogger.info(TAG, "VERSION=2.32.3" + ", MANUFACTURER=" + Build.MANUFACTURER + ", BRAND=" + Build.BRAND + ", MODEL=" + Build.MODEL + ", INCREMENTAL=" + Build.VERSION.INCREMENTAL + ", RELEASE=" + Build.VERSION.RELEASE + ", SDK_INT=" + v + ", BASE_OS=" + Build.VERSION.BASE_OS + ", SECURITY_PATCH=" + Build.VERSION.SECURITY_PATCH);
        } else {
            CacheLogger.info(TAG, "VERSION=2.32.3" + ", MANUFACTURER=" + Build.MANUFACTURER + ", BRAND=" + Build.BRAND + ", MODEL=" + Build.MODEL + ", INCREMENTAL=" + Build.VERSION.INCREMENTAL + ", RELEASE=" + Build.VERSION.RELEASE + ", SDK_INT=" + v);
        }

        // The module check runs only in Play builds, and only there can the hotspot helper be
        // created.
        if (!isMqjsq)
        {
            checkModuleVersion();
        }

        // Only domestic builds check for updates at launch and seed the s01 list.
        if (isMqjsq)
        {
            // Silent update check, run at most once an hour.
            checkUpdate(true, false);
            initS01Servers();
        }
        initNintendoServers();

        mainButton = findViewById(R.id.main_button);
        mainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onMainButtonPressed();
            }
        });
        mainProgress = findViewById(R.id.main_button_progressbar);

        // 热点和连接提示按钮
        tipButton = findViewById(R.id.tip_button);
        tipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onTipButtonPressed();
            }
        });
        // Hides the tip button and resets its flags, because the state starts as STATE_STOP.
        updateTipButton();

        checkProxyDns();

        // 这时刚刚启动，判断发生过Crash，启动时的
        if (CacheLogger.hasFlag(".crash"))
        {
            // 清除kill
            CacheLogger.setFlag(".kill", false);
            sendCrashLog();
        }

        // Only logs whether the hotspot is on.
        checkHotspotState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(isMqjsq?R.menu.main_mqjsq:R.menu.main_fixnat, menu);

        // The subscribe action is added in code, so it appears whichever menu resource the build selects.
        MenuItem item = menu.add(R.string.subscribe);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                openSubscribe();
                return true;
            }
        });
        item.setIcon(R.drawable.shopping_cart);
        return true;
    }

    @Override
    public void onDestroy() {
        CacheLogger.info(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId())
        {
            case R.id.restore_purchase:
            {
                showProgress();
                getGooglePlay().restorePurchase();
                break;
            }
            case R.id.switch_settings:
            {
                Intent intent = new Intent(this, SetNetActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.user_info:
            {
                showUserInfo();
                break;
            }
            case R.id.check_update:
            {
                // The menu check is not throttled, shows a spinner and asks for the alternate
                // version file.
                checkUpdate(false, true);
                break;
            }
            case R.id.q_and_a:
            {
                Intent intent = new Intent(this, QAActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.contact:
            {
                String title = isMqjsq ? "寻求支持" : getString(R.string.Contact);
                String msg = isMqjsq ? "请上传日志并发送电子邮件到 : support-cn@mail.example" : getString(R.string.contact_send_email);
                showAlert(title, msg, "Send logs and Email");
                break;
            }
            case R.id.menu_about:
            {
                CacheLogger.info(TAG, "menu_about, " + isMqjsq);
                String title = isMqjsq ? "关于APP" : getString(R.string.About);
                String msg = (isMqjsq ? "版本" : getString(R.string.Version)) + ": " + "2.32.3" + "";
                showAlert(title, msg, "");
                break;
            }
            default:
                CacheLogger.warn(TAG, "unknown onOptionsItemSelected item.getItemId()=" + item.getItemId());

        }
        // Every item, handled or not, is also passed to the superclass, whose return value is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Unregisters the receiver and ends billing, pairing with onResume. Both fields are set to
        // null so that onResume can detect a pause that was missed.
        CacheLogger.info(TAG, "onPause");
        super.onPause();
        if (stateReceiver != null)
        {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (googlePlay != null)
        {
            googlePlay.endConnection();
            googlePlay = null;
        }
    }

    @Override
    public void onResume()
    {
        // Registers a new receiver before checkVpnState runs, so the service's reply to the state
        // request is not missed. On Android O and above it is registered as not exported, so only
        // broadcasts from this app reach it.
        super.onResume();
        CacheLogger.info(TAG, "onResume");
        // Only Play builds use Play billing. The connection is created on each resume and ended
        // in onPause.
        if (!isMqjsq)
        {
            createGooglePlay();
        }
        if (stateReceiver != null)
        {
            CacheLogger.warn(TAG, "mReceiver != null");
        }
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcast(context, intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_com.mqjsq");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            registerReceiver(stateReceiver, filter, RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(stateReceiver, filter);
        }
        // 检查当前状态是否已经启动VPN
        checkVpnState();

        // 这时刚刚启动，判断发生过Sleep，启动时的
        if (CacheLogger.hasFlag(".sleep"))
        {
            showSleepWarning();
        }

        // 这时刚刚启动，判断发生过Free stop，启动时的
        if (CacheLogger.hasFlag(".free_stop"))
        {
            showFreeTrialEnded();
        }

        // Returning from UserLoginActivity re-enters showUserInfo, which decides whether to show
        // the account or stop prompting.
        if (loginPrompted)
        {
            showUserInfo();
        }
    }

    // 有未过期的账号和证书时直接获取服务器信息, 否则进入免费试用流程
    private void checkLoginAndStart() {
        // The paid path needs a stored id and cert and no overdue mark; otherwise the free-trial
        // dialog decides. dns and proxyIp are cleared here so that a new _start_json message fills
        // them for this session.
        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
        String id = pref.getString("id", "");
        String cert = pref.getString("cert", "");
        boolean overdue = pref.getBoolean("overdue", false);
        dns = "";
        proxyIp = "";
        if (overdue || id.length() == 0 || cert.length() == 0)
        {
            showFreeTrialDialog();
            return;
        }
        fetchServerInfo(id, cert);
    }

    // 没有有效会员时提供10分钟免费试用, 或者提示等待
    private void showFreeTrialDialog()
    {
        // All times are in seconds. A trial lasts 600 s from free_time. A new trial is granted
        // once t exceeds free_wait_time by more than 60 s, and free_wait_time is then set an hour
        // ahead. A refused press before that hour resets free_wait_time to now, so the next trial
        // opens after 60 s. Example: a trial at 1000 stores 1000 and 4600. At 1500 it is still
        // allowed; at 1700 it is refused and the wait resets to 1700; at 1770 a new trial starts.
        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
        long t = System.currentTimeMillis() / 1000L;
        long freeTime = pref.getLong("free_time", 0L);
        long nextTime = pref.getLong("free_wait_time", 0L);
        // The default creates a new random id on every call. It is stored only when a new trial is
        // granted, and the in-window branch reads the stored one.
        String freeName = pref.getString("free_name", "free_" + randomString(32));
        long waitTime = t - nextTime;
        CacheLogger.debug(TAG, "timeDiff= " + (t - freeTime) + " " + waitTime);
        boolean freeAble;
        if (freeTime <= t && t < freeTime + 600L)
        {
            freeAble = true;
            CacheLogger.debug(TAG, "freeAble");
        }
        else if (60L + nextTime < t)
        {
            freeAble = true;
            CacheLogger.debug(TAG, "new freeAble");
            pref = getSharedPreferences("user", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("free_time", t);
            editor.putLong("free_wait_time", t + 3600L);
            editor.putString("free_name", freeName);
            editor.apply();
        }
        else
        {
            freeAble = false;
            // Before free_wait_time, the wait restarts from now. Within 60 s after it, nothing is
            // stored and the refusal stands until that margin is crossed.
            if (t < nextTime)
            {
                CacheLogger.debug(TAG, "not freeAble, start wait");
                pref = getSharedPreferences("user", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("free_wait_time", t);
                editor.apply();
            }
            else
            {
                CacheLogger.debug(TAG, "not freeAble timeDiff=" + waitTime);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(isMqjsq ? "您没有购买会员" : getString(R.string.no_subscription));
        if (freeAble)
        {
            String message = isMqjsq ? "请购买会员或者免费试用10分钟.\n免费试用仅用于测试能否能够成功开启加速, 线路未限制最大使用人数, 因此人数过多时可能导致加速不稳定.\n如果需要稳定使用, 请购买会员." : (getString(R.string.sub_trail));
            String button = isMqjsq ? "免费试用10分钟" : (getString(R.string.free_trail));
            builder.setMessage(message);
            builder.setNeutralButton(button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The trial starts with the free id as id and the literal free as cert.
                    fetchServerInfo(freeName, "free");
                }
            });
        }
        else
        {
            String message = isMqjsq ? "请购买会员或者等待1分钟再次免费试用.\n免费试用仅用于测试能否能够成功开启加速, 线路未限制最大使用人数, 因此人数过多时可能导致加速不稳定.\n如果需要稳定使用, 请购买会员." : (getString(R.string.sub_wait));
            String button = isMqjsq ? "等待1分钟" : (getString(R.string.Wait_1_min));
            builder.setMessage(message);
            builder.setNeutralButton(button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    setState("STATE_STOP");
                }
            });
        }
        String buyTitle = isMqjsq ? "购买会员" : (getString(R.string.Subscribe));
        builder.setPositiveButton(buyTitle, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                setState("STATE_STOP");
                openSubscribe();
            }
        });
        // Backing out of the dialog also returns the button to STATE_STOP, because the press had
        // set STATE_PROCESS.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                setState("STATE_STOP");
            }
        });
        AlertDialog alertDiag = builder.create();
        alertDiag.show();

        Button button = alertDiag.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null)
        {
            button.setAllCaps(false);
        }
        button = alertDiag.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button != null)
        {
            button.setAllCaps(false);
        }
        button = alertDiag.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (button != null)
        {
            button.setAllCaps(false);
        }
    }

    private GooglePlayPayment getGooglePlay()
    {
        // Recreates the billing wrapper if onPause ended it or this build never created it. The
        // restore actions use it.
        if (googlePlay == null)
        {
            CacheLogger.warn(TAG, "getGooglePlay mGooglePlay == null");
            createGooglePlay();
        }
        return googlePlay;
    }

    private void fetchServerInfo(final String id, final String cert)
    {
        // Starts one worker per info URL, three in domestic builds and two otherwise, and starts
        // the service at most once. It starts on the first success, or after the last failure if
        // none succeed. Successes add count to a shared counter and failures add 1. So only the
        // first success sees a total below 2 * count, and a total of exactly count can come only
        // from count failures.
        updateState("STATE_PROCESS", true);

        List<String> list = new ArrayList<>(Arrays.asList(
                "https://infocn.vendor-cn.example:4443/info",
                "https://info.vendor-cn.example/info",
                "https://infobk.vendor-cn.example/info"));
        if (!isMqjsq)
        {
            list = new ArrayList<>(Arrays.asList(
                    "https://info.vendor-intl.example/info",
                    "https://infobk.vendor-intl.example/info"));
        }
        final int count = list.size();
        // 成功时加count, 失败时加1
        final AtomicInteger atomicInteger = new AtomicInteger(0);

        for (final String url : list)
        {
            new Thread()
            {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this, MainService.class);
                    intent.putExtra("id", id);
                    intent.putExtra("cert", cert);

                    // Each worker fills its own intent, so the started service gets the servers
                    // and isp of the winning reply. The address lists are read after the request,
                    // so entries merged from it are included.
                    boolean isStart = fetchInfo(url, id, intent, 4000);
                    intent.putStringArrayListExtra("s01_ip", s01Ips.getIps());
                    intent.putStringArrayListExtra("n1_ip", nncs1Ips.getIps());
                    intent.putStringArrayListExtra("n2_ip", nncs2Ips.getIps());

                    // 启动VPN服务 于 首个服务器信息返回 或者(如果出现无法返回信息的情况) 所有服务器信息返回且失败.
                    int newCount;
                    // Example with count 3: A fails (1), B succeeds (4, below 6, so it starts), C
                    // succeeds (7, at least 6, so it stops). If all three fail, the third failure
                    // reads 3 and starts anyway.
                    if (isStart)
                    {
                        newCount = atomicInteger.addAndGet(count);
                        if (newCount >= count * 2)
                        {
                            CacheLogger.info(TAG, "already start, newCount=" + newCount);
                            return;
                        }
                    }
                    else
                    {
                        newCount = atomicInteger.incrementAndGet();
                        if (newCount != count)
                        {
                            CacheLogger.info(TAG, "not start, newCount=" + newCount);
                            return;
                        }
                        CacheLogger.info(TAG, "error start, newCount=" + newCount);
                    }
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            // Clears gettingInfo while keeping STATE_PROCESS, so the spinner stays
                            // until the service broadcasts its state.
                            updateState("STATE_PROCESS", false);
                            startVpnService(intent);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Uses the last five characters of the account id, else of the free id, else 00000. An id of
     * exactly five characters is skipped because the test is greater than 5. Example: no id and
     * free id free_abcdefgh gives defgh.
     */
    private String getLogTag() {
        SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
        String id = pref.getString("id", "");
        String freeId = pref.getString("free_name", "");
        String logTag = "00000";
        if (id.length() > 5)
        {
            logTag = id.substring(id.length() - 5);
        }
        else
        if (freeId.length() > 5)
        {
            logTag = freeId.substring(freeId.length() - 5);
        }
        return logTag;
    }
}
