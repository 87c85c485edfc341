/*
 * Tests the two main screens and the web bridge. Both screens load the index page with the
 * expected settings and bridge, and ad extras open either inside the app or in the browser. The
 * bridge's save-image, status-bar colour and phone set-up calls reach storage, toasts and
 * PhoneSetUpActivity. main() builds MainNoX5Activity with chosen ad extras, and webView() pulls
 * the platform view out of either screen so Robolectric's web view shadow can read it.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;
import com.velvefen.customer.activities.PhoneSetUpActivity;
import com.velvefen.customer.activities.WebAppInterface;
import com.velvefen.customer.activities.WebPageActivity;
import com.velvefen.customer.util.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MainScreenTest extends AppTest {
    /**
     * Must equal R.string.url_index, which both screens load.
     */
    private static final String INDEX = "https://o2o.vendor.example/wap/index/1024";

    // The platform web view of a main screen (inside the X5 one on MainX5Activity)
    private static WebView webView(Activity activity) {
        // Both screens pass their web view to setContentView, so it is the content root's only
        // child.
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // On the X5 screen getView returns the view the wrapper renders with, which the cast
        // expects to be a platform WebView.
        return (WebView) (view instanceof com.tencent.smtt.sdk.WebView ? ((com.tencent.smtt.sdk.WebView) view).getView() : view);
    }

    private static MainNoX5Activity main(String adUrl, int adUrlType) {
        // A null adUrl makes openAdUrl return at once, which the bridge tests rely on.
        Intent intent = new Intent().putExtra("adUrl", adUrl).putExtra("adUrlType", adUrlType);
        return Robolectric.buildActivity(MainNoX5Activity.class, intent).setup().get();
    }

    @Test
    public void mainScreenLoadsTheWebApp() {
        // Built without extras, so no ad opens.
        WebView web = webView(Robolectric.buildActivity(MainNoX5Activity.class).setup().get());
        assertEquals(INDEX, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" /APPBT_ANDROID"));
        assertTrue(shadowOf(web).getJavascriptInterface("android") instanceof WebAppInterface);
    }

    @Test
    public void adUrlOpensInTheWebPageScreenOrTheBrowser() {
        // Type 0 goes to WebPageActivity with a url extra, while type 1 is a plain ACTION_VIEW
        // whose data is the url.
        main("https://o2o.vendor.example/wap/goods/7", 0);
        assertEquals("https://o2o.vendor.example/wap/goods/7", started(WebPageActivity.class.getName()).get(0).getStringExtra("url"));
        main("https://o2o.vendor.example/wap/goods/8", 1);
        assertEquals("https://o2o.vendor.example/wap/goods/8", started(Intent.ACTION_VIEW).get(0).getDataString());
    }

    @Test
    public void x5MainScreenLoadsTheWebApp() {
        assertEquals(INDEX, shadowOf(webView(Robolectric.buildActivity(MainX5Activity.class).setup().get())).getLastLoadedUrl());
    }

    @Test
    public void saveImageDownloadsIntoTheAppFolder() throws Exception {
        // The bridge object is taken back from the shadow and called directly, as page script
        // would call it.
        WebAppInterface android = (WebAppInterface) shadowOf(webView(main(null, 0))).getJavascriptInterface("android");
        android.saveImage("http://localhost:8000/ad.jpg");
        File dir = new File(Environment.getExternalStorageDirectory(), "Velvefen");
        // The download runs off the main thread, so until waits for exactly one non-empty file in
        // the Velvefen folder on external storage.
        until(() -> dir.list() != null && dir.list().length == 1 && dir.listFiles()[0].length() > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void failedSaveClosesTheProgressDialogAndSaysWhy() throws Exception {
        WebAppInterface android = (WebAppInterface) shadowOf(webView(main(null, 0))).getJavascriptInterface("android");
        android.saveImage("http://localhost:8000/missing.jpg");
        // A 404 for missing.jpg closes the progress dialog and gives the save-failed toast.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("图片保存失败！请退出重试", ShadowToast.getTextOfLatestToast());
        // With the server down the connection itself fails, which gives the no-network message
        // instead.
        server.shutdown();
        android.saveImage("http://localhost:8000/ad.jpg");
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("无法链接网络！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneSetUpShowsTheMakersGuideInTheStoredColour() throws Exception {
        MainNoX5Activity main = main(null, 0);
        WebAppInterface android = (WebAppInterface) shadowOf(webView(main)).getJavascriptInterface("android");
        // Called on the test's main thread, so runOnUiThread runs each call at once.
        android.setStatusBarColor("#FF5722");
        android.openPhoneSetUp();
        until(() -> started(PhoneSetUpActivity.class.getName()).size() == 1);
        assertEquals("#FF5722", PrefsUtils.getString("status_bar_color"));
        // 0xFFFF5722 is #FF5722 with the full alpha that parseColor adds.
        assertEquals(0xFFFF5722, main.getWindow().getStatusBarColor());

        // Pairs of Build.MANUFACTURER and expected title; a maker not listed gets the generic
        // page.
        String[][] makers = {{"HUAWEI", "华为手机设置"}, {"samsung", "三星手机设置"}, {"Nokia", "通用手机设置"}};
        for (String[] maker : makers) {
            // Set before each build so the new activity sees this maker.
            ShadowBuild.setManufacturer(maker[0]);
            // The same recorded intent is reused for every maker.
            PhoneSetUpActivity setUp = Robolectric.buildActivity(PhoneSetUpActivity.class, started(PhoneSetUpActivity.class.getName()).get(0)).setup().get();
            assertEquals(maker[1], ((TextView) setUp.findViewById(R.id.head_titleView)).getText().toString());
            // The intent carries no colour, so the header must take it from the stored
            // status_bar_color.
            assertEquals(0xFFFF5722, ((ColorDrawable) setUp.findViewById(R.id.rl_header).getBackground()).getColor());
            setUp.findViewById(R.id.head_back_button).performClick();
            assertTrue(setUp.isFinishing());
        }
    }
}
