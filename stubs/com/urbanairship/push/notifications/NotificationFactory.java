// Stand-in for the Urban Airship push SDK's NotificationFactory: the base of the factories the
// PushManager takes; it keeps the context.
package com.urbanairship.push.notifications;

import android.content.Context;

/**
 * Unlike the SDK's base, it has no createNotification method.
 */
public abstract class NotificationFactory {

    private final Context context;

    public NotificationFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
