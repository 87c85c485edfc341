/*
 * One shared, stateless instance serves every caller. fullScreenUseStatus sets the window's cutout
 * mode and status-bar flags according to the API level, then runs the optional callback on the
 * same thread. Work in the callback therefore sees the flags already applied.
 */
package com.velvefen.customer.notch;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

// Lays a screen out under a transparent status bar, and into the display cutout on Android 9+
public class NotchTools {
    private static final NotchTools FULL_SCREEN_TOOLS = new NotchTools();

    public static NotchTools getFullScreenTools() {
        return FULL_SCREEN_TOOLS;
    }

    public void fullScreenUseStatus(Activity activity, Runnable callback) {
        Window window = activity.getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();

            // SHORT_EDGES lets content extend into a cutout on the short edges of the screen,
            // which in portrait is the top.
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

            window.setAttributes(params);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // A transparent colour needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set above; without it
            // the colour has no effect.
            window.setStatusBarColor(Color.TRANSPARENT);

            // LAYOUT_FULLSCREEN draws content under the status bar, and LAYOUT_STABLE keeps the
            // insets fixed while bars show or hide.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            // Before Lollipop the bar colour cannot be set, so the translucent-status flag is used
            // to draw under it.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // A null callback is allowed and is simply skipped.
        if (callback != null) {
            callback.run();
        }
    }
}
