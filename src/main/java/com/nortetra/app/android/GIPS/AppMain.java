/*
 * Sets up process-wide state before any activity runs. Multidex is installed as the base context
 * attaches. Then onCreate stores the device model, locale and a device key in static fields,
 * starts the push SDK and, on the first launch only, registers tags, an alias and notification
 * opt-in. It then builds a shared CookieManager that accepts every cookie, restores a GIPS-Albt
 * cookie saved in the default preferences, and makes that manager the process-wide CookieHandler.
 * StartViewAdapter sends and saves the GIPS-Albt cookie from this store, so it must exist before
 * that activity loads content.
 */
package com.nortetra.app.android.GIPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.nortetra.app.android.gips.twl.R;
import com.urbanairship.UAirship;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AppMain extends MultiDexApplication {

    public static String languageCode;
    public static String countryCode;
    public static String deviceModel;
    public static String deviceKey;
    /**
     * Filled only on the first launch; on later starts it stays null.
     */
    public static Set<String> pushTags;

    /**
     * Shared with StartViewAdapter, which sends the GIPS-Albt cookie from this store and writes it
     * back to the preferences after a login.
     */
    public static CookieManager cookieManager;

    /**
     * A policy that permits every operation, built in onCreate.
     */
    public static StrictMode.ThreadPolicy threadPolicy;

    private String androidId;

    SharedPreferences
            prefs = null;

    private static AppMain instance;

    /**
     * Used in both takeOff branches: from the ready callback on the first launch, and right after
     * takeOff on later ones.
     */
    private void configurePush(final UAirship airship) {
        // Create an initial config
        com.urbanairship.push.notifications.DefaultNotificationFactory config = new com.urbanairship.push.notifications.DefaultNotificationFactory(AppMain.this);
        config.setColor(android.support.v4.content.ContextCompat.getColor(this,R.color.colorPrimary));
        config.setSmallIconId(R.mipmap.ic_launcher);
        airship.getPushManager().setNotificationFactory(config);
    }

    public String getBaseUrl(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_BASE_URL);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Secondary dex files must be installed before the superclass attaches the context, or
        // classes outside the main dex fail to load.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // werte für UrbanAirship vorbereiten

        // Presets ermitteln
        AppMain.deviceModel = Build.MODEL;
        AppMain.languageCode = Locale.getDefault().getLanguage();
        AppMain.countryCode = Locale.getDefault().getCountry();

        this.androidId = Settings.Secure.getString(getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // For example, model M1 and ANDROID_ID abc give M1_abc, which becomes the push alias.
        AppMain.deviceKey = AppMain.deviceModel + "_" + this.androidId;

        AppMain.threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // set default CookieManager
        CookieHandler.setDefault(new CookieManager());

        // A missing firstrun key counts as true, and this branch sets it to false, so tags, alias
        // and opt-in are sent once until the preferences are cleared.
        if (prefs.getBoolean("firstrun", true)) {
            // UA initialisieren
            UAirship.takeOff(AppMain.this, new UAirship.OnReadyCallback() {
                @Override
                public void onAirshipReady(final UAirship airship) {
                    configurePush(airship);
                }
            });
            // Tags setzen
            AppMain.pushTags = new HashSet<>();
            AppMain.pushTags.add(AppMain.deviceModel);
            AppMain.pushTags.add("language_" + AppMain.languageCode);
            // With language de and country AT this adds language_de and country_AT next to the
            // model.
            AppMain.pushTags.add("country_" + AppMain.countryCode);

            // andere Parameter setzen
            UAirship.shared().getPushManager().setTags(AppMain.pushTags);
            // AppID
            UAirship.shared().getPushManager().setAlias(AppMain.deviceKey);
            // push aktivieren
            UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
            // Registrzierungseinträge zum Abruf von gespeicherten Params ablegen
            prefs.edit().putBoolean("pushenabled", true).apply();
            prefs.edit().putBoolean("firstrun", false).apply();
        }
        else{
            // Later launches start the SDK without a callback, so the notification factory is
            // installed directly on the shared instance.
            UAirship.takeOff(AppMain.this);
            configurePush(UAirship.shared());
        }

        // Coockie Manger initialisieren
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        // The stored string is an HttpCookie.toString result written by StartViewAdapter. Only the
        // first parsed cookie is used, with its domain set to the base URL and its path to
        // /<GIPS_CONTEXT>/.
        if(prefs.contains("GIPS-Albt")){
            List<HttpCookie> temp = HttpCookie.parse(prefs.getString("GIPS-Albt",""));
            HttpCookie tempCookie = temp.get(0);
            tempCookie.setDomain(getBaseUrl());
            tempCookie.setPath("/"+getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_CONTEXT) +"/");
            tempCookie.setMaxAge(7775999);

            try {
                // A malformed base URL only prints the trace, leaving the store without the
                // restored cookie.
                cookieManager.getCookieStore().add(new URI(getBaseUrl()),tempCookie);
            } catch (URISyntaxException e2) {
                e2.printStackTrace();
            }
        }

        // setze default Coockie Manager
        CookieHandler.setDefault(cookieManager);
    }

}
