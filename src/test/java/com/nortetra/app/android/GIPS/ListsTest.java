/*
 * Robolectric tests that drive the app's lists through MainActivity, the way a user would: opening
 * side-menu entries, reading rows, tapping them, pulling to refresh, searching, and adding,
 * showing and deleting reminders. Each helper waits until the fragment in content_frame changes,
 * then idles, so assertions see a settled screen. Rows are read as "tag: text text" strings from a
 * RecyclerView forced to lay out every item. Effects on the backend are checked through the
 * inherited cms object, by counting the URLs in its request list or reading its reminders map
 * keyed by push channel.
 */
package com.nortetra.app.android.GIPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.nortetra.app.android.gips.twl.R;
import com.urbanairship.UAirship;

public class ListsTest extends AppTest {

    /** Side-menu entries (positions in start.xml's navigation). */
    private static final int TERMINE = 1, ABFALLKALENDER = 10, SUCHE = 11;

    /**
     * Every wait below compares against this, the fragment currently in content_frame.
     */
    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static LiveSearchFragment openList(MainActivity main, int navPosition) {
        // Passing null as the previous fragment means any list with a created view counts as
        // shown, including one that was already on top.
        main.selectItem(navPosition, true);
        return shownList(main, null);
    }

    /** Waits until a list other than the given one shows with its page loaded. */
    private static LiveSearchFragment shownList(MainActivity main, Fragment before) {
        // The getView check matters because a fragment can be attached before its view exists, and
        // every caller immediately reads views from it.
        waitFor(() -> top(main) != before && top(main) instanceof LiveSearchFragment && top(main).getView() != null);
        idle();
        return (LiveSearchFragment) top(main);
    }

    private static RecyclerView recycler(LiveSearchFragment list) {
        return list.getView().findViewById(R.id.live_recyclerview);
    }

