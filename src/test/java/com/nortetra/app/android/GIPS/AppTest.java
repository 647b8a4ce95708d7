package com.nortetra.app.android.GIPS;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cms.CmsServer;

/**
 * Runs the app under Robolectric against the CMS stand-in on localhost:8089 (GIPS_BASE_URL).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static CmsServer cms;

    @BeforeClass
    public static void startCms() throws Exception {
        cms = CmsServer.start(8089);
    }

    @AfterClass
    public static void stopCms() {
        cms.stop();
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
        waitFor(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        idle();
        return main;
    }

    public static void idle() {
        for (int i = 0; i < 10; i++) {
            waitFor(() -> true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
