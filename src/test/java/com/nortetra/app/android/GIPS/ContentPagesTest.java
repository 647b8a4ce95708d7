/*
 * Robolectric tests of the app's content screens against CmsServer: they open side-menu rows, tabs
 * and toolbar actions, then check the HTML loaded into the page's WebView, the screen title, the
 * fragment in the content frame and the intents the activity starts. Link routing is driven by
 * calling the WebView client's shouldOverrideUrlLoading directly, as the WebView would on a tap.
 * Every step that posts work is followed by idle or waitFor, because fragments and loads only
 * settle when the main looper runs. Effects on the server are read back from cms.requests and
 * cms.favourites.
 */
package com.nortetra.app.android.GIPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import com.urbanairship.UAirship;

import com.nortetra.app.android.gips.twl.R;

public class ContentPagesTest extends AppTest {

    /** Taps the side-menu row as the list calls the activity, and returns the screen it opens. */
    private static Fragment tapRow(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.left_drawer);
        // Calls the activity's click handler directly, with the row used as both position and id
        // and a freshly built row view from the drawer adapter.
        main.onItemClick(list, list.getAdapter().getView(row, null, list), row, row);
        idle();
        return shown(main);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String html(WebView webView) {
        // Reads the data of the last loadDataWithBaseURL call, which is how content pages put
        // their generated HTML into the WebView.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.title_bar_text)).getText().toString();
    }

    private static void tapMenu(MainActivity main, int id) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Checks that the action is shown on this screen before firing it, so the test only uses
        // what a user can reach.
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static WebViewFragment2 tapTab(MainActivity main, WebViewFragment2 page, int index) {
        ((LinearLayout) page.getView().findViewById(R.id.navilayout)).getChildAt(index).performClick();
        idle();
        return (WebViewFragment2) shown(main);
    }

    /** The intent the activity started last, unwrapped from its chooser. */
    private static Intent started(MainActivity main, String chooserTitle) {
        // Shares and mails go through a chooser, so the real intent is the chooser's EXTRA_INTENT;
        // reading it also consumes the activity's next started intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(chooserTitle, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void contentPageShowsItsFieldsAsHtml() {
        MainActivity main = startApp(new Intent());
        WebViewFragment2 page = (WebViewFragment2) tapRow(main, 1);

        String html = html(page.webView);
        assertTrue(html, html.contains("<link rel=\"STYLESHEET\" type=\"text/css\" href=\"" + main.getBaseUrl() + "/gips/css/app.css\"/>"));
        // The stylesheet link is built from the base URL, and the page's two field texts follow
        // each other with no markup between them.
        assertTrue(html, html.contains("Neues aus der Stadt" + "Der Wochenmarkt findet ab Montag auf dem Rathausplatz statt."));
        assertEquals("Nachrichten", title(main));
    }

    @Test
    public void navigationTabOpensItsPage() {
        MainActivity main = startApp(new Intent());
        WebViewFragment2 page = (WebViewFragment2) tapRow(main, 1);
        // The tab label carries a space on each side, while the title bar later shows the trimmed
        // name.
        assertEquals(" Rathaus ", ((TextView) ((LinearLayout) page.getView().findViewById(R.id.navilayout)).getChildAt(0)).getText());

        WebViewFragment2 tab = tapTab(main, page, 0);
        assertTrue(html(tab.webView).contains("Das Rathaus ist montags bis freitags"));
        assertEquals("Rathaus", title(main));
    }

