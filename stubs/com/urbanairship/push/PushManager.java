// Stand-in for the Urban Airship push SDK's PushManager: keeps the tags, the alias, the user
// notifications flag and the channel id in the app's preferences file "com.urbanairship.push".
// On take-off without a stored channel id it makes one (a random UUID) and announces it with the
// AirshipReceiver.ACTION_CHANNEL_CREATED broadcast.
package com.urbanairship.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.notifications.NotificationFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {

    private static final String PREFERENCES = "com.urbanairship.push";
    private static final String CHANNEL_ID_KEY = "channel_id";
    private static final String TAGS_KEY = "tags";
    private static final String ALIAS_KEY = "alias";
    private static final String USER_NOTIFICATIONS_ENABLED_KEY = "user_notifications_enabled";
    private static final String PUSH_ENABLED_KEY = "push_enabled";

    private final Context context;
    private final SharedPreferences preferences;
    private NotificationFactory notificationFactory;

    public PushManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Called by UAirship.takeOff: hands out the local channel id if there is none yet. */
    public void createChannel() {
        if (getChannelId() != null) {
            return;
        }
        String channelId = UUID.randomUUID().toString();
        preferences.edit().putString(CHANNEL_ID_KEY, channelId).apply();
        Intent intent = new Intent(AirshipReceiver.ACTION_CHANNEL_CREATED)
                .setPackage(context.getPackageName())
                .putExtra(AirshipReceiver.EXTRA_CHANNEL_ID, channelId);
        context.sendBroadcast(intent);
    }

    public String getChannelId() {
        return preferences.getString(CHANNEL_ID_KEY, null);
    }

    public void setNotificationFactory(NotificationFactory factory) {
        // Only stored: nothing here builds notifications with it, unlike the SDK, which uses the
        // factory for each incoming push.
        this.notificationFactory = factory;
    }

    public void setTags(Set<String> tags) {
        // Stores the tags only, while the SDK also sends the change to its servers with a channel
        // registration update.
        preferences.edit().putStringSet(TAGS_KEY, new HashSet<String>(tags)).apply();
    }

    /** A copy of the current tags. */
    public Set<String> getTags() {
        return new HashSet<String>(preferences.getStringSet(TAGS_KEY, new HashSet<String>()));
    }

    public TagEditor editTags() {
        return new TagEditor(this);
    }

    public void setAlias(String alias) {
        preferences.edit().putString(ALIAS_KEY, alias).apply();
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(USER_NOTIFICATIONS_ENABLED_KEY, enabled).apply();
    }

    public boolean getUserNotificationsEnabled() {
        return preferences.getBoolean(USER_NOTIFICATIONS_ENABLED_KEY, false);
    }

    public boolean isPushEnabled() {
        return preferences.getBoolean(PUSH_ENABLED_KEY, true);
    }

    /** True when push is enabled and the user has notifications on. */
    public boolean isOptIn() {
        return isPushEnabled() && getUserNotificationsEnabled();
    }
}
