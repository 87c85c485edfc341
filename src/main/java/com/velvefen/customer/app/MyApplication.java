/*
 * Keeps the running Application in a static field so code without a Context, such as ToastUtils,
 * can reach it, and prepares PrefsUtils at process start.
 */
package com.velvefen.customer.app;

import android.app.Application;

import com.velvefen.customer.util.PrefsUtils;

public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        PrefsUtils.init(this);
    }
}
