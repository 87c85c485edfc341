/*
 * Shared base for the Robolectric tests. Each test gets a fresh mock server on a fixed port and a
 * manifest it may replace before launching. Helpers launch the start screen, pump the main looper
 * while background threads work, and collect started activities. starts caches intents because the
 * shadow hands each one out only once.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.velvefen.customer.activities.StartActivity;
import com.velvefen.customer.util.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

// The update server on port 8000 (url_updata): /update.json answers `manifest` (500 when null), other paths stubs/server's files
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * A new server for every test instance; stopServer shuts it down so the port is free for the
     * next test.
     */
    protected final MockWebServer server = new MockWebServer();

    /**
     * Version 1.0.0 with no ad image, which the tests treat as the no-update case that leads
     * straight to the main screen.
     */
    protected String manifest = "{\"version\": \"1.0.0\", \"adImgUrl\": \"\"}";

    /**
     * Every intent taken from the shadow so far, in start order.
     */
    private final List<Intent> starts = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Built from the request path: /ad.jpg reads stubs/server/ad.jpg relative to the
                // working directory.
                File file = new File("stubs/server" + request.getPath());
                try {
                    if (request.getPath().equals("/update.json")) {
                        // manifest is read when the request arrives, so a test can change it
                        // between launches.
                        return manifest == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(manifest);
                    }
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (Exception e) {
                    // A missing stub file throws on read and becomes a 404, which the missing.jpg
                    // and missing.apk tests rely on.
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        // The fixed port matches the localhost:8000 urls the tests use.
        server.start(8000);
        // Reports external storage as mounted for code that checks it before saving images.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected static StartActivity launch(boolean agreed) {
        // Stored before the activity is built, so its onCreate sees the new value.
        PrefsUtils.putBoolean("agree", agreed);
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    // Runs the main looper until the condition holds (work on other threads posts to it), for 10 s at most
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // Each round sleeps first so background threads can post, then runs what they posted.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the limit runs out with the condition still false.
        assertTrue(condition.getAsBoolean());
    }

    // The activities started so far, in order, whose class or action is `what`
    protected List<Intent> started(String what) {
        int at = starts.size();
        // getNextStartedActivity returns the newest start first and removes it, so each one is
        // inserted at the old end. For example, starts A then B are read as B, A and stored as A,
        // B.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            starts.add(at, i);
        }
        List<Intent> found = new ArrayList<>();
        for (Intent i : starts) {
            // Implicit intents such as ACTION_VIEW match on action, and others on their target
            // class; && binds tighter than ||.
            if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) {
                found.add(i);
            }
        }
        return found;
    }
}
