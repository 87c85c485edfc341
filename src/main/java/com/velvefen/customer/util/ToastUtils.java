/*
 * Shows a short toast through the application context so callers need no Context.
 * MyApplication.onCreate must have run first.
 */
package com.velvefen.customer.util;

import android.widget.Toast;

import com.velvefen.customer.app.MyApplication;

public class ToastUtils {
    public static void showToast(String message) {
        Toast.makeText(MyApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }
}
