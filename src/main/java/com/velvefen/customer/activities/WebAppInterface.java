/*
 * Forwards three web-app calls to the screen that owns the web view. Each call is wrapped in
 * runOnUiThread because it touches views or dialogs, or starts an activity.
 */
package com.velvefen.customer.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.JavascriptInterface;

import com.jaeger.library.StatusBarUtil;
import com.velvefen.customer.util.ImageSaver;
import com.velvefen.customer.util.PrefsUtils;

// What the web app calls as "android" on both main screens; the web view calls it off the UI thread
public class WebAppInterface {
    /**
     * The main screen that built this bridge; it serves as context and as the UI thread to post
     * to.
     */
    private final Activity activity;

    public WebAppInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void saveImage(String url) {
        activity.runOnUiThread(() -> new ImageSaver(activity, url).startDownload());
    }

    @JavascriptInterface
    public void openPhoneSetUp() {
        activity.runOnUiThread(() -> activity.startActivity(new Intent(activity, PhoneSetUpActivity.class)));
    }

    @JavascriptInterface
    public void setStatusBarColor(String color) {
        activity.runOnUiThread(() -> {
            // Stored before it is applied, so PhoneSetUpActivity can later read the colour for its
            // header.
            PrefsUtils.putString("status_bar_color", color);

            // Color.parseColor throws IllegalArgumentException on a string it cannot read, and by
            // then the value has already been stored.
            StatusBarUtil.setColor(activity, Color.parseColor(color), 0);
        });
    }
}
