/*
 * Tests the start screen's update flow against the mock server. A newer manifest version brings up
 * the update dialog, while the same version or a server error goes to the main screen. No network
 * shows a refresh button instead of a request. The dialog's buttons lead to install, a browser
 * fallback or the main screen. NEWER is the base manifest, edited with replace in each test.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.StartActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class UpdateTest extends AppTest {
    private static final String MAIN = MainNoX5Activity.class.getName();

    /**
     * One patch above the default manifest's 1.0.0, with the apk url pointing at a stub file.
     */
    private static final String NEWER = "{\"version\": \"1.0.1\", \"url\": \"http://localhost:8000/customer.apk\", \"des\": \"修复已知问题\", \"adImgUrl\": \"\"}";

    private static AlertDialog updateDialog() throws InterruptedException {
        // The manifest is read on UpdateThread, so the dialog appears only after the looper
        // handles its message.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        manifest = NEWER;
        launch(true);
        AlertDialog dialog = updateDialog();
        assertEquals("检测到新版本", shadowOf(dialog).getTitle().toString());
        // The des text follows a fixed heading line.
        assertEquals("更新内容如下：\n修复已知问题", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void emptyDescriptionSaysANewVersionIsFound() throws Exception {
        manifest = NEWER.replace("修复已知问题", "");
        launch(true);
        // With an empty des, the message is only the title text.
        assertEquals("检测到新版本", shadowOf(updateDialog()).getMessage().toString());
    }

    @Test
    public void versionsCompareAsNumbers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the installed versionName. Against 1.0.10 the result proves the numeric comparison,
        // since a text comparison would rank 1.0.10 below 1.0.9.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.9";
        manifest = NEWER.replace("1.0.1", "1.0.10");
        launch(true);
        // Passing only requires the dialog to appear within until's limit.
        updateDialog();
    }

    @Test
    public void sameVersionOrServerErrorGoesToTheMainScreen() throws Exception {
        // Same version as the default manifest, so straight to the main screen.
        launch(true);
        until(() -> started(MAIN).size() == 1);
        // null makes the stub answer 500, so the fetch throws and the no-update path runs.
        manifest = null;
        StartActivity activity = launch(true);
        // The count reaches 2 because starts still holds this test's first main-screen start.
        until(() -> started(MAIN).size() == 2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNetworkShowsRefreshWhichChecksAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, NetworkUtils reports none.
        shadowOf(cm).setActiveNetworkInfo(null);
        StartActivity activity = launch(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_textview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flush_btn).getVisibility());
        // Gives any request time to reach the server, so zero requests means the check was never
        // started.
        Thread.sleep(300);
        assertEquals(0, server.getRequestCount());

        shadowOf(cm).setActiveNetworkInfo(network);
        activity.findViewById(R.id.flush_btn).performClick();
        // Refresh hides itself at once when tapped with the network back.
        assertEquals(View.GONE, activity.findViewById(R.id.flush_btn).getVisibility());
        until(() -> started(MAIN).size() == 1);
    }

    @Test
    public void apkNotSignedLikeTheAppIsOpenedInTheBrowser() throws Exception {
        manifest = NEWER;
        StartActivity activity = launch(true);
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // The same length as the stub shows the whole apk was written into the app's files dir
        // before the fallback.
        assertEquals(new File("stubs/server/customer.apk").length(), new File(activity.getFilesDir(), "customer.apk").length());
        assertEquals("http://localhost:8000/customer.apk", started(Intent.ACTION_VIEW).get(0).getDataString());
    }

    @Test
    public void apkSignedLikeTheAppIsInstalled() throws Exception {
        manifest = NEWER;
        StartActivity activity = launch(true);
        PackageInfo apk = new PackageInfo();
        apk.packageName = activity.getPackageName();
        // The archive and the installed package are given the same signature, so the apk counts as
        // signed like the app.
        apk.signatures = new Signature[]{new Signature("0a0b0c")};
        // Registered for the path the download writes to, before the button is tapped.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(new File(activity.getFilesDir(), "customer.apk").getPath(), apk);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(apk.packageName).signatures = apk.signatures;
        // Permits install requests, the permission Android 8 and later asks about before
        // installing.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> started(Intent.ACTION_INSTALL_PACKAGE).size() == 1);
        // The install intent carries the standard apk MIME type.
        assertEquals("application/vnd.android.package-archive", started(Intent.ACTION_INSTALL_PACKAGE).get(0).getType());
        // The install path shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadIsOpenedInTheBrowser() throws Exception {
        // missing.apk is not in stubs/server, so the dispatcher answers 404.
        manifest = NEWER.replace("customer.apk", "missing.apk");
        launch(true);
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> started(Intent.ACTION_VIEW).size() == 1);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertEquals("http://localhost:8000/missing.apk", started(Intent.ACTION_VIEW).get(0).getDataString());
    }

    @Test
    public void cancelGoesToTheMainScreen() throws Exception {
        manifest = NEWER;
        StartActivity activity = launch(true);
        // Cancel skips the update, opens the main screen and finishes the start screen.
        updateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(() -> started(MAIN).size() == 1);
        assertTrue(activity.isFinishing());
    }
}
