// Stand-in for the Urban Airship push SDK's AirshipReceiver: a BroadcastReceiver that turns the
// intents below into its callbacks. Register the subclass in the manifest with an intent-filter
// for these actions:
//   com.urbanairship.push.CHANNEL_CREATED  extra EXTRA_CHANNEL_ID       -> onChannelCreated
//   com.urbanairship.push.CHANNEL_UPDATED  extra EXTRA_CHANNEL_ID       -> onChannelUpdated
//   com.urbanairship.push.CHANNEL_REGISTRATION_FAILED                   -> onChannelRegistrationFailed
//   com.urbanairship.push.RECEIVED         push bundle as extras        -> onPushReceived, and with
//                                          EXTRA_NOTIFICATION_ID also onNotificationPosted
//   com.urbanairship.push.OPENED           push bundle, EXTRA_NOTIFICATION_ID, optional
//                                          EXTRA_NOTIFICATION_BUTTON_ID -> onNotificationOpened
//                                          (the launcher activity starts if it returns false)
//   com.urbanairship.push.DISMISSED        push bundle, EXTRA_NOTIFICATION_ID -> onNotificationDismissed
// The push bundle is the intent's extras without the EXTRA_NOTIFICATION_* entries.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.PushMessage;

public class AirshipReceiver extends BroadcastReceiver {

    public static final String ACTION_CHANNEL_CREATED = "com.urbanairship.push.CHANNEL_CREATED";
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_CHANNEL_REGISTRATION_FAILED = "com.urbanairship.push.CHANNEL_REGISTRATION_FAILED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";

    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_BUTTON_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID";

    /** The posted notification a callback is about. */
    public static class NotificationInfo {
        private final PushMessage message;
        private final int notificationId;

        public NotificationInfo(PushMessage message, int notificationId) {
            this.message = message;
            this.notificationId = notificationId;
        }

        public PushMessage getMessage() {
            return message;
        }

        public int getNotificationId() {
            return notificationId;
        }
    }

    /** The notification action button that was tapped. */
    public static class ActionButtonInfo {
        private final String buttonId;

        public ActionButtonInfo(String buttonId) {
            this.buttonId = buttonId;
        }

        public String getButtonId() {
            return buttonId;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Bundle extras = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        boolean hasNotification = extras.containsKey(EXTRA_NOTIFICATION_ID);
        int notificationId = extras.getInt(EXTRA_NOTIFICATION_ID, -1);
        String buttonId = extras.getString(EXTRA_NOTIFICATION_BUTTON_ID);
        extras.remove(EXTRA_NOTIFICATION_ID);
        extras.remove(EXTRA_NOTIFICATION_BUTTON_ID);
        PushMessage message = new PushMessage(extras);
        NotificationInfo notificationInfo = new NotificationInfo(message, notificationId);

        switch (action) {
            case ACTION_CHANNEL_CREATED:
                onChannelCreated(context, intent.getStringExtra(EXTRA_CHANNEL_ID));
                break;
            case ACTION_CHANNEL_UPDATED:
                onChannelUpdated(context, intent.getStringExtra(EXTRA_CHANNEL_ID));
                break;
            case ACTION_CHANNEL_REGISTRATION_FAILED:
                onChannelRegistrationFailed(context);
                break;
            case ACTION_PUSH_RECEIVED:
                onPushReceived(context, message, hasNotification);
                if (hasNotification) {
                    onNotificationPosted(context, notificationInfo);
                }
                break;
            case ACTION_NOTIFICATION_OPENED:
                boolean launched = buttonId != null
                        ? onNotificationOpened(context, notificationInfo, new ActionButtonInfo(buttonId))
                        : onNotificationOpened(context, notificationInfo);
                if (!launched) {
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launchIntent);
                    }
                }
                break;
            case ACTION_NOTIFICATION_DISMISSED:
                onNotificationDismissed(context, notificationInfo);
                break;
            default:
                break;
        }
    }

    protected void onChannelCreated(Context context, String channelId) {
    }

    protected void onChannelUpdated(Context context, String channelId) {
    }

    protected void onChannelRegistrationFailed(Context context) {
    }

    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
    }

    protected void onNotificationPosted(Context context, NotificationInfo notificationInfo) {
    }

    /** Return true when an activity was started; false lets the launcher activity start. */
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo) {
        return false;
    }

    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo) {
        return false;
    }

    protected void onNotificationDismissed(Context context, NotificationInfo notificationInfo) {
    }
}
