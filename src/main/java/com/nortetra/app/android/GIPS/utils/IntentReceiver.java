/*
 * Receives Urban Airship channel and push callbacks, and most of them only log the event. When the
 * user taps a notification, it starts StartViewAdapter in a new task and passes on the push's "id"
 * value as an extra. Taps on action buttons are only logged.
 */
package com.nortetra.app.android.GIPS.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nortetra.app.android.GIPS.StartViewAdapter;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.UAirship;

/**
 * Intent receiver for push notifications.
 */
public class IntentReceiver extends AirshipReceiver {

	SharedPreferences preferences;

    @Override
    protected void onChannelCreated(Context context, String channelId) {
        Log.i("IntentReceiver", "Channel created. Channel Id:" + channelId + ".");
    }

    @Override
    protected void onChannelUpdated(Context context, String channelId) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The log also records whether user notifications are currently enabled in the push
        // manager.
        Log.i("IntentReceiver", "Channel updated. Channel Id:" + channelId + ". onChannelUpdated:"+ UAirship.shared().getPushManager().getUserNotificationsEnabled());
    }

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        Log.i("IntentReceiver", "Channel registration failed.");
    }

    @Override
    protected void onNotificationPosted(Context context, AirshipReceiver.NotificationInfo notificationInfo) {
        Log.i("IntentReceiver", "Notification posted. Alert: " + notificationInfo.getMessage().getAlert() + ". NotificationId: " + notificationInfo.getNotificationId());
    }

    @Override
    protected boolean onNotificationOpened(Context context, AirshipReceiver.NotificationInfo notificationInfo) {
        Log.i("IntentReceiver", "Notification opened. Alert: " + notificationInfo.getMessage().getAlert() + ". NotificationId: " + notificationInfo.getNotificationId());

        // An ACTION_MAIN intent aimed directly at StartViewAdapter. FLAG_ACTIVITY_NEW_TASK is
        // required because the receiver's context is not an activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        UAirship.shared();
        intent.setClass(UAirship.getApplicationContext(),StartViewAdapter.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id extra is added only when the push bundle contains one, and its value is converted
        // to a string.
        if(notificationInfo.getMessage().getPushBundle().get("id") != null){
            intent.putExtra("id", notificationInfo.getMessage().getPushBundle().get("id").toString());
        }

        context.startActivity(intent);

        // Returning true reports that this receiver started the activity itself.
        return true;
    }

    @Override
    protected void onNotificationDismissed(Context context, AirshipReceiver.NotificationInfo notificationInfo) {
        Log.i("IntentReceiver", "Notification dismissed. Alert: " + notificationInfo.getMessage().getAlert() + ". Notification ID: " + notificationInfo.getNotificationId());
    }

    @Override
    protected void onPushReceived(Context context, com.urbanairship.push.PushMessage message, boolean notificationPosted) {
        Log.i("IntentReceiver", "Received push message. Alert: " + message.getAlert() + ". posted notification: " + notificationPosted);
    }

    @Override
    protected boolean onNotificationOpened(Context context, AirshipReceiver.NotificationInfo notificationInfo, AirshipReceiver.ActionButtonInfo actionButtonInfo) {
        Log.i("IntentReceiver", "Notification action button opened. Button ID: " + actionButtonInfo.getButtonId() + ". NotificationId: " + notificationInfo.getNotificationId());

        // Returning false reports that no activity was started here for the button tap.
        return false;
    }
}
