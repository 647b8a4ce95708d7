/*
 * Settings screen whose only control is a switch for push notifications. When the view is created,
 * it shows a centered toast if no connected network is found, then loads the stored "pushenabled"
 * flag from the default shared preferences into the switch. It also attaches a listener that
 * writes the flag back and passes it to the Urban Airship push manager. The options menu is
 * replaced by the main menu, with only the close item left visible. When the view is rebuilt, the
 * switch is restored from the preference and not from the push manager, so the two must be kept in
 * step through the listener.
 */
package com.nortetra.app.android.GIPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.nortetra.app.android.gips.twl.R;
import com.urbanairship.UAirship;

public class SettingsFragment extends Fragment {

    /**
     * Assigned in onCreateView from the inflated layout; the change listener is attached there
     * too.
     */
    SwitchCompat pushSwitch;
    SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The toast only informs the user; the view is still inflated and returned when offline.
        if(!isOnline()) {
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "   Keine Netzverbindung.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }

        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not invoked for this
        // fragment.
        setHasOptionsMenu(true);

        preferences = PreferenceManager
                .getDefaultSharedPreferences(getContext());

        View view = inflater.inflate(R.layout.settings_view, container, false);

        pushSwitch = (SwitchCompat) view.findViewById(R.id.toggleButton1);

        // The default is false, so on a first launch with no stored key the switch starts off.
        if(preferences.getBoolean("pushenabled", false))
            pushSwitch.setChecked(true);
        else
            pushSwitch.setChecked(false);

        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // takeOff runs on every toggle, before UAirship.shared() is used further down in
                // this listener.
                UAirship.takeOff(getActivity().getApplication());
                SharedPreferences.Editor editor;

                // The preference is written before the setUserNotificationsEnabled call in each branch. apply() stores the
                // value asynchronously.
                if (isChecked) {
                    editor = preferences.edit();
                    editor.putBoolean("pushenabled", true).apply();
                    UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
                } else {
                    editor = preferences.edit();
                    editor.putBoolean("pushenabled", false).apply();
                    UAirship.shared().getPushManager().setUserNotificationsEnabled(false);
                }
                // Logs the state the push manager reports after the change, to compare it with the
                // switch.
                Log.i("OnCheckedChangeList", String.valueOf(UAirship.shared().getPushManager().getUserNotificationsEnabled()));

            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first drops items that were already in the menu, so the items of main appear
        // only once.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // If any of the three ids is missing from the menu, findItem returns null and setVisible
        // throws. The fragment then gives up its options menu, and items already changed keep
        // their new visibility.
        try {
            MenuItem setting = menu.findItem(R.id.action_settings);
            MenuItem share = menu.findItem(R.id.action_favorite);
            MenuItem close = menu.findItem(R.id.action_empty);
            setting.setVisible(false);
            share.setVisible(false);
            close.setVisible(true);
        } catch (NullPointerException ex) {
            setHasOptionsMenu(false);
        }
    }


    /**
     * Returns true only when the ConnectivityManager reports an active network that is connected.
     * No active network gives null and so false. A NullPointerException, for example from
     * getActivity() when the fragment is not attached, is also turned into false.
     */
    private boolean isOnline() {
        ConnectivityManager cm;
        NetworkInfo netInfo;
        boolean state = false;

        try {
            cm = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            netInfo = cm.getActiveNetworkInfo();
            state = netInfo != null && netInfo.isConnected();
        } catch (NullPointerException ex) {
            state = false;
        }
        return state;
    }
}