    @Test
    public void favouriteIsKeptByTheServerAndShownOnTheNextVisit() {
        MainActivity main = startApp(new Intent());
        WebViewFragment2 page = (WebViewFragment2) tapRow(main, 1);
        assertFalse(page.isFavorite);

        tapMenu(main, R.id.action_favorite);
        // The toggle is sent as a request naming the page's resource id 100, and the server keeps
        // it so that the next visit can read it back.
        assertTrue(cms.requests.get(cms.requests.size() - 1).contains("Methode=Favorisieren&RessourceID=100"));
        assertTrue(cms.favourites.contains("100"));
        // Opening the row again builds a new page, whose isFavorite flag comes from the server's
        // state.
        page = (WebViewFragment2) tapRow(main, 1);
        assertTrue(page.isFavorite);

        tapMenu(main, R.id.action_favorite);
        assertTrue(cms.requests.get(cms.requests.size() - 1).contains("Methode=PraeferenzLoeschen&RessourceID=100"));
        page = (WebViewFragment2) tapRow(main, 1);
        assertFalse(page.isFavorite);

        // added and removed again on one visit
        tapMenu(main, R.id.action_favorite);
        tapMenu(main, R.id.action_favorite);
        // Toggling twice without reloading must end in a delete request, so the page's own flag
        // has to follow the first toggle.
        assertTrue(cms.requests.get(cms.requests.size() - 1).contains("Methode=PraeferenzLoeschen&RessourceID=100"));
        assertFalse(cms.favourites.contains("100"));
    }

