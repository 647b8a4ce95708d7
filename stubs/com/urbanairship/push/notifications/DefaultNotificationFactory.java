// Stand-in for the Urban Airship push SDK's DefaultNotificationFactory: keeps the accent color and
// the small icon the app sets for its notifications.
package com.urbanairship.push.notifications;

import android.content.Context;

/**
 * Only keeps the color and icon, and unlike the SDK's factory it builds no notification.
 */
public class DefaultNotificationFactory extends NotificationFactory {

    private int color;
    private int smallIconId;

    public DefaultNotificationFactory(Context context) {
        super(context);
    }

    public DefaultNotificationFactory setColor(int color) {
        this.color = color;
        return this;
    }

    public DefaultNotificationFactory setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
        return this;
    }
}
