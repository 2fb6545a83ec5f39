/*
 * Follows UpdateActivity from the update dialog through download, signature check and the hand-off
 * to the installer. setUp confirms the dialog from MainActivity.startUpdate and keeps the intent
 * that opens UpdateActivity. Each test then finds the screen's DownloadManager request through its
 * private downloadId field, and complete() sends the download-complete broadcast for a chosen id
 * and runs the main looper, so the receiver has acted before the assertions. The archive checked
 * is always mqjsq.apk in the external cache directory, so each test decides the outcome by what it
 * puts there.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * UpdateActivity as the update dialog opens it. The DownloadManager here downloads nothing: the
 * test delivers the completion broadcast, as the host would, with a file it made, and tells the
 * host's package manager what a signed archive would hold (Robolectric can't read one's certificates).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Intent updateIntent;

    @Before
    public void setUp() throws Exception {
        MainActivity main = Host.<MainActivity>launch().get();
        MainActivity.startUpdate(main);
        // Confirming the dialog is what starts UpdateActivity.
        Host.click(DialogInterface.BUTTON_POSITIVE);
        updateIntent = shadowOf(main).getNextStartedActivity();
    }

    private UpdateActivity open() {
        return Robolectric.buildActivity(UpdateActivity.class, updateIntent).setup().get();
    }

    private static long downloadId(UpdateActivity activity) throws Exception {
        Field field = UpdateActivity.class.getDeclaredField("downloadId");
        field.setAccessible(true);
        return (long) field.get(activity);
    }

    private static void complete(long id) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Running the looper delivers the broadcast to the screen's receiver before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File apk(Activity activity) {
        return new File(activity.getExternalCacheDir(), "mqjsq.apk");
    }

    @Test
    public void downloadedApkIsCheckedBeforeInstalling() throws Exception {
        UpdateActivity activity = open();
        assertTrue(Host.text(Host.dialog()).contains("正在下载..."));
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(downloadId(activity));
        assertEquals("https://d.vendor-app.example/app.apk", shadowOf(request).getUri().toString());
        // The download is written straight to the file that the check later reads.
        assertEquals(Uri.fromFile(apk(activity)), shadowOf(request).getDestination());

        // this app's package, but not signed as this app is
        Files.copy(new File("target/resources.apk").toPath(), apk(activity).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // An id other than this screen's download is ignored, and the screen stays open.
        complete(downloadId(activity) + 1);
        assertFalse(activity.isFinishing());
        complete(downloadId(activity));
        // The package name matches but the signatures differ, so the screen shows the
        // install-error toast and closes.
        assertEquals("安装错误", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void apkSignedLikeThisAppGoesToTheInstaller() throws Exception {
        UpdateActivity activity = open();
        // One byte is enough: the checks read what the package manager is told below, not the
        // file's contents.
        Files.write(apk(activity).toPath(), new byte[] {1});
        // what the host's package manager reads from the archive and from the installed app
        Signature key = new Signature(new byte[] {1, 2, 3});
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[] {key};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk(activity).getAbsolutePath(), archive);
        // The installed app gets the same key, so the signatures match.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {key};
        complete(downloadId(activity));

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // The app may not install packages yet, so the screen first asks for that setting with
        // request code 1.
        assertEquals(1, settings.requestCode);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once the permission is granted and the result comes back, the screen goes on to the
        // installer.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult install = shadow.getNextStartedActivityForResult();
        assertEquals(2, install.requestCode);
        // The archive is shared with the installer through a content URI from the app's file
        // provider.
        assertEquals("content://com.mqjsq.fileprovider/update/mqjsq.apk", install.intent.getDataString());
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        assertFalse(activity.isFinishing());
        shadow.receiveResult(install.intent, Activity.RESULT_CANCELED, null);
        // A cancelled install ends the screen with the failure toast.
        assertEquals("安装失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingFileEndsTheScreen() throws Exception {
        UpdateActivity activity = open();
        complete(downloadId(activity));
        // With no file downloaded, the screen shows the missing-file toast and finishes.
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
