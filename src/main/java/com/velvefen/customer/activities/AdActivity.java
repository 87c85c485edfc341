/*
 * Shows a full-screen ad image from the app's files directory with a skip label that counts down,
 * then moves on to the main screen. The duration, the click target and its type are read from
 * stored preferences once, in onCreate. The countdown ending and a tap on the label both go
 * through enterMain. A tap on the image also forwards the ad URL and its type. onDestroy cancels
 * the timer so it cannot fire after the activity has left.
 */
package com.velvefen.customer.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvefen.customer.R;
import com.velvefen.customer.util.PrefsUtils;
import com.velvefen.customer.util.SkipTimer;
import com.velvefen.customer.notch.NotchTools;

public class AdActivity extends BaseActivity {
    private ImageView adImage;

    private TextView skipText;

    private SkipTimer timer;

    private int adTime;

    private int adUrlType;

    private String adUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ad);

        NotchTools.getFullScreenTools().fullScreenUseStatus(this, null);

        adImage = findViewById(R.id.iv_ad);

        skipText = findViewById(R.id.tv_enter);

        skipText.setOnClickListener(this::onEnterClicked);

        // A missing key reads as 0, which gives a countdown of only the 500 ms padding.
        adTime = PrefsUtils.getInt("adTime");

        adUrlType = PrefsUtils.getInt("adUrlType");

        adUrl = PrefsUtils.getString("adUrl");

        // BitmapFactory.decodeFile returns null when the file is absent or unreadable, which
        // leaves the image view empty.
        adImage.setImageBitmap(BitmapFactory.decodeFile(getFilesDir().toString() + "/ad.jpg"));

        adImage.setOnClickListener(this::onAdClicked);

        startCountdown();
    }

    private void onEnterClicked(View view) {
        enterMain();
    }

    private void onAdClicked(View view) {
        // Android 8.0 and later opens MainNoX5Activity and older versions open MainX5Activity, the
        // same choice enterMain makes.
        Intent intent = new Intent(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MainNoX5Activity.class : MainX5Activity.class);

        intent.putExtra("adUrl", adUrl);

        intent.putExtra("adUrlType", adUrlType);

        startActivity(intent);

        finish();

        overridePendingTransition(0, 0);
    }

    private void startCountdown() {
        skipText.setText(adTime + " 跳过");

        // The extra 500 ms keeps each shown second from being cut short. For adTime 3 the total is
        // 3500 ms, and ticks near 3500, 2500 and 1500 ms floor to 3, 2 and 1.
        timer = new SkipTimer(adTime * 1000 + 500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int time = (int) (Math.floor(millisUntilFinished / 1000F));

                skipText.setText(time + " 跳过");
            }

            @Override
            public void onFinish() {
                enterMain();
            }
        };

        timer.start();
    }

    private void enterMain() {
        Intent intent = new Intent(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MainNoX5Activity.class : MainX5Activity.class);

        startActivity(intent);

        finish();

        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
        }
    }
}
