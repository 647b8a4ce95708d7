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

        Log.i("IntentReceiver", "Channel updated. Channel Id:" + channelId + ". onChannelUpdated:"+ String.valueOf(UAirship.shared().getPushManager().getUserNotificationsEnabled()));
    }

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        Log.i("IntentReceiver", "Channel registration failed.");
    }

    @Override
    protected void onNotificationPosted(Context context, AirshipReceiver.NotificationInfo message) {
        Log.i("IntentReceiver", "Notification posted. Alert: " + message.getMessage().getAlert() + ". NotificationId: " + message.getNotificationId());
    }

    @Override
    protected boolean onNotificationOpened(Context context, AirshipReceiver.NotificationInfo message) {
        Log.i("IntentReceiver", "Notification opened. Alert: " + message.getMessage().getAlert() + ". NotificationId: " + message.getNotificationId());

        Intent intent = new Intent(Intent.ACTION_MAIN);
        UAirship.shared();
        intent.setClass(UAirship.getApplicationContext(),StartViewAdapter.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(message.getMessage().getPushBundle().get("id") != null){
            intent.putExtra("id", message.getMessage().getPushBundle().get("id").toString());
        }

        context.startActivity(intent);

        return true;
    }

    @Override
    protected void onNotificationDismissed(Context context, AirshipReceiver.NotificationInfo message) {
        Log.i("IntentReceiver", "Notification dismissed. Alert: " + message.getMessage().getAlert() + ". Notification ID: " + message.getNotificationId());
    }

    @Override
    protected void onPushReceived(Context context, com.urbanairship.push.PushMessage message, boolean activityStarted) {
        Log.i("IntentReceiver", "Received push message. Alert: " + message.getAlert() + ". posted notification: " + activityStarted);
    }

    @Override
    protected boolean onNotificationOpened(Context context, AirshipReceiver.NotificationInfo message, AirshipReceiver.ActionButtonInfo buttonActionId) {
        Log.i("IntentReceiver", "Notification action button opened. Button ID: " + buttonActionId.getButtonId() + ". NotificationId: " + message.getNotificationId());

        return false;
    }
}
