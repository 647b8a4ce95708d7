/*
 * Checks that each side-menu row opens the right screen with the right arguments, and covers back
 * navigation, the drawer, logout and row recycling. Tests start the app with startApp; tap() then
 * calls MainActivity.onItemClick as the ListView would and runs pending fragment transactions, so
 * the new content fragment can be read at once. Rows are addressed by list position, so the tests
 * depend on the menu the app starts with: for example, row 1 is a content page, 8 a form, 12 the
 * scanner field and 19 the settings. Results are read from argument bundles, the title bar,
 * dialogs, toasts, started intents and the cms stub's requests and sessions.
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
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import com.nortetra.app.android.GIPS.model.ImageTeaser;
import com.nortetra.app.android.gips.twl.R;
import com.urbanairship.UAirship;

public class SideMenuTest extends AppTest {

    /** Taps the side-menu row at the list position as the list does, and runs the transaction it commits. */
    private static Fragment tap(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.left_drawer);
        // The position doubles as the id, as the list would pass it for this adapter.
        main.onItemClick(list, list.getAdapter().getView(position, null, list), position, position);
        // Running pending transactions makes the committed fragment findable right away, without
        // waiting for the looper.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.title_bar_text)).getText().toString();
    }

    private static String pageUrl(MainActivity main, String id) {
        // Expected page URLs end with deviceQuery, so the app must append it to content-page
        // links.
        return main.getBaseUrl() + "/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowXMLAusgabe&RessourceID=" + id
                + StartViewAdapter.deviceQuery;
    }

    @Test
    public void tapOpensTheEntryOfItsRowAcrossGroups() {
        MainActivity main = startApp(new Intent());
        List<String> rows = StartTest.menuRows(main);
        Fragment shown = null;
        // The loop starts at 1 because row 0 is a header; the last row it reaches must open the
        // info screen.
        for (int row = 1; row < rows.size(); row++) {
            if (!Arrays.asList(2, 7, 18).contains(row)) { // rows 0, 2, 7 and 18 are section headers
                shown = tap(main, row);
                // The title bar must show the tapped row's own caption, so a title left over from
                // an earlier tap fails here.
                assertEquals("row " + row, rows.get(row), title(main));
                // Rows that open a dialog, such as the error row 6 or the logout row 17, would
                // leave it up; dismissing it keeps the next tap's title check valid.
                if (ShadowDialog.getLatestDialog() != null) {
                    ShadowDialog.getLatestDialog().dismiss();
                }
            }
        }
        assertTrue(shown instanceof InfoFragment);
        // After the loop, tapping row 19 opens settings again, so the no-network case below starts
        // from a known screen.
        assertTrue(tap(main, 19) instanceof SettingsFragment);
        assertEquals("Einstellungen", title(main));

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, tapping content row 1 leaves SettingsFragment in place and only
        // shows a toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(tap(main, 1) instanceof SettingsFragment);
        assertEquals("   Keine Netzverbindung.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contentPagesOpenWebViewFragment2() throws Exception {
        MainActivity main = startApp(new Intent());

        Fragment text = tap(main, 1);
        assertTrue(text instanceof WebViewFragment2);
        // Content pages pass their full URL under m_listeItemURL.
        assertEquals(pageUrl(main, "100"), text.getArguments().getString("m_listeItemURL"));

        Fragment event = tap(main, 4);
        assertTrue(event instanceof WebViewFragment2);
        // Event rows pass their URL under url2load instead, plus their start and end as epoch
        // milliseconds.
        assertEquals(pageUrl(main, "210"), event.getArguments().getString("url2load"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The expected values are parsed in the JVM's default time zone, so they hold only if the
        // app uses that zone too.
        assertEquals(format.parse("2027-06-12 18:00").getTime(), event.getArguments().getLong("date"));
        assertEquals(format.parse("2027-06-14 23:00").getTime(), event.getArguments().getLong("enddate"));

        Fragment infobox = tap(main, 5);
        assertTrue(infobox instanceof WebViewFragment2);
        // An infobox row passes its text and title in the arguments rather than a page URL.
        assertEquals("Das Bürgerbüro ist am Freitag geschlossen.", infobox.getArguments().getString("infobox"));
        assertEquals("Hinweis", infobox.getArguments().getString("title"));
    }

    @Test
    public void formPageOpensFormularFragment() {
        MainActivity main = startApp(new Intent());
        Fragment form = tap(main, 8);
        assertTrue(form instanceof FormularFragment);
        // The form gets the full page URL and, separately, the bare id 300.
        assertEquals(pageUrl(main, "300"), form.getArguments().getString("url"));
        assertEquals("300", form.getArguments().getString("id"));
    }

    @Test
    public void barcodeScannerFieldOpensQrScannerFragment() {
        MainActivity main = startApp(new Intent());
        Fragment scanner = tap(main, 12);
        assertTrue(scanner instanceof QrScannerFragment);
        // The scanner's url stays relative and keeps the TOKEN placeholder; unlike page URLs, it
        // gets no base URL or deviceQuery.
        assertEquals("/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowXMLAusgabe&RessourceID=TOKEN",
                scanner.getArguments().getString("url"));
        // The formatqr and formatcode128 flags carry the field's allowed barcode formats: QR only
        // here.
        assertTrue(scanner.getArguments().getBoolean("formatqr"));
        assertFalse(scanner.getArguments().getBoolean("formatcode128"));
    }

    @Test
    public void mapPagesOpenLocationMapAndMapList() {
        MainActivity main = startApp(new Intent());
        Fragment location = tap(main, 10);
        assertTrue(location instanceof LocationMapFragment);
        Bundle map = location.getArguments();
        // Titles and addresses are passed as pipe-separated fields.
        assertEquals("Rathaus|Bürgerbüro|Marktplatz 1, Musterstadt", map.getString("locationTitle"));
        assertEquals("Marktplatz 1, Musterstadt|52.52,13.40", map.getString("locationAddress"));
        assertTrue(map.getBoolean("route"));

        Fragment list = tap(main, 11);
        assertTrue(list instanceof MapListFragment);
        assertEquals(pageUrl(main, "500"), list.getArguments().getString("url"));
        assertEquals("Partner", list.getArguments().getString("title"));
    }

    @Test
    public void listPageAndFullTextSearchOpenLiveSearchFragment() {
        MainActivity main = startApp(new Intent());
        Fragment list = tap(main, 3);
        assertTrue(list instanceof LiveSearchFragment);
        assertEquals(pageUrl(main, "200"), list.getArguments().getString("m_url2"));
        // menu_item_number is 1 for row 3, so it is not the row's position in the list.
        assertEquals(1, list.getArguments().getInt("menu_item_number"));

        Fragment search = tap(main, 14);
        assertTrue(search instanceof LiveSearchFragment);
        // Full-text search uses its own application with RessourceID=0 and, unlike page URLs, no
        // deviceQuery.
        assertEquals(main.getBaseUrl() + "/gips/Gips?SessionMandant=twl&Anwendung=CMSVolltextsuche&Methode=Suchen&RessourceID=0",
                search.getArguments().getString("m_url2"));
        // The search request has not yet been logged when tap returns; it appears only after
        // idle().
        idle();
        assertTrue(cms.requests.stream().anyMatch(r -> r.contains("Anwendung=CMSVolltextsuche&Methode=Suchen")));
    }

    @Test
    public void linksOpenBrowserOrWebViewFragment() {
        MainActivity main = startApp(new Intent());
        // An external link starts an ACTION_VIEW intent and leaves the previous WebViewFragment2
        // in the content frame.
        Fragment before = tap(main, 16);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8089/portal?ViewTarget=BrowserExtern", browser.getDataString());
        assertTrue(before instanceof WebViewFragment2);

        Fragment web = tap(main, 15);
        assertTrue(web instanceof WebViewFragment);
        // An internal link keeps ShowHTMLAusgabe and gets no deviceQuery.
        assertEquals("http://localhost:8089/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowHTMLAusgabe&RessourceID=100",
                web.getArguments().getString("url"));
    }

    @Test
    public void errorPageShowsAlertWithItsTitleAndMessage() {
        MainActivity main = startApp(new Intent());
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // The error row shows an alert but does not replace the content fragment.
        assertSame(shown, tap(main, 6));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The title view is found by the appcompat alertTitle id because the dialog is an
        // appcompat AlertDialog.
        assertEquals("Nicht verfügbar", ((TextView) alert.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Die Baustellenliste wird gerade aktualisiert.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) alert).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button only closes the alert.
        assertFalse(alert.isShowing());
    }

    @Test
    public void logoutEndsTheSessionAndOpensTheStartView() throws Exception {
        MainActivity main = startApp(new Intent());
        // logged in as the login form does it: the session cookie, its preference, the "Login" tag
        new URL(main.getBaseUrl() + "/gips/Gips?SessionMandant=twl&Anwendung=Login&Methode=Anmelden&LoginName=anna&Passwort=geheim"
                + StartViewAdapter.deviceQuery).openStream().close();
        // The first cookie in the shared CookieManager is the session cookie that the login
        // response set.
        String cookie = AppMain.cookieManager.getCookieStore().getCookies().get(0).toString();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("GIPS-Albt", cookie).commit();
        UAirship.shared().getPushManager().editTags().addTag("Login").apply();
        // The stub must hold the session before logout, so the later assertFalse proves that
        // logout ended it.
        assertTrue(cms.sessions.containsValue("anna"));

        tap(main, 17);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The close button only dismisses the dialog; the session must survive it.
        dialog.findViewById(R.id.abmelden_button_ButtonClose).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(cms.sessions.containsValue("anna"));

        tap(main, 17);
        ShadowDialog.getLatestDialog().findViewById(R.id.abmelden_button).performClick();
        // Logout is sent as a POST whose logged entry starts with these parameters.
        assertTrue(cms.requests.stream().anyMatch(r -> r.startsWith("POST SessionMandant=twl&Anwendung=Logout&Methode=Init")));
        assertFalse(cms.sessions.containsValue("anna"));
        // Logout must also clear every cookie, the stored cookie preference and the Login tag,
        // then start StartViewAdapter.
        assertTrue(AppMain.cookieManager.getCookieStore().getCookies().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("GIPS-Albt"));
        assertFalse(UAirship.shared().getPushManager().getTags().contains("Login"));
        assertEquals(StartViewAdapter.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static Fragment back(MainActivity main) {
        main.onBackPressed();
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void backPopsOneScreenWithItsTitleAndLeavesAtTheRoot() {
        MainActivity main = startApp(new Intent());
        // Opens a content page, the form, settings and row 20 in turn, stacking four screens on
        // top of the start page.
        for (int row : new int[] {1, 8, 19, 20}) {
            tap(main, row);
        }
        // Each back press pops one screen and restores that screen's title.
        assertTrue(back(main) instanceof SettingsFragment);
        assertEquals("Einstellungen", title(main));
        assertTrue(back(main) instanceof FormularFragment);
        assertEquals("Kontakt", title(main));
        assertTrue(back(main) instanceof WebViewFragment2);
        assertEquals("Nachrichten", title(main));
        // The fourth back press reaches the start page without leaving the app, so no activity is
        // started.
        back(main);
        assertEquals("Startseite", title(main));
        assertNull(shadowOf(main).getNextStartedActivity());

        // At the root, back starts the home screen instead of popping, and one back-stack entry
        // remains.
        Fragment root = back(main);
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(root instanceof WebViewFragment2);
    }

    @Test
    public void backKeyDrawerAndNavigationIconWorkWithNoFocusedView() {
        MainActivity main = startApp(new Intent());
        // No view has focus, so handling the back key and the drawer must not rely on a focused
        // view.
        assertNull(main.getCurrentFocus());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation, so it is fully open at once.
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation icon is found by type among the toolbar's children.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick(); // the navigation icon closes the drawer
            }
        }
        idle();
        drawer.computeScroll(); // the frame that ends the closing slide
        assertFalse(drawer.isDrawerVisible(Gravity.START));

        tap(main, 1);
        // onKeyDown must consume BACK and return true, then navigate to the start page.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals("Startseite", title(main));
    }

    @Test
    public void rowsRecycledWhileScrollingShowTheirOwnEntry() throws Exception {
        // The navigation 2100 menu must be long enough to scroll; otherwise the loop never runs
        // and the final check fails.
        MainActivity main = StartTest.startAppWithNavigation("2100");
        ListView list = main.findViewById(R.id.left_drawer);
        int checked = 0;
        // The list scrolls 20 pixels at a time until the last row is visible, so row views get
        // recycled and rebound on the way.
        while (list.getLastVisiblePosition() < list.getCount() - 1) {
            list.scrollListBy(20);
            for (int i = 0; i < list.getChildCount(); i++) {
                // Child i shows adapter position firstVisible + i.
                Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
                if (item instanceof ImageTeaser) { // a logo row has no caption
                    String title = ((ImageTeaser) item).getTitle();
                    TextView caption = list.getChildAt(i).findViewById(R.id.side_item_txtTitle);
                    // A logo row, whose title contains TitelLogo, must have no caption view at
                    // all, while other rows must show exactly their own title; a recycled view
                    // still showing an earlier row's text fails here.
                    assertEquals(title.contains("TitelLogo") ? null : title, caption == null ? null : caption.getText().toString());
                    checked++;
                }
            }
        }
        // This guards against the test passing without checking anything, for example when no
        // ImageTeaser row was ever visible.
        assertTrue(checked > 0);
    }
}
