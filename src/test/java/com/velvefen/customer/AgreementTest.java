/*
 * Tests the first-launch agreement dialog on the start screen. launch(false) stores agree as
 * false, so the dialog shows. Agreeing stores the flag and continues through the update check to
 * the main screen, and disagreeing finishes the app. The document links open WebPageActivity with
 * fixed urls and titles. Back must be pressed twice to leave.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.StartActivity;
import com.velvefen.customer.activities.WebPageActivity;
import com.velvefen.customer.util.PrefsUtils;
import com.velvefen.customer.views.AgreementDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AgreementTest extends AppTest {
    private static AgreementDialog dialog(StartActivity activity) {
        // On a first launch the agreement dialog is the only fragment, so the first one is taken.
        return (AgreementDialog) activity.getSupportFragmentManager().getFragments().get(0);
    }

    private static void click(StartActivity activity, int id) {
        // The fragment's views live in its dialog window, so lookups go through getDialog.
        dialog(activity).getDialog().findViewById(id).performClick();
    }

    @Test
    public void agreeIsStoredAndGoesOnToTheUpdateCheck() throws Exception {
        StartActivity activity = launch(false);
        AgreementDialog dialog = dialog(activity);
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(dialog.isCancelable());

        click(activity, R.id.btn_agree);
        // The choice lands under the same agree key that launch writes.
        assertTrue(PrefsUtils.getBoolean("agree", false));
        // The update check runs off the main thread, so until idles the looper. Reaching the main
        // screen shows the check ended on the no-update path.
        until(() -> !dialog.isAdded() && started(MainNoX5Activity.class.getName()).size() == 1);
        // The single request is the manifest. The default manifest has an empty adImgUrl, so no
        // image is fetched.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void disagreeClosesTheApp() {
        StartActivity activity = launch(false);
        click(activity, R.id.btn_disagree);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchesSkipTheDialog() {
        // With agree already true, no fragment is added at all.
        assertTrue(launch(true).getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void documentsOpenInTheWebPageScreen() {
        StartActivity activity = launch(false);
        click(activity, R.id.tv_user_agreement);
        click(activity, R.id.tv_privacy_policy);
        // The dialog is still up after both links.
        assertTrue(dialog(activity).getDialog().isShowing());

        Intent user = started(WebPageActivity.class.getName()).get(0);
        // started returns intents in start order, so index 0 is the user agreement and index 1 the
        // privacy policy.
        Intent privacy = started(WebPageActivity.class.getName()).get(1);
        assertEquals("https://o2o.vendor.example/wap/agreement/1024/1", user.getStringExtra("url"));
        assertEquals("用户协议", user.getStringExtra("title"));
        assertEquals("https://o2o.vendor.example/wap/agreement/1024/0", privacy.getStringExtra("url"));
        assertEquals("隐私政策", privacy.getStringExtra("title"));

        // The recorded intent is fed to a real WebPageActivity to check its title bar, loaded url
        // and back button.
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, user).setup().get();
        assertEquals("用户协议", ((TextView) page.findViewById(R.id.head_titleView)).getText().toString());
        assertEquals(user.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Compatibility mode lets the https page load some http subresources.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, ((WebView) page.findViewById(R.id.web_view)).getSettings().getMixedContentMode());
        page.findViewById(R.id.head_back_button).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void backTwiceLeaves() {
        StartActivity activity = launch(false);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows the toast and leaves the activity running; the second
        // press finishes it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
