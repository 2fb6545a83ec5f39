/*
 * Downloads an updated APK with the system DownloadManager and hands it to the package installer.
 * onCreate shows a non-cancelable progress dialog and calls startDownload, which enqueues the
 * request to the fixed path from getApkFile and registers DownloadReceiver. The receiver matches
 * the completion broadcast against downloadId and calls installApk. installApk checks that the
 * file is this package, signed with this app's certificates, then opens the installer; on Android
 * O and later it may first send the user to the unknown-sources settings, and onActivityResult
 * tells the two returns apart by request codes 1 and 2. Failures end the screen with a toast, and
 * onDestroy unregisters the receiver and dismisses the dialog.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.mqjsq.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateActivity extends AppCompatActivity {

    /**
     * Set only after the download is enqueued, so non-null means the receiver is registered and
     * onDestroy must unregister it.
     */
    private DownloadReceiver downloadReceiver;
    private Dialog progressDialog;
    /**
     * Id from DownloadManager.enqueue, -1 until then; the completion filter admits finished
     * downloads of any app, so onReceive drops broadcasts whose id differs.
     */
    private long downloadId = -1L;

    // init
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // create view
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);

        // set action bar
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        } else {
            CacheLogger.warn("UpdateActivity", "ActionBar == null");
        }

        // The dialog goes up before the download starts; startDownload may finish the activity at
        // once on failure, and onDestroy then dismisses it.
        showProgressDialog("正在下载...");

        startDownload();
    }

    // clean
    @Override
    public void onDestroy() {
        CacheLogger.debug("UpdateActivity", "onDestroy");

        super.onDestroy();

        // unregisterReceiver throws for a receiver that was never registered, so it runs only when
        // startDownload got as far as registering.
        if (null != downloadReceiver) {
            this.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (null != progressDialog) {
            // Dismiss can throw if the window is already gone; the failure is only logged so
            // cleanup still clears the field.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                CacheLogger.warn("UpdateActivity", "dismiss e=" + e);
            }
            progressDialog = null;
        }
    }

    // back
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Leaving this way only releases the receiver and dialog in onDestroy; nothing here
            // removes the queued download.
            this.finish();
        } else {
            CacheLogger.warn("UpdateActivity", "unkonwn onOptionsItemSelected");
        }
        return super.onOptionsItemSelected(item);
    }

    // start download, call in UI thread
    // result -> onReceive
    private void startDownload() {
        try {
            String downloadUrl = "https://d.vendor-app.example/app.apk";
            Uri uri = Uri.parse(downloadUrl);

            DownloadManager downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
            if (null == downloadManager) {
                CacheLogger.warn("UpdateActivity", "downloadManager == null");
                Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show();
                this.finish();
                return;
            }

            DownloadManager.Request request = new DownloadManager.Request(uri);

            request.setTitle("新版麻雀加速器");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // An earlier file at this path is removed first, otherwise a stale APK would pass the
            // existence checks in onReceive and installApk even if this download failed; a failed
            // delete is only logged and the download still goes ahead.
            File apkFile = getApkFile();
            if (apkFile.exists()) {
                if (!apkFile.delete()) {
                    CacheLogger.warn("UpdateActivity", "delete fail");
                }
            }
            request.setDestinationUri(Uri.fromFile(apkFile));

            // enqueue returns at once; the download runs in the system service and its end arrives
            // later as a broadcast to DownloadReceiver.
            downloadId = downloadManager.enqueue(request);

            // Registered after enqueue, so downloadId already holds the id the receiver compares
            // against.
            downloadReceiver = new DownloadReceiver();
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            this.registerReceiver(downloadReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The filter admits only this action, so this branch catches a null or foreign
                // action and treats it as a failure.
                if (!(null != intent.getAction() && intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))) {
                    CacheLogger.error("UpdateActivity", "not ACTION_DOWNLOAD_COMPLETE");
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                    UpdateActivity.this.finish();
                    return;
                }

                // Example: if another download finishes with id 7 while this one was enqueued as
                // 12, the broadcast is logged and dropped and the activity keeps waiting.
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                if (completedId != downloadId) {
                    CacheLogger.warn("UpdateActivity", "other download completed, id=" + completedId);
                    return;
                }

                // The broadcast is not inspected for success, so the file's presence at the
                // requested path is the test that the download produced something.
                File file = getApkFile();
                if (!file.exists()) {
                    CacheLogger.error("UpdateActivity", "!file.exists, file=" + file);
                    Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
                    UpdateActivity.this.finish();
                    return;
                }

                installApk();
            } catch (Exception e) {
                CacheLogger.error("UpdateActivity", "install apk fail, e=" + e);
                Toast.makeText(context, "下载错误", Toast.LENGTH_SHORT).show();
                UpdateActivity.this.finish();
            }
        }
    }

    /**
     * Every step uses this one fixed name in the external cache directory, so the download target
     * and the file later checked and installed are the same path.
     */
    private File getApkFile() {
        File externalCacheDir = this.getExternalCacheDir();
        File externalFile = new File(externalCacheDir, "mqjsq.apk");
        CacheLogger.info("UpdateActivity", "getApkFile=" + externalFile);
        return externalFile;
    }

    private void installApk() {
        try {
            // Checked again here because onActivityResult also calls this method after the install
            // permission is granted.
            File file = getApkFile();
            if (!file.exists()) {
                CacheLogger.error("UpdateActivity", "!file.exists, file=" + file);
                Toast.makeText(this, "升级文件不存在", Toast.LENGTH_SHORT).show();
                this.finish();
                return;
            }

            if (!isSignedLikeThisApp(file)) {
                CacheLogger.error("UpdateActivity", "apk package or signature mismatch, file=" + file);
                Toast.makeText(this, "安装错误", Toast.LENGTH_SHORT).show();
                this.finish();
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // file:// uris cannot be shared from Android N on, a content uri is used instead
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must match a FileProvider declared for this app, otherwise
                // getUriForFile throws and the catch below ends the screen.
                Uri contentUri = FileProvider.getUriForFile(this, "com.mqjsq.fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Without the unknown-sources grant, the settings page for this package opens
                    // with request code 1, and onActivityResult calls installApk again when the
                    // user returns.
                    boolean hasInstallPermission = this.getPackageManager().canRequestPackageInstalls();
                    if (!hasInstallPermission) {
                        Uri packageUri = Uri.parse("package:" + this.getPackageName());
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                        this.startActivityForResult(permissionIntent, 1);
                        return;
                    }
                }
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }

            // Request code 2 lets onActivityResult tell the installer's return from the settings
            // page's.
            this.startActivityForResult(intent, 2);
        } catch (Exception e) {
            CacheLogger.error("UpdateActivity", "install apk fail, e=" + e);
            Toast.makeText(this, "安装错误", Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    // the apk must be this app's package, signed with the same certificates as this app
    private boolean isSignedLikeThisApp(File file) {
        try {
            PackageManager packageManager = this.getPackageManager();
            // A file that cannot be parsed yields null and counts as a mismatch, as does a
            // different package name.
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (null == archiveInfo || null == archiveInfo.signatures || !this.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo ownInfo = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
            if (null == ownInfo.signatures) {
                return false;
            }
            // Compared as sets, so order and duplicates don't matter: archive {A} against own {A}
            // matches, archive {A, B} against own {A} does not.
            return new HashSet<>(Arrays.asList(archiveInfo.signatures)).equals(new HashSet<>(Arrays.asList(ownInfo.signatures)));
        } catch (Exception e) {
            CacheLogger.error("UpdateActivity", "check apk fail, e=" + e);
            return false;
        }
    }

    private void showProgressDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.alert_progress_dialog);
        // Not cancelable, so back and outside touches never close it; the key listener returns
        // false and only adds a toast.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK: {
                        // Repeat count 0 limits the toast to the first event of a held back key.
                        if (0 == keyEvent.getRepeatCount()) {
                            Toast.makeText(UpdateActivity.this, "正在下载, 请稍后", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
                return false;
            }
        });

        // An earlier dialog is dismissed before its reference is overwritten, so it does not stay
        // on screen.
        if (null != progressDialog) {
            CacheLogger.warn("UpdateActivity", "mAlertProgressDialog != null");
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                CacheLogger.warn("UpdateActivity", "dismiss e=" + ex);
            }
        }

        progressDialog = builder.create();
        progressDialog.show();

        // The text view is looked up after show() because the custom layout is inflated then; a
        // null or empty message keeps the layout's own text.
        if (null != message && !"".equals(message)) {
            TextView textView = progressDialog.findViewById(R.id.alert_progress_text);
            if (null != textView) {
                textView.setText(message);
            } else {
                CacheLogger.warn("UpdateActivity", "textView == null");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        CacheLogger.debug("UpdateActivity", "requestCode=" + requestCode + " resultCode=" + resultCode);

        // The screen finishes after the installer returns, with a failure toast unless the result
        // was RESULT_OK.
        if (requestCode == 2) {
            if (Activity.RESULT_OK != resultCode) {
                Toast.makeText(this, "安装失败", Toast.LENGTH_SHORT).show();
            }
            this.finish();
        } else if (requestCode == 1) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                CacheLogger.warn("UpdateActivity", "Build.VERSION.SDK_INT < Build.VERSION_CODES.O");
                Toast.makeText(this, "系统版本不符", Toast.LENGTH_SHORT).show();
            } else {
                // The grant is read afresh; if granted and the APK is still there, installApk runs
                // again and reaches the installer, so this path returns without finishing.
                boolean hasInstallPermission = this.getPackageManager().canRequestPackageInstalls();
                if (hasInstallPermission) {
                    File file = getApkFile();
                    if (file.exists()) {
                        installApk();
                        return;
                    }
                    Toast.makeText(this, "APK文件不存在", Toast.LENGTH_SHORT).show();
                    CacheLogger.error("UpdateActivity", "!file.exists, file=" + file);
                } else {
                    CacheLogger.warn("UpdateActivity", "!hasInstallPermission");
                    Toast.makeText(this, "请同意安装", Toast.LENGTH_SHORT).show();
                }
            }
            // Reached for a refused grant, a missing file or a pre-O system, each ending the
            // screen.
            this.finish();
        } else {
            CacheLogger.warn("UpdateActivity", "requestCode=" + requestCode);
            Toast.makeText(this, "出现错误", Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }
}
