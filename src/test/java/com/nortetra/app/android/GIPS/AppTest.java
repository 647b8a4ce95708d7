/*
 * Base class for the app's Robolectric tests: it lazily starts one CmsServer shared by all tests
 * of a class, stops it after the class, and offers helpers that launch the app and drive the main
 * looper. Tests reach the server through the static cms field to inspect requests and stored
 * state. The helpers advance the looper's clock in 100 ms steps so that posted work and delays
 * run, while short real sleeps let background threads finish.
 */
package com.nortetra.app.android.GIPS;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cms.CmsServer;

import com.nortetra.app.android.gips.twl.R;

/**
 * Runs the app under Robolectric against the CMS stand-in, on the port of GIPS_BASE_URL.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static CmsServer cms;

    @Before
    public void startCms() throws Exception {
        if (cms == null) {
            String base = RuntimeEnvironment.getApplication().getString(R.string.GIPS_BASE_URL);
            // The port is the text after the URL's last colon, e.g. a base ending in ":8080" gives
            // 8080; a test that stops the server and nulls the field gets a new one started here.
            cms = CmsServer.start(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
        }
    }

    /** No camera frames are left for the next test's scanner. */
    @After
    public void noFrames() {
        System.clearProperty("camera.frames");
    }

    @AfterClass
    public static void stopCms() {
        if (cms != null) {
            cms.stop();
            cms = null;
        }
    }

    /** Runs the main looper, and its clock, until the condition holds (background tasks run meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short real sleep gives background threads time to deliver their results
                // between looper steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app at its launcher activity, as a user does, and returns the MainActivity it opens. */
    public static MainActivity startApp(Intent launch) {
        StartViewAdapter start = Robolectric.buildActivity(StartViewAdapter.class, launch).setup().get();
        Intent[] next = new Intent[1];
        // The array cell lets the lambda keep the intent it found.
        waitFor(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        idle();
        return main;
    }

    /** Runs the main looper and its clock for a second. */
    public static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
