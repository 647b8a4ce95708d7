package com.nortetra.app.android.GIPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.nortetra.app.android.GIPS.model.ContentNode;
import com.nortetra.app.android.gips.twl.R;

public class StartTest extends AppTest {

    /** The rows of the side menu as its list holds them: section headers and entries. */
    static List<String> menuRows(MainActivity main) {
        ListView list = main.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            rows.add(item instanceof ContentNode ? ((ContentNode) item).getTitle() : String.valueOf(item));
        }
        return rows;
    }

    @Test
    public void startBuildsSideMenuAndOpensFirstEntry() {
        MainActivity main = startApp(new Intent());

        assertEquals(Arrays.asList("", "Nachrichten", "Aktuelles", "Termine", "Stadtfest", "Hinweis", "Baustellen", "Service",
                "Kontakt", "Anmeldung", "Standort", "Partner", "Scanner", "Abfallkalender", "Suche", "Webseite", "Stadtportal", "Abmelden",
                " ", "Einstellungen", "Informationen"), menuRows(main));
        assertEquals("Startseite", ((TextView) main.findViewById(R.id.title_bar_text)).getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WebViewFragment2);
    }

    @Test
    public void offlineStartShowsToast() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        StartViewAdapter start = Robolectric.buildActivity(StartViewAdapter.class).setup().get();

        assertEquals("   Keine Netzverbindung.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(start).getNextStartedActivity());
    }
}
