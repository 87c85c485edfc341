/*
 * Base class for the two main screens, which call openAdUrl as the last step of onCreate so an ad
 * link passed in the start intent opens on top of the web app.
 */
package com.velvefen.customer.activities;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

public class BaseActivity extends AppCompatActivity {
    // A main screen started from the splash ad opens its adUrl: type 1 in the browser, any other type over it
    protected void openAdUrl() {
        String adUrl = getIntent().getStringExtra("adUrl");

        // A missing or empty adUrl extra opens nothing.
        if (TextUtils.isEmpty(adUrl)) {
            return;
        }

        // A missing adUrlType reads as 0, so the link opens inside the app.
        if (getIntent().getIntExtra("adUrlType", 0) == 1) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl)));
        } else {
            startActivity(new Intent(this, WebPageActivity.class).putExtra("url", adUrl));
        }
    }
}
