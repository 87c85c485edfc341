/*
 * Robolectric tests of the splash ad. Each test starts the app with the agreement accepted and a
 * manifest carrying a 3-second ad. It waits for the start screen to launch AdActivity and replays
 * that start. It then drives the countdown, the skip label and a tap on the picture, checking each
 * time that the main screen opens exactly once.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvefen.customer.activities.AdActivity;
import com.velvefen.customer.activities.MainNoX5Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class AdTest extends AppTest {
    /**
     * The main screen the ad hands over to in these runs.
     */
    private static final String MAIN = MainNoX5Activity.class.getName();

    // The start screen's update check stores the manifest's ad, then opens the splash ad
    private ActivityController<AdActivity> adScreen() throws Exception {
        // adTime 3 gives the first label "3 跳过" and adUrlType 1 asks for the browser. AppTest's
        // dispatcher serves the image from stubs/server.
        manifest = "{\"version\": \"1.0.0\", \"adImgUrl\": \"http://localhost:8000/ad.jpg\", \"adTime\": 3, \"adUrlType\": 1, \"adUrl\": \"https://o2o.vendor.example/wap/goods/7\"}";
        launch(true);
        // The update check runs on its own thread, so until idles the main looper while polling.
        until(() -> started(AdActivity.class.getName()).size() == 1);
        // Robolectric only records the start, so the captured intent is fed to a new controller to
        // get a live AdActivity.
        return Robolectric.buildActivity(AdActivity.class, started(AdActivity.class.getName()).get(0)).setup();
    }

    private static String skipText(AdActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_enter)).getText().toString();
    }

    @Test
    public void adCountsDownThenOpensTheMainScreenOnce() throws Exception {
        AdActivity activity = adScreen().get();
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_ad)).getDrawable());
        assertEquals("3 跳过", skipText(activity));
        // One second of looper time moves the label from 3 to 2, and five more carry the timer
        // past its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2 跳过", skipText(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A count of exactly one shows the finish did not open a second main screen.
        assertEquals(1, started(MAIN).size());
    }

    @Test
    public void skipOpensTheMainScreen() throws Exception {
        AdActivity activity = adScreen().get();
        // Skipping opens the main screen at once, without any looper time passing.
        activity.findViewById(R.id.tv_enter).performClick();
        assertEquals(1, started(MAIN).size());
    }

    @Test
    public void tapOnThePictureOpensTheMainScreenWithTheAdUrl() throws Exception {
        ActivityController<AdActivity> ad = adScreen();
        ad.get().findViewById(R.id.iv_ad).performClick();
        // If the tap finished the screen, it is driven through pause, stop and destroy as the
        // system would do. The count of one after five more seconds then shows no later tick opens
        // the main screen again.
        if (ad.get().isFinishing()) {
            ad.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent main = started(MAIN).get(0);
        // The link and its type reach the main screen as the extras BaseActivity.openAdUrl reads.
        assertEquals("https://o2o.vendor.example/wap/goods/7", main.getStringExtra("adUrl"));
        assertEquals(1, main.getIntExtra("adUrlType", 0));
        assertEquals(1, started(MAIN).size());
    }
}
