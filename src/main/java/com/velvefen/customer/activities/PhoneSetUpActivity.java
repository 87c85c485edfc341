/*
 * Picks a device-specific phone settings guide by matching Build.MANUFACTURER case-insensitively,
 * and puts a matching title in the header. After the branch, the title, back button and header bar
 * are all looked up by the same ids, so every layout used here must contain them. The header and
 * the status bar are then tinted with the color string stored under status_bar_color.
 */
package com.velvefen.customer.activities;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaeger.library.StatusBarUtil;
import com.velvefen.customer.R;
import com.velvefen.customer.util.PrefsUtils;

public class PhoneSetUpActivity extends AppCompatActivity {
    private TextView titleView;

    private RelativeLayout headerLayout;

    private Button backButton;

    private String manufacturer = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so it comes ahead of
        // super.onCreate and every setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        manufacturer = Build.MANUFACTURER;

        if (manufacturer.equalsIgnoreCase("HUAWEI")) {
            setContentView(R.layout.activity_phonesetup_huawei);

            titleView = findViewById(R.id.head_titleView);

            titleView.setText("华为手机设置");
        } else if (manufacturer.equalsIgnoreCase("OPPO")) {
            setContentView(R.layout.activity_phontsetup_oppo);

            titleView = findViewById(R.id.head_titleView);

            titleView.setText("OPPO手机设置");
        } else if (manufacturer.equalsIgnoreCase("VIVO")) {
            setContentView(R.layout.activity_phonesetup_vivo);

            titleView = findViewById(R.id.head_titleView);

            titleView.setText("VIVO手机设置");
        } else if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            setContentView(R.layout.activity_phonesetup_xiaomi);

            titleView = findViewById(R.id.head_titleView);

            titleView.setText("小米手机设置");
        } else if (manufacturer.equalsIgnoreCase("Meizu")) {
            setContentView(R.layout.activity_phonesetup_meizu);

            titleView = findViewById(R.id.head_titleView);

            titleView.setText("魅族手机设置");
        } else if (manufacturer.equalsIgnoreCase("三星") || manufacturer.equalsIgnoreCase("samsung")) {
            setContentView(R.layout.activity_phonesetup_sansung);

            titleView = findViewById(R.id.head_titleView);

            titleView.setText("三星手机设置");
        } else {
            setContentView(R.layout.activity_phontsetup_oppo);

            titleView = findViewById(R.id.head_titleView);

            titleView.setText("通用手机设置");
        }

        // The back button only closes this screen.
        backButton = findViewById(R.id.head_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        headerLayout = findViewById(R.id.rl_header);

        // A missing or malformed stored color makes Color.parseColor throw. The header and status
        // bar then keep their default colors and only the stack trace is printed.
        try {
            headerLayout.setBackgroundColor(Color.parseColor(PrefsUtils.getString("status_bar_color")));

            StatusBarUtil.setColor(this, Color.parseColor(PrefsUtils.getString("status_bar_color")), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
