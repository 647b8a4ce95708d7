/*
 * Checks the push setup: what the application registers with the push library on the first run and
 * on later runs, and how an opened notification starts the app on the linked message. A
 * notification is simulated by sending the library's OPENED broadcast; the activity intent it
 * starts is then run through startApp. StartViewAdapter.messageUrl is static and is reset after
 * each test so no message carries over.
 */
package com.nortetra.app.android.GIPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import com.nortetra.app.android.gips.twl.R;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

public class PushTest extends AppTest {

    @After
    public void leaveNoMessage() {
        // a static of the app: a test that stops before "back" must not leave its message to the next start
        StartViewAdapter.messageUrl = "meldungURL";
    }

    /** Opens a notification as the push service does: its OPENED broadcast with the push bundle; returns what it started. */
    private static Intent openNotification(String id) {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to the app's package so only its own receiver gets it. The
        // notification id and alert are fixed; only the page id varies.
        Intent opened = new Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtra(AirshipReceiver.EXTRA_NOTIFICATION_ID, 7)
                .putExtra("com.urbanairship.push.ALERT", "Neue Meldung");
        if (id != null) {
            opened.putExtra("id", id);
        }
        app.sendBroadcast(opened);
        // The receiver runs on the main looper, so it must idle before the started activity can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String shownHtml(MainActivity main) {
        WebView webView = shown(main).getView().findViewById(R.id.webViewFragment);
        // The message is loaded as HTML data with a base URL, not as a URL, so its text is read
        // from the last loadDataWithBaseURL call.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void firstRunTakesOffWithDeviceTagsAliasAndNotificationsOn() {
        Application app = RuntimeEnvironment.getApplication();
        PushManager push = UAirship.shared().getPushManager();

        assertSame(app, UAirship.getApplicationContext());
        assertNotNull(push.getChannelId());
        // The tags are the device model plus the language and country of the default locale, for
        // example "language_de" and "country_DE".
        assertEquals(new HashSet<String>(Arrays.asList(Build.MODEL, "language_" + Locale.getDefault().getLanguage(),
                "country_" + Locale.getDefault().getCountry())), push.getTags());
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The alias is the model and the ANDROID_ID joined by an underscore, stored in the
        // library's own preferences file.
        assertEquals(Build.MODEL + "_" + androidId,
                app.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE).getString("alias", null));
        assertTrue(push.getUserNotificationsEnabled());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("pushenabled", false));
        // firstrun is cleared afterwards, so the next start takes the later-run path tested below.
        assertFalse(prefs.getBoolean("firstrun", true));
    }

    @Test
    public void laterRunOnlyTakesOffKeepingTagsAndSwitch() {
        Application app = RuntimeEnvironment.getApplication();
        PushManager push = UAirship.shared().getPushManager();
        String channel = push.getChannelId();
        // Changes that a later run must keep, proving it does not apply the first-run tags and
        // switch again.
        push.setTags(new HashSet<String>(Arrays.asList("Login")));
        push.setUserNotificationsEnabled(false);

        // the next process: a new application on the same stored data
        AppMain later = new AppMain();
        // A new AppMain on the old base context reads the same stored data; onCreate makes it take
        // off again.
        later.attachBaseContext(app.getBaseContext());
        later.onCreate();

        assertSame(later, UAirship.getApplicationContext());
        push = UAirship.shared().getPushManager();
        assertEquals(channel, push.getChannelId());
        assertEquals(new HashSet<String>(Arrays.asList("Login")), push.getTags());
        assertFalse(push.getUserNotificationsEnabled());
    }

    @Test
    public void openedNotificationWithIdShowsMessageAndBackLeavesHome() {
        Intent start = openNotification("1700");
        assertEquals(StartViewAdapter.class.getName(), start.getComponent().getClassName());
        assertEquals("1700", start.getStringExtra("id"));

        MainActivity main = startApp(start);

        // The "ispush" extra tells MainActivity that this start came from a notification.
        assertTrue(main.getIntent().getBooleanExtra("ispush", false));
        Fragment message = shown(main);
        assertTrue(message instanceof WebViewFragment2);
        assertTrue(message.getArguments().getBoolean("isMeldung"));
        assertTrue(message.getArguments().getString("m_listeItemURL").contains("RessourceID=1700&"));
        assertTrue(shownHtml(main).contains("Die Brückenstraße ist ab heute wegen Bauarbeiten gesperrt."));

        // Back from a pushed message leaves to the home screen instead of an earlier page, and
        // messageUrl returns to its default.
        main.onBackPressed();

        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals("meldungURL", StartViewAdapter.messageUrl);
    }

    @Test
    public void openedNotificationWithoutIdOnlyStartsApp() {
        Intent start = openNotification(null);
        assertEquals(StartViewAdapter.class.getName(), start.getComponent().getClassName());
        assertNull(start.getStringExtra("id"));

        MainActivity main = startApp(start);

        // Arguments may be null for the start page, hence the null guard before reading isMeldung.
        assertFalse(shown(main).getArguments() != null && shown(main).getArguments().getBoolean("isMeldung"));
        assertEquals("meldungURL", StartViewAdapter.messageUrl);
        assertEquals("Startseite", ((TextView) main.findViewById(R.id.title_bar_text)).getText().toString());
    }
}
