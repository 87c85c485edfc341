/*
 * In-app page viewer: it loads the URL passed in the "url" extra and shows the "title" extra in
 * the header. The back button closes the activity. WebView settings are applied before the page
 * loads, so the first request already uses them.
 */
package com.velvefen.customer.activities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvefen.customer.R;

public class WebPageActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView titleView;

    private RelativeLayout headerLayout;

    private WebView webView;

    private Button backButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_page);

        initViews();
    }

    private void initViews() {
        backButton = findViewById(R.id.head_back_button);

        backButton.setOnClickListener(this);

        titleView = findViewById(R.id.head_titleView);

        headerLayout = findViewById(R.id.rl_header);

        webView = findViewById(R.id.web_view);

        configureWebSettings();

        String title = getIntent().getStringExtra("title");

        titleView.setText(title);

        String url = getIntent().getStringExtra("url");

        // The page loads only after configureWebSettings, so JavaScript, storage and the user
        // agent are in effect for the first request.
        webView.loadUrl(url);
    }

    private void configureWebSettings() {
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        webSettings.setDatabaseEnabled(true);

        // 大多数网站改自适应
        webSettings.setUseWideViewPort(true);

        webSettings.setLoadWithOverviewMode(true);

        // The geolocation database is kept in an app-private directory named "database".
        String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

        webSettings.setGeolocationDatabasePath(dir);

        webSettings.setAppCacheEnabled(true);

        // App caching is enabled, but LOAD_NO_CACHE makes every load come from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 支持文件读取
        webSettings.setAllowFileAccess(true);

        webSettings.setDomStorageEnabled(true);

        webSettings.setGeolocationEnabled(true);

        // 设置编码
        webSettings.setDefaultTextEncodingName("UTF-8");

        webSettings.setSaveFormData(false);

        // Keeps the default user agent and appends a fixed app token to it.
        String ua = webSettings.getUserAgentString();

        webSettings.setUserAgentString(ua + " /APPBT_ANDROID");

        // With zoom support off, the built-in zoom controls enabled below have no visible effect.
        webSettings.setSupportZoom(false);

        webSettings.setBuiltInZoomControls(true);

        // Mixed content mode only exists from API 21. Compatibility mode allows some insecure
        // subresources on secure pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Remote WebView debugging is turned on only when the app is built debuggable, and only
        // from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setVerticalFadingEdgeEnabled(false);

        webView.setVerticalScrollBarEnabled(false);

        webView.setHorizontalScrollBarEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.head_back_button:
                finish();

                break;
        }
    }
}
