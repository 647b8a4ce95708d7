// Stand-in for the Urban Airship push SDK's PushMessage: wraps the push bundle (the extras of the
// intent the push arrived with); the alert text is its "com.urbanairship.push.ALERT" entry.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    /** A copy of the push bundle. */
    public Bundle getPushBundle() {
        return new Bundle(pushBundle);
    }
}
