package com.nortetra.app.android.GIPS.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nortetra.app.android.GIPS.StartViewAdapter;
import com.urbanairship.d_2;
import com.urbanairship.v;

/**
 * Intent receiver for push notifications.
 */
public class IntentReceiver extends d_2 {

	SharedPreferences preferences;

    @Override
    protected void a(Context context, String channelId) {
        Log.i("IntentReceiver", "Channel created. Channel Id:" + channelId + ".");
    }

    @Override
    protected void b(Context context, String channelId) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Log.i("IntentReceiver", "Channel updated. Channel Id:" + channelId + ". onChannelUpdated:"+ String.valueOf(v.a().p().e()));
    }

    @Override
    protected void a(Context context) {
        Log.i("IntentReceiver", "Channel registration failed.");
    }

    @Override
    protected void a(Context context, d_2.b message) {
        Log.i("IntentReceiver", "Notification posted. Alert: " + message.a().h() + ". NotificationId: " + message.b());
    }

    @Override
    protected boolean b(Context context, d_2.b message) {
        Log.i("IntentReceiver", "Notification opened. Alert: " + message.a().h() + ". NotificationId: " + message.b());

        Intent intent = new Intent(Intent.ACTION_MAIN);
        v.a();
        intent.setClass(v.i(),StartViewAdapter.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(message.a().k().get("id") != null){
            intent.putExtra("id", message.a().k().get("id").toString());
        }

        context.startActivity(intent);

        return true;
    }

    @Override
    protected void c(Context context, d_2.b message) {
        Log.i("IntentReceiver", "Notification dismissed. Alert: " + message.a().h() + ". Notification ID: " + message.b());
    }

    @Override
    protected void a(Context context, com.urbanairship.push.k message, boolean activityStarted) {
        Log.i("IntentReceiver", "Received push message. Alert: " + message.h() + ". posted notification: " + activityStarted);
    }

    @Override
    protected boolean a(Context context, d_2.b message, d_2.a_2 buttonActionId) {
        Log.i("IntentReceiver", "Notification action button opened. Button ID: " + buttonActionId.a() + ". NotificationId: " + message.b());

        return false;
    }
}