    @Test
    public void shareButtonSharesThePageLink() {
        MainActivity main = startApp(new Intent());
        tapRow(main, 1);
        main.findViewById(R.id.fab).performClick();

        Intent share = started(main, "Teilen");
        // The shared link uses a fixed public host with the page's RessourceID and NavId, not the
        // test server's base URL.
        assertEquals("Gefunden in der GIPS App: Nachrichten\nhttp://www.example.com/gips/Gips?SessionMandant=twl"
                + "&Anwendung=CMSProduktEintrag&Methode=ShowHTMLAusgabe&RessourceID=100&WebPublisher.NavId=1",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void eventPageOffersCalendarEntry() {
        MainActivity main = startApp(new Intent());
        // Tab 1 of the news page is an event, so the button first asks whether to add it to the
        // calendar or to share it.
        tapTab(main, (WebViewFragment2) tapRow(main, 1), 1);

        main.findViewById(R.id.fab).performClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Teilen", choice.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The positive button picks the calendar entry.
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        Calendar begin = new GregorianCalendar(2027, Calendar.JUNE, 12, 19, 0);
        assertEquals(begin.getTimeInMillis(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The end is 210 minutes after the begin: 210 × 60000 = 12,600,000 ms added to the begin
        // time.
        assertEquals(begin.getTimeInMillis() + 210 * 60000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Sommerkonzert", insert.getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void detailFrameOpensBehindTheDetailsItem() {
        MainActivity main = startApp(new Intent());
        tapTab(main, (WebViewFragment2) tapRow(main, 1), 0);
        // On a page with a detail frame, the settings action opens that frame as its own screen
        // titled Details.
        tapMenu(main, R.id.action_settings);

        String html = html(((WebViewFragment2) shown(main)).webView);
        // Only the frame's text is shown, not the page content around it.
        assertTrue(html, html.contains("Sprechzeiten: 8 bis 12 Uhr") && !html.contains("Das Rathaus"));
        assertEquals("Details", title(main));
    }

    @Test
    public void infoboxPageShowsItsTextAsDetail() {
        MainActivity main = startApp(new Intent());
        String html = html(((WebViewFragment2) tapRow(main, 5)).webView);
        // An infobox page ends with its text followed by the fixed closing tags, and it loads no
        // stylesheet.
        assertTrue(html, html.endsWith("Das Bürgerbüro ist am Freitag geschlossen.<div></body></html>"));
        assertFalse(html, html.contains("STYLESHEET"));

        // A document link opens the plain WebViewFragment, whose static webView loads it through
        // the document viewer URL, with the link as its url parameter.
        assertTrue(follow(main, ((WebViewFragment2) shown(main)).webView, "http://files.example.org/plan.pdf") instanceof WebViewFragment);
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://files.example.org/plan.pdf",
                shadowOf(WebViewFragment.webView).getLastLoadedUrl());
    }

    /** Follows a link of the shown page as the WebView asks its client, and returns the screen it opens. */
    private static Fragment follow(MainActivity main, WebView webView, String url) {
        // Calls the client as the WebView would for a tapped link; only the client's side effects
        // count here, and idle lets the resulting screen change settle.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
        return shown(main);
    }

    @Test
    public void contentPageLinksAreRouted() {
        MainActivity main = startApp(new Intent());
        WebView page = ((WebViewFragment2) tapRow(main, 1)).webView;
        // Servlet prefix without the Anwendung parameter, which each link below appends after its
        // resource id.
        String servlet = main.getBaseUrl() + "/gips/Gips?SessionMandant=twl&Methode=ShowHTMLAusgabe&RessourceID=";

        WebViewFragment2 linked = (WebViewFragment2) follow(main, page, servlet + "1100&Anwendung=CMSWebpage");
        assertTrue(html(linked.webView).contains("Das Rathaus ist montags"));

        Fragment form = follow(main, page, servlet + "300&Anwendung=CMSFormularPage");
        assertTrue(form instanceof FormularFragment);
        // The form screen gets the XML variant of the link: replacing HTML by XML turns
        // ShowHTMLAusgabe into ShowXMLAusgabe, and startsWith allows further parameters after it.
        assertTrue(form.getArguments().getString("url").startsWith(servlet.replace("HTML", "XML") + "300&Anwendung=CMSFormularPage"));

        follow(main, page, "http://files.example.org/plan.pdf");
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://files.example.org/plan.pdf",
                shadowOf(WebViewFragment.webView).getLastLoadedUrl());
        follow(main, page, "http://files.example.org/plan.pdf?Fassung=2&Seite=3");
        // A query on the document link is percent-encoded into the single url parameter: ? becomes
        // %3F, = becomes %3D and & becomes %26, so the viewer receives the whole address.
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://files.example.org/plan.pdf%3FFassung%3D2%26Seite%3D3",
                shadowOf(WebViewFragment.webView).getLastLoadedUrl());

        WebViewFragment other = (WebViewFragment) follow(main, page, "http://www.hotel.example.org/");
        assertEquals("http://www.hotel.example.org/", other.getArguments().getString("url"));

        follow(main, page, "mailto:rathaus@example.org");
        // The mail chooser is started through the application context, so it is read from the
        // application's shadow, not the activity's.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("rathaus@example.org", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        follow(main, page, "tel:0123456");
        // Phone links open the dialer from the activity, with the tel URI unchanged.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123456", dial.getDataString());
    }

    @Test
    public void webPageLoadsItsUrlAndSharesIt() {
        MainActivity main = startApp(new Intent());
        // Row 15 is a plain web page screen; its url argument is what the shared WebView loaded.
        WebViewFragment web = (WebViewFragment) tapRow(main, 15);
        String url = web.getArguments().getString("url");
        assertEquals(url, shadowOf(WebViewFragment.webView).getLastLoadedUrl());
        assertEquals("Webseite", title(main));
        main.findViewById(R.id.fab).performClick();

        Intent share = started(main, "Teilen");
        // The web page share is typed as a mail message, names the title in brackets and puts the
        // URL on its own line.
        assertEquals("message/rfc822", share.getType());
        assertEquals("Gefunden in der GIPS App (Webseite): \n" + url, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void webPageLinksAreRouted() {
        MainActivity main = startApp(new Intent());
        tapRow(main, 15);
        WebView web = WebViewFragment.webView;
        // A CMS page link for resource 1100, followed from inside the loaded web page.
        String servlet = main.getBaseUrl() + "/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowHTMLAusgabe&RessourceID=1100";

        WebViewFragment2 page = (WebViewFragment2) follow(main, web, servlet);
        // The page screen stores the XML variant with the device query appended once.
        assertEquals(servlet.replace("HTML", "XML") + StartViewAdapter.deviceQuery, page.getArguments().getString("m_listeItemURL"));
        assertTrue(html(page.webView).contains("Das Rathaus ist montags"));
        // The link already ends with the device query, and the stored URL still has it only once.
        page = (WebViewFragment2) follow(main, web, servlet + StartViewAdapter.deviceQuery);
        assertEquals(servlet.replace("HTML", "XML") + StartViewAdapter.deviceQuery, page.getArguments().getString("m_listeItemURL"));

        follow(main, web, "http://portal.example.org/Gips?Methode=ShowXMLAusgabe&ViewTarget=BrowserExtern");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A BrowserExtern link goes to the outside browser, with XML turned back into HTML in the
        // opened address.
        assertEquals("http://portal.example.org/Gips?Methode=ShowHTMLAusgabe&ViewTarget=BrowserExtern", browser.getDataString());

        follow(main, web, "mailto:rathaus@example.org");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("rathaus@example.org", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        follow(main, web, "http://files.example.org/plan.pdf");
        // From the web page screen, the document viewer loads in the same WebView instead of
        // opening a new screen.
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://files.example.org/plan.pdf", shadowOf(web).getLastLoadedUrl());
        follow(main, web, "http://files.example.org/plan.pdf?Fassung=2&Seite=3");
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://files.example.org/plan.pdf%3FFassung%3D2%26Seite%3D3", shadowOf(web).getLastLoadedUrl());

        follow(main, web, "tel:0123456");
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** The offers page, reached by its link on the "Nachrichten" page. */
    private static WebView offerPage(MainActivity main) {
        // Follows the news page's link to resource 1600, the page whose links are the redeem and
        // offer links used below.
        return ((WebViewFragment2) follow(main, ((WebViewFragment2) tapRow(main, 1)).webView,
                main.getBaseUrl() + "/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowHTMLAusgabe&RessourceID=1600")).webView;
    }

    /** Links the app handles itself (another screen, app, dialog or viewer) are not loaded by the WebView too. */
    @Test
    public void handledLinksAreNotLoadedByTheWebViewToo() {
        MainActivity main = startApp(new Intent());
        String servlet = main.getBaseUrl() + "/gips/Gips?SessionMandant=twl&Anwendung=";
        tapRow(main, 15);
        WebView web = WebViewFragment.webView;
        for (String url : new String[] {servlet + "CMSWebpage&Methode=ShowHTMLAusgabe&RessourceID=1100", "http://portal.example.org/?ViewTarget=BrowserExtern",
                "mailto:rathaus@example.org", "http://files.example.org/plan.pdf", "tel:0123456", "http://www.hotel.example.org/"}) {
            // True means the client handled the link itself, so the WebView must not also load it;
            // idle after each link lets the opened screen or app settle before the next one.
            assertTrue(url, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
            idle();
        }

        // The offers page has its own client, checked with redeem, page, document, form and
        // external links.
        WebView offers = offerPage(main);
        for (String url : new String[] {servlet + "CMSProduktEintrag&Methode=EinloesenXML&RessourceID=1610",
                servlet + "CMSWebpage&Methode=ShowHTMLAusgabe&RessourceID=100", "http://files.example.org/plan.pdf",
                servlet + "CMSFormularPage&Methode=ShowHTMLAusgabe&RessourceID=300", "http://www.hotel.example.org/"}) {
            assertTrue(url, shadowOf(offers).getWebViewClient().shouldOverrideUrlLoading(offers, url));
            idle();
        }
    }

    /** A redeem load that fails shows its error, not the info of a page loaded before it. */
    @Test
    public void failedRedeemLoadShowsItsErrorAfterAnEarlierLoad() {
        MainActivity main = startApp(new Intent());
        String servlet = main.getBaseUrl() + "/gips/Gips?SessionMandant=twl&Anwendung=";
        WebView offers = offerPage(main);
        follow(main, offers, servlet + "CMSProduktEintrag&Methode=EinloesenXML&RessourceID=1610");
        ShadowDialog.getLatestDialog().findViewById(R.id.abfrage_allgemein_bestaetigen).performClick();
        // Confirming the first redeem starts EinlosenActivity, which is built here so that its
        // WebView can route links later in the test.
        EinlosenActivity redeem = Robolectric.buildActivity(EinlosenActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();

        // The load for this second redeem id fails: no activity is started, and the dialog shows
        // the load error, not data left from the first redeem.
        follow(main, offers, servlet + "CMSProduktEintrag&Methode=EinloesenXML&RessourceID=2297");
        ShadowDialog.getLatestDialog().findViewById(R.id.abfrage_allgemein_bestaetigen).performClick();
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Fehler beim Laden", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.angebot_loeschen_title)).getText().toString());

        WebView redeemPage = redeem.findViewById(R.id.einlosen_webView);
        follow(main, redeemPage, servlet + "CMSProduktEintrag&Methode=EinloesenXML&RessourceID=1620");
        // Inside the redeem screen, a working redeem link starts another screen with that id in
        // its m_listeItemURL.
        assertTrue(shadowOf(redeem).getNextStartedActivity().getStringExtra("m_listeItemURL").contains("RessourceID=1620"));
        follow(main, redeemPage, servlet + "CMSProduktEintrag&Methode=EinloesenXML&RessourceID=2297");
        assertNull(shadowOf(redeem).getNextStartedActivity());
        // A failing id inside the redeem screen shows its error in the response dialog instead of
        // starting a screen.
        assertEquals("Fehler beim Laden", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.erinnerung_response_title)).getText().toString());
    }

    /** With a wallet app, the wallet link hands it the pass and asks the server for the offer. */
    @Test
    public void walletLinkWithWalletAppImportsThePassAndAsksForTheOffer() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName wallet = new ComponentName("io.walletpasses.android", "io.walletpasses.android.ImportActivity");
        // Registers an activity that accepts VIEW intents in the walletpasses scheme, so the app
        // finds somewhere to hand passes to.
        shadowOf(packages).addActivityIfNotPresent(wallet);
        IntentFilter passes = new IntentFilter(Intent.ACTION_VIEW);
        passes.addCategory(Intent.CATEGORY_DEFAULT);
        passes.addDataScheme("walletpasses");
        shadowOf(packages).addIntentFilterForActivity(wallet, passes);
        MainActivity main = startApp(new Intent());

        follow(main, offerPage(main), main.getBaseUrl() + "/gips/Gips?SP=twl-1610");
        // The pass is handed over as an import URI in that scheme.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("walletpasses://import/"));
        // The offer request runs in the background, so the test waits until the server has logged
        // it.
        waitFor(() -> cms.requests.stream().anyMatch(r -> r.contains("Methode=EinloesenXML&RessourceID=1600")));
    }

    /** A list entry whose page is gone opens no page made of the error text. */
    @Test
    public void listEntryWhosePageIsGoneShowsNoErrorText() {
        MainActivity main = startApp(new Intent());
        follow(main, ((WebViewFragment2) tapRow(main, 1)).webView, main.getBaseUrl() + "/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowHTMLAusgabe&RessourceID=2200");
        // Resource 2200 opens a list screen, whose view exists only once the fragment transaction
        // has run.
        waitFor(() -> shown(main) instanceof LiveSearchFragment && shown(main).getView() != null);
        idle();
        RecyclerView rows = shown(main).getView().findViewById(R.id.live_recyclerview);
        // The list makes row views only when laid out, so it is measured and laid out by hand at
        // 480 by 4000 pixels.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        // The last row is the entry whose page is missing.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        waitFor(() -> shown(main) instanceof WebViewFragment2);
        // The page screen gets an empty url2load rather than the server's error text.
        assertEquals("", shown(main).getArguments().getString("url2load"));
    }

    /** A page that cannot be loaded, opened from an info page (title bar hidden), falls back to the app's start. */
    @Test
    public void missingPageOpenedFromAnInfoPageFallsBackToTheStart() {
        MainActivity main = startApp(new Intent());
        tapRow(main, 20).getView().findViewById(R.id.copyrightBtn).performClick();
        idle();
        follow(main, ((WebViewFragment2) shown(main)).webView, main.getBaseUrl() + "/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowHTMLAusgabe&RessourceID=2298");
        // The missing page sends the app back to StartViewAdapter rather than showing a page.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(StartViewAdapter.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void webPageAsksBeforeGivingTheLocation() {
        MainActivity main = startApp(new Intent());
        tapRow(main, 15);
        WebChromeClient chrome = shadowOf(WebViewFragment.webView).getWebChromeClient();
        List<Boolean> answers = new ArrayList<Boolean>();
        // The callback records each allow flag in the order the answers are given.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);

        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            chrome.onGeolocationPermissionsShowPrompt("http://karte.example.org", callback);
            AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The prompt names the origin that asked.
            assertEquals("http://karte.example.org möchte auf Ihren Standort zugreifen.", shadowOf(prompt).getMessage().toString());
            prompt.getButton(button).performClick();
            idle();
        }
        // The positive answer grants the location and the negative one refuses it.
        assertEquals(Arrays.asList(true, false), answers);
    }

    @Test
    public void infoScreenShowsTheAppAndOpensItsPages() {
        // The device is set to report telephony before the app starts; the telephone button is
        // tapped at the end.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        MainActivity main = startApp(new Intent());
        View info = tapRow(main, 20).getView();
        assertEquals("GIPS", ((TextView) info.findViewById(R.id.appTitle)).getText().toString());
        assertEquals("Version 1.0 (1)", ((TextView) info.findViewById(R.id.appVersion)).getText().toString());

        int[] buttons = {R.id.copyrightBtn, R.id.datenschutzBtn, R.id.termsBtn};
        String[] pages = {"Impressum", "Datenschutz", "Nutzungsbedingungen"};
        for (int i = 0; i < buttons.length; i++) {
            info.findViewById(buttons[i]).performClick();
            idle();
            WebViewFragment2 page = (WebViewFragment2) shown(main);
            // Each button opens its page by key, which is the page name in lower case followed by
            // the device query, e.g. Impressum gives Schluessel=impressum.
            assertTrue(page.getArguments().getString("m_listeItemURL").endsWith("RefreshXMLAusgabe&Schluessel="
                    + pages[i].toLowerCase() + StartViewAdapter.deviceQuery));
            // The page HTML holds a heading with the name, followed by its text.
            assertTrue(html(page.webView).contains("<h1>" + pages[i] + "</h1>" + pages[i] + " der Stadt"));
        }

        info.findViewById(R.id.internetBtn).performClick();
        idle();
        // The internet button opens the site in the plain web view screen.
        assertEquals("http://www.example.com", shadowOf(WebViewFragment.webView).getLastLoadedUrl());
        info.findViewById(R.id.emailBtn).performClick();
        // The email button goes through a chooser with its own title.
        assertEquals("info@example.com", started(main, "Sende E-Mail mit...").getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        info.findViewById(R.id.telefonBtn).performClick();
        assertEquals("tel:0123 456789", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void infoScreenOfflineShowsToastInsteadOfPage() {
        MainActivity main = startApp(new Intent());
        View info = tapRow(main, 20).getView();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Dropping the active network after the screen is open makes the next button tap find no
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        info.findViewById(R.id.copyrightBtn).performClick();
        idle();
        // The toast text starts with three spaces, and the info screen stays on top.
        assertEquals("   Keine Netzverbindung.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof InfoFragment);
    }

    @Test
    public void settingsSwitchTurnsPushOnAndOff() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The preference is set before the app starts, so the settings switch opens checked.
        preferences.edit().putBoolean("pushenabled", true).commit();
        MainActivity main = startApp(new Intent());
        SwitchCompat push = tapRow(main, 19).getView().findViewById(R.id.toggleButton1);
        assertTrue(push.isChecked());

        push.performClick();
        // Each tap writes the preference and sets the push manager's user notifications to match.
        assertFalse(preferences.getBoolean("pushenabled", true));
        assertFalse(UAirship.shared().getPushManager().getUserNotificationsEnabled());

        push.performClick();
        assertTrue(preferences.getBoolean("pushenabled", false));
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
    }
}
