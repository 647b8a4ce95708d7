// Stand-in for the Urban Airship push SDK's UAirship: takeOff() makes the one shared instance for
// the application (later calls for the same application are ignored) with its PushManager, which
// hands out the local channel id; shared() returns it, getApplicationContext() the application it
// took off with.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.push.PushManager;

public class UAirship {

    /** Called once the instance is ready after takeOff. */
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sharedAirship;
    private static Application application;

    private final PushManager pushManager;

    private UAirship(Application application) {
        this.pushManager = new PushManager(application);
    }

    public static void takeOff(Application application) {
        takeOff(application, null);
    }

    public static synchronized void takeOff(Application application, OnReadyCallback readyCallback) {
        // A take-off is once per process; a new Application instance stands for a new process.
        if (sharedAirship != null && UAirship.application == application) {
            return;
        }
        UAirship.application = application;
        sharedAirship = new UAirship(application);
        if (readyCallback != null) {
            readyCallback.onAirshipReady(sharedAirship);
        }
        // The channel id is made locally here as a random UUID, while the SDK gets it by
        // registering with the Urban Airship servers.
        sharedAirship.pushManager.createChannel();
    }

    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return sharedAirship;
    }

    /**
     * Returns null before takeOff, while the SDK throws an IllegalStateException.
     */
    public static Context getApplicationContext() {
        return application;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
