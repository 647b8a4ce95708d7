package com.nortetra.app.android.GIPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import com.nortetra.app.android.GIPS.model.ContentNode;
import com.nortetra.app.android.gips.twl.R;

public class StartTest extends AppTest {

    /** The rows of the side menu as its list holds them: section headers and entries. */
    static List<String> menuRows(MainActivity main) {
        ListView list = main.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // A ContentNode shows its title; any other item goes through String.valueOf, so a null
            // item would read "null".
            rows.add(item instanceof ContentNode ? ((ContentNode) item).getTitle() : String.valueOf(item));
        }
        return rows;
    }

    /** Starts the app as startApp does, its side menu built from the navigation of the CMS page with the id. */
    static MainActivity startAppWithNavigation(String id) throws Exception {
        StartViewAdapter start = Robolectric.buildActivity(StartViewAdapter.class).setup().get();
        // A one-element array lets the lambda keep the intent it polls for. getNextStartedActivity
        // consumes it, and that intent is what MainActivity is built with below.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null);
        // This is set only after the start view has started its next activity, so the page for the
        // id replaces what the static rootDocument held before buildSideMenu runs again. The id
        // goes into the query unencoded.
        StartViewAdapter.rootDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(start.getBaseUrl()
                + "/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowXMLAusgabe&RessourceID=" + id);
        start.buildSideMenu();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // Runs what the new activity posted before the caller inspects it.
        idle();
        return main;
    }

    private static long startPageLoads() {
        // Entries are logged as "METHOD query params". Matching "Schluessel=start&" in the raw
        // query counts only requests where another parameter follows the key, and it leaves out
        // keys that merely begin with start.
        return cms.requests.stream().filter(r -> r.contains("Schluessel=start&")).count();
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
        // The shadow now reports no active network, and this must hold before the start view is
        // built below.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        StartViewAdapter start = Robolectric.buildActivity(StartViewAdapter.class).setup().get();

        // The three leading spaces are part of the toast text and must match exactly.
        assertEquals("   Keine Netzverbindung.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(start).getNextStartedActivity());

        // the start page loads once, when the network is back
        long loads = startPageLoads();
        // Pending work runs while the network is still down, and the load count must stay the
        // same.
        idle();
        assertEquals(loads, startPageLoads());
        // Back on a connected Wi-Fi network, the same start view goes on without being rebuilt.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // peek leaves the intent in place, so the get on the next line can still read it.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // Exactly one load follows the reconnect, and none came before it.
        assertEquals(loads + 1, startPageLoads());
    }

    @Test
    public void navigationBeginningWithAGroupGetsItsSections() throws Exception {
        MainActivity main = startAppWithNavigation("2100");

        // the first entry's row is the logo at the head of its group
        assertEquals(Arrays.asList("", "Aktuelles", "", "TitelLogo", "Termine", "Stadtfest", "Hinweis", "Baustellen", "Rathaus",
                "Sommerkonzert", "Standort", "Partner", "Scanner", "Abfallkalender", "Bücherei", "Schwimmbad", "Museum", "Tierpark",
                "Service", "Kontakt", "Anmeldung", " ", "Einstellungen", "Informationen"), menuRows(main));
        ListView list = main.findViewById(R.id.left_drawer);
        // onItemClick is called directly with position and id equal. Row 2, whose label is empty,
        // opens the page titled Nachrichten. Row 19, counting from 0 in the list above, is
        // Kontakt.
        main.onItemClick(list, list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("Nachrichten", ((TextView) main.findViewById(R.id.title_bar_text)).getText().toString());
        main.onItemClick(list, list.getAdapter().getView(19, null, list), 19, 19);
        assertEquals("Kontakt", ((TextView) main.findViewById(R.id.title_bar_text)).getText().toString());
    }

    @Test
    public void unreachableServerStartsTheStartViewAgainInsteadOfTheMainScreen() {
        // The server is stopped before the start view is built, so the start view's first load
        // already fails.
        cms.stop();
        cms = null;

        StartViewAdapter start = Robolectric.buildActivity(StartViewAdapter.class).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null);
        // The failed start restarts StartViewAdapter itself rather than going on to MainActivity.
        assertEquals(StartViewAdapter.class.getName(), next[0].getComponent().getClassName());
        for (int i = 0; i < 3; i++) {
            idle(); // past the splash time
        }
        // After three idle rounds nothing more has been started, so no MainActivity follows the
        // splash.
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
