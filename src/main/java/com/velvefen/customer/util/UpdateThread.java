/*
 * Runs as its own thread: fetches the manifest JSON, stores its splash-ad fields and image,
 * compares versions and posts a message to the handler. Every path ends in exactly one message,
 * either 2011 after the return or 2012 at the end, so the start screen always gets an answer.
 * fetch serves both the manifest and the ad image through one client.
 */
package com.velvefen.customer.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.velvefen.customer.app.MyApplication;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// Reads the update manifest: stores its splash ad, then sends 2011 (a newer version) or 2012 (none, or a failure)
public class UpdateThread extends Thread {
    private final OkHttpClient client = new OkHttpClient();

    private final Handler handler;

    /**
     * The installed version name, compared with the manifest's version.
     */
    private final String version;

    private final String url;

    public UpdateThread(Handler handler, String version, String url) {
        this.handler = handler;
        this.version = version;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            // The body is decoded as UTF-8 before parsing. An HTTP error, bad JSON or a missing
            // version all throw and end in 2012.
            JSONObject manifest = new JSONObject(new String(fetch(url), "UTF-8"));

            // Runs before the version check, so the ad is stored whether or not an update is
            // offered. A failed image download skips the check and sends 2012.
            saveAd(manifest);

            if (isNewer(manifest.getString("version"), version)) {
                // The message object is the download url. getString throws if the url is absent,
                // which also leads to 2012.
                Message msg = handler.obtainMessage(2011, manifest.getString("url"));

                Bundle b = new Bundle();

                // optString gives an empty string when des is absent.
                b.putString("des", manifest.optString("des"));

                msg.setData(b);

                handler.sendMessage(msg);

                // Returning here skips the 2012 below, so only one message goes out.
                return;
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }

        handler.sendEmptyMessage(2012);
    }

    private void saveAd(JSONObject manifest) throws IOException {
        String adImgUrl = manifest.optString("adImgUrl");

        // With no image url, the previous ad.jpg is neither replaced nor removed.
        if (!TextUtils.isEmpty(adImgUrl)) {
            // Always the same file in the app's private files dir, overwritten by each new ad.
            File file = new File(MyApplication.getInstance().getFilesDir(), "ad.jpg");

            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(fetch(adImgUrl));
            }
        }

        // Fields are stored even when empty. optInt gives 0 for a missing adTime or adUrlType, and
        // type 0 opens the ad inside the app in BaseActivity.openAdUrl.
        PrefsUtils.putString("adImgUrl", adImgUrl);

        PrefsUtils.putInt("adTime", manifest.optInt("adTime"));

        PrefsUtils.putInt("adUrlType", manifest.optInt("adUrlType"));

        PrefsUtils.putString("adUrl", manifest.optString("adUrl"));
    }

    private byte[] fetch(String address) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(address).build()).execute()) {
            // Any non-2xx answer becomes an IOException carrying the code and address, for example
            // a 404 for a missing stub file.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + address);
            }

            // The whole body is read into memory before try-with-resources closes the response.
            return response.body().bytes();
        }
    }

    // Compares dotted versions part by part as numbers: 1.0.10 is newer than 1.0.9
    static boolean isNewer(String remote, String local) {
        // Missing parts count as 0, so 1.0 equals 1.0.0 and is not newer. A non-numeric part such
        // as 1.0-beta throws NumberFormatException, which run turns into 2012.
        String[] r = remote.trim().split("\\.");
        String[] l = local.trim().split("\\.");

        for (int i = 0; i < Math.max(r.length, l.length); i++) {
            int a = i < r.length ? Integer.parseInt(r[i]) : 0;
            int b = i < l.length ? Integer.parseInt(l[i]) : 0;

            if (a != b) {
                return a > b;
            }
        }

        // Equal versions are not newer.
        return false;
    }
}
