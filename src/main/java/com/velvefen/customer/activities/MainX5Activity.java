/*
 * Mirrors MainNoX5Activity step for step, using the X5 classes whose API matches the platform one.
 * It builds the view, applies the same settings, user-agent suffix and "android" bridge, loads the
 * index page and follows any ad link. The view is destroyed in onDestroy.
 */
package com.velvefen.customer.activities;

import android.os.Bundle;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.velvefen.customer.R;

// The main screen below Android 8: the web app in the Tencent X5 web view
public class MainX5Activity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);

        setContentView(webView);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);

        // Uses the same suffix as the platform screen, so the web app sees the same marker on
        // either engine.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " /APPBT_ANDROID");

        webView.setWebViewClient(new WebViewClient());

        // Uses the same bridge class as the platform screen, so page script calls the same methods
        // on both.
        webView.addJavascriptInterface(new WebAppInterface(this), "android");

        webView.loadUrl(getString(R.string.url_index));

        // Called after the load has started, so an ad opens over the main screen.
        openAdUrl();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();

        super.onDestroy();
    }
}