    /** The rows as the RecyclerView lays them all out: each row's layout tag and its visible texts. */
    private static List<String> rows(LiveSearchFragment list) {
        RecyclerView rv = recycler(list);
        // A 20000-pixel exact height makes the RecyclerView create a child for every item, not
        // just those that fit one screen, so rows and tap see the whole list.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 20000);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Headers carry no tag and print as "null", and texts begins each piece with a space,
            // giving for example "itemviewtag: Wochenmarkt Frisches aus der Region 01.06.2027".
            rows.add(rv.getChildAt(i).getTag() + ":" + texts(rv.getChildAt(i), new StringBuilder()));
        }
        return rows;
    }

    /**
     * Walks the tree depth first and keeps only visible TextViews with text; a view that is not
     * VISIBLE hides its whole subtree, and empty texts are dropped, which is why a banner reads as
     * "bannerviewtag:".
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(" ").append(((TextView) view).getText());
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Taps the row showing the title and returns what shows then (the list itself if nothing opens). */
    private static Fragment tap(MainActivity main, LiveSearchFragment list, String title) {
        // Lays all rows out first, so the row to tap exists as a child even if it lies far down
        // the list.
        rows(list);
        RecyclerView rv = recycler(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Padding with spaces matches whole words only; the first row in layout order wins, so
            // "Nachrichten" hits its own row before "Nachrichten als Text". A title may span
            // several text views, as in "Gartenabfall Bezirk Ost".
            if ((texts(rv.getChildAt(i), new StringBuilder()) + " ").contains(" " + title + " ")) {
                rv.getChildAt(i).performClick();
                // If the tap opens nothing, the wait gives up after three seconds and the list
                // itself is returned; the "Ohne Ziel" case relies on this.
                long end = System.currentTimeMillis() + 3000;
                waitFor(() -> top(main) != list || System.currentTimeMillis() > end);
                idle();
                return top(main);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Chooses the options-menu entry in the toolbar, as a user does. */
    private static void chooseMenu(MainActivity main, int id) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The menu item may not exist yet when the list has just opened, so this waits for it
        // before performing the action.
        waitFor(() -> toolbar.getMenu().findItem(id) != null);
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static Dialog clickInDialog(int buttonId) {
        // The dialog returned is the latest after the click, which is the response dialog the
        // click opened, not the one clicked in.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Joins title and message with "|", for example "Erinnerungen|Ihre Erinnerungen wurden
     * gelöscht.", so one assertion checks both.
     */
    private static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.erinnerung_response_title)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.erinnerung_response_message)).getText();
    }

    private int requestsFor(String part) {
        // Counts under the list's own monitor. Matching is by substring, which is why callers end
        // their fragment with "&": "RessourceID=200&" cannot also match RessourceID=2000.
        synchronized (cms.requests) {
            return (int) cms.requests.stream().filter(r -> r.contains(part)).count();
        }
    }

    @Test
    public void listOpensWithSectionsInTheirLayouts() {
        MainActivity main = startApp(new Intent());

        LiveSearchFragment list = openList(main, TERMINE);

        // Section headers have no tag and show only their title; rows differ by layout tag
        // depending on the section's kind.
        assertEquals(Arrays.asList("null: Termine",
                "itemviewtag: Wochenmarkt Frisches aus der Region 01.06.2027",
                "itemviewtag: Stadtfest Musik und Essen in der Altstadt 12.06.2027",
                "null: Kalender",
                "itemviewicontag: JUL 05 Flohmarkt Am Rathaus",
                "null: Termine", // a section without title shows the page's
                "itemviewproducttag: Neu Stadtführung Zwei Stunden Altstadt 02.08.2027 Rathausplatz",
                "null:", "bannerviewtag:", // a banner has no title
                "null: Bilder", "bilditemviewtag:",
                // linked titles: no header, no teaser or date
                "itemviewtag: Nachrichten", "itemviewtag: Kontakt", "itemviewtag: Markt suchen",
                "itemviewtag: Nachrichten als Text", "itemviewtag: Stadtplan", "itemviewtag: Ohne Ziel"), rows(list));
    }

    @Test
    public void pullToRefreshReloadsThePage() {
        MainActivity main = startApp(new Intent());
        LiveSearchFragment list = openList(main, TERMINE);
        List<String> shown = rows(list);
        RecyclerView.Adapter<?> adapter = recycler(list).getAdapter();
        // Taken before the swipe, so the later assertion requires exactly one more load of page
        // 200.
        int loads = requestsFor("RessourceID=200&");

        SwipeRefreshLayout swipe = list.getView().findViewById(R.id.live_swiperefresh);
        long t = SystemClock.uptimeMillis();
        // A gesture from y=10 down to y=600 in 20-pixel steps; the assertion that follows proves
        // it pulled far enough to start refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 620, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric runs the spinner's animation but never calls the view's onAnimationEnd, which
        // a drawing pass does on a device and which tells the refresh listener.
        idle();
        // The spinner is every child other than the RecyclerView; calling its onAnimationEnd by
        // reflection is what reaches the refresh listener here.
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (!(swipe.getChildAt(i) instanceof RecyclerView)) {
                ReflectionHelpers.callInstanceMethod(View.class, swipe.getChildAt(i), "onAnimationEnd");
            }
        }
        // A reload is detected by the RecyclerView getting a new adapter instance, after which the
        // same rows must show and the spinner must stop.
        waitFor(() -> recycler(list).getAdapter() != adapter);

        assertEquals(loads + 1, requestsFor("RessourceID=200&"));
        assertEquals(shown, rows(list));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void tapOpensWhatTheItemsCodeGives() {
        MainActivity main = startApp(new Intent());
        String gips = main.getBaseUrl() + "/gips/Gips?SessionMandant=twl&Anwendung=";
        // Each case is the row title, the fragment class it must open, the argument key holding
        // its target, and the prefix that target must start with.
        Object[][] cases = {
                {"Stadtfest", WebViewFragment2.class, "m_listeItemURL", gips + "CMSTICKEREINTRAG&Methode=ShowXMLAusgabe&RessourceID=210&"},
                {"Stadtführung", WebViewFragment2.class, "m_listeItemURL", gips + "CMSProdukteintrag&Methode=ShowXMLAusgabe&RessourceID=1203&"},
                {"Nachrichten", WebViewFragment2.class, "m_listeItemURL", gips + "CMSWebpage&Methode=ShowXMLAusgabe&RessourceID=100&"},
                {"Kontakt", FormularFragment.class, "url", gips + "CMSWebpage&Methode=ShowXMLAusgabe&RessourceID=300&"},
                {"Markt suchen", LiveSearchFragment.class, "m_url2", gips + "CMSVolltextsuche&Methode=Suchen&RessourceID=0&Suchkriterium1=markt"},
                // an id without params: the page's HTML
                {"Nachrichten als Text", WebViewFragment2.class, "url2load", "<html><body><h1>Nachrichten</h1><p>Neues aus der Stadt</p>"},
                {"Stadtplan", WebViewFragment.class, "url", main.getBaseUrl() + "/portal/stadtplan&"}};
        for (Object[] c : cases) {
            // The list is reopened for each case because the previous tap replaced it.
            LiveSearchFragment list = openList(main, TERMINE);
            Fragment shown = tap(main, list, (String) c[0]);
            assertSame((String) c[0], c[1], shown.getClass());
            // The argument's value is the failure message, so a mismatch shows the URL that was
            // actually passed.
            assertTrue(shown.getArguments().getString((String) c[2]), shown.getArguments().getString((String) c[2]).startsWith((String) c[3]));
        }
        LiveSearchFragment list = openList(main, TERMINE);
        assertSame(list, tap(main, list, "Ohne Ziel"));
    }

    private static LiveSearchFragment search(MainActivity main, String query) {
        LiveSearchFragment list = openList(main, SUCHE);
        ((SearchView) list.getView().findViewById(R.id.live_search_view)).setQuery(query, true);
        idle();
        return list;
    }

    @Test
    public void searchShowsTheMatchesOfTheContent() {
        MainActivity main = startApp(new Intent());

        LiveSearchFragment list = search(main, "Tonne");

        // Exactly one search request is expected, so the query must not be sent twice.
        assertEquals(1, requestsFor("Methode=Suchen&RessourceID=0&Suchkriterium1=Tonne&"));
        assertEquals(Arrays.asList("null: Suchergebnisse", "itemviewtag: Restmüll Graue Tonne", "itemviewtag: Papier Blaue Tonne"), rows(list));
    }

    @Test
    public void searchShowsItemsWhoseFieldsEndTheTeaser() {
        MainActivity main = startApp(new Intent());

        LiveSearchFragment list = search(main, "Strauchschnitt");

        // the fields after the first give the teaser, each ended by the line break
        assertEquals(Arrays.asList("null: Suchergebnisse", "itemviewtag: Strauchschnitt Süd Abholung im Herbst"), rows(list));
    }

    @Test
    public void listWhosePageFailsToLoadGoesBackToTheStart() {
        MainActivity main = startApp(new Intent());
        LiveSearchFragment list = search(main, "Gartenabfall");

        Fragment shown = tap(main, list, "Gartenabfall Bezirk Ost");

        // A page that fails to load leaves a new, empty list on top and starts StartViewAdapter as
        // the next activity.
        assertTrue(shown instanceof LiveSearchFragment && shown != list);
        assertEquals(Collections.emptyList(), rows((LiveSearchFragment) shown));
        assertEquals(StartViewAdapter.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchWithoutMatchesShowsNone() {
        MainActivity main = startApp(new Intent());

        LiveSearchFragment list = search(main, "Zeppelin");

        assertEquals(1, requestsFor("Suchkriterium1=Zeppelin&"));
        assertEquals(Collections.singletonList("null: Suchergebnisse"), rows(list));
    }

    @Test
    public void reminderAddedThroughTheDistrictIsShownAndDeleted() {
        MainActivity main = startApp(new Intent());
        // Reminders are stored on the server keyed by this channel id, so it is read before
        // anything is added.
        String channel = UAirship.shared().getPushManager().getChannelId();
        LiveSearchFragment calendar = openList(main, ABFALLKALENDER);

        // a district (an id with params) opens its list again on RefreshXMLAusgabe, its id remembered
        tap(main, calendar, "Bezirk Nord");
        LiveSearchFragment district = shownList(main, calendar);
        assertTrue(district.getArguments().getString("m_url2"), district.getArguments().getString("m_url2").startsWith(
                main.getBaseUrl() + "/gips/Gips?SessionMandant=twl&Anwendung=CMSAbfuhrkalender&Methode=RefreshXMLAusgabe&RessourceID=1210&"));
        assertTrue(district.getArguments().getString("m_url2").endsWith("&Container.Children%3A0.BezirkId=12"));
        // Opening a district stores its id in the static MainActivity.bezirkId, which the reminder
        // form later uses.
        assertEquals("12", MainActivity.bezirkId);
        assertEquals("itemviewtag: Restmüll Graue Tonne 03.06.2027", rows(district).get(1));

        chooseMenu(main, R.id.adderinnerungsbutton);
        waitFor(() -> top(main) instanceof FormView);
        LinearLayout form = top(main).getView().findViewById(R.id.formularLayout);
        // The send button is the form layout's last child.
        Button send = (Button) form.getChildAt(form.getChildCount() - 1);
        send.performClick();
        assertEquals("Erfolgreich angelegt", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.erinnerung_response_title)).getText());
        // The server now holds district "12" as the only reminder for this channel.
        assertEquals(Collections.singletonList("12"), cms.reminders.get(channel));

        // The calendar is reopened so its menu offers the button that lists reminders.
        openList(main, ABFALLKALENDER);
        chooseMenu(main, R.id.erinnerungsbutton);
        // OK in the first dialog shows the stored districts; the next call shows that Cancel
        // deletes them and sends one delete request carrying the channel id.
        assertEquals("Erinnerungen|Erinnerungen für,\nBezirk 12", dialogText(clickInDialog(R.id.dialogButtonOK)));

        chooseMenu(main, R.id.erinnerungsbutton);
        assertEquals("Erinnerungen|Ihre Erinnerungen wurden gelöscht.", dialogText(clickInDialog(R.id.dialogButtonCancel)));
        assertNull(cms.reminders.get(channel));
        assertEquals(1, requestsFor("Methode=ErinnerungLoeschenXML&PushToken=" + channel + "&"));
    }

    @Test
    public void remindersWithoutChannelIdAreNotPossible() {
        MainActivity main = startApp(new Intent());
        // With the stored channel id removed, both reminder menu entries are expected to show the
        // no-channel dialog instead of acting.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE)
                .edit().remove("channel_id").commit();
        int reminderRequests = requestsFor("AbfuhrkalenderErinnerung");
        LiveSearchFragment calendar = openList(main, ABFALLKALENDER);

        chooseMenu(main, R.id.erinnerungsbutton);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.keinAPIDdialogButtonClose) != null);
        clickInDialog(R.id.keinAPIDdialogButtonClose);

        tap(main, calendar, "Bezirk Nord");
        LiveSearchFragment district = shownList(main, calendar);
        chooseMenu(main, R.id.adderinnerungsbutton);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.keinAPIDdialogButtonClose) != null);
        // Adding a reminder without a channel neither leaves the district list nor sends any
        // AbfuhrkalenderErinnerung request.
        assertSame(district, top(main));
        assertEquals(reminderRequests, requestsFor("AbfuhrkalenderErinnerung"));
    }
}
