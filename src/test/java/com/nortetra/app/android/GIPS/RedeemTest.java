/*
 * Covers redeeming a partner offer: tapping a redeem link on the offers page, the confirmation
 * dialogs, and EinlosenActivity, which shows the redeem page and routes its links. It also covers
 * the savings dialog, which records the amount on the server. Links are tapped by handing URLs
 * straight to the WebView's client; dialogs are driven by clicking views of the latest one via
 * ShadowDialog. Started activities are built by Robolectric from the captured intent. What the
 * server received is read from cms, whose request and redemption records are cleared before each
 * test; some tests stop the server to make loads and saves fail.
 */
package com.nortetra.app.android.GIPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.nortetra.app.android.GIPS.utils.PageLoader;
import com.nortetra.app.android.gips.twl.R;

/** Redeeming an offer: the EinloesenXML link of a content page, EinlosenActivity and the savings calculator. */
public class RedeemTest extends AppTest {

    /**
     * The offer most tests redeem; the server records a saved amount under its id 1610.
     */
    private static final String OFFER = "/gips/Gips?SessionMandant=twl&Anwendung=CMSProduktEintrag&Methode=EinloesenXML&RessourceID=1610";

    @Before
    public void freshStandIn() {
        // Cleared so that assertions on requests and redemptions see only what this test caused.
        cms.redemptions.clear();
        cms.requests.clear();
    }

    /** Shows the offers page 1600 as MainActivity shows a content page of the side menu, and returns its WebView. */
    /** The offers page, as a user reaches it: the "Nachrichten" row of the side menu, then its offers link. */
    private static WebView offerPage(MainActivity main) {
        ListView list = main.findViewById(R.id.left_drawer);
        // Row 1 of the side menu is used by position, not by title, so a change in menu order
        // breaks this helper.
        main.onItemClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        tap(shownWebView(main), "/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowHTMLAusgabe&RessourceID=1600");
        idle();
        return shownWebView(main);
    }

    private static WebView shownWebView(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.webViewFragment);
    }

    /** A tap on a link of the page: the WebView hands the URL, resolved against the base URL, to its client. */
    private static boolean tap(WebView web, String href) {
        // Relative links get the app's base URL put in front, as the WebView would resolve them;
        // absolute and scheme links pass unchanged. The result is true when the app's client takes
        // the URL over.
        String url = href.startsWith("/") ? web.getContext().getString(R.string.GIPS_BASE_URL) + href : href;
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Idling lets the work that the click posts run before the test looks at its effects.
        idle();
    }

    private static String text(int view) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(view)).getText().toString();
    }

    /** Taps the offer link, confirms, and opens the EinlosenActivity the app starts. */
    private static EinlosenActivity redeem(MainActivity main) {
        tap(offerPage(main), OFFER);
        press(R.id.abfrage_allgemein_bestaetigen);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EinlosenActivity.class.getName(), next.getComponent().getClassName());
        // setup runs the activity through create, start and resume with the intent MainActivity
        // asked to start.
        EinlosenActivity activity = Robolectric.buildActivity(EinlosenActivity.class, next).setup().get();
        idle();
        return activity;
    }

    private static Fragment shown(EinlosenActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Follows the redeem page's "Aktionen" link and returns the rows of the list it opens. */
    private static RecyclerView offersList(EinlosenActivity activity) {
        tap(activity.findViewById(R.id.einlosen_webView), "/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowHTMLAusgabe&RessourceID=1630");
        waitFor(() -> shown(activity) instanceof LiveSearchFragment && shown(activity).getView() != null);
        idle();
        RecyclerView rows = shown(activity).getView().findViewById(R.id.live_recyclerview);
        // A RecyclerView creates child rows only after measure and layout; 480 x 4000 px leaves
        // room for row 1 to exist.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        return rows;
    }

    /** The server cannot be reached any more (the next test's start brings up a new one). */
    private static void serverGone() {
        cms.stop();
        // Setting cms to null makes any later use in this test fail at once instead of reaching a
        // dead server.
        cms = null;
    }

    private static void back(EinlosenActivity activity) {
        // onKeyDown returns true only when the activity handles back itself.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void redeemLinkAsksForConfirmationThenOpensRedeemScreen() {
        MainActivity main = startApp(new Intent());
        // true: the redeem link is handled by the app, which asks for confirmation instead of
        // loading the link.
        assertTrue(tap(offerPage(main), OFFER));

        assertEquals("Jetzt einlösen", text(R.id.abfrage_allgemein_bestaetigen));
        press(R.id.abfrage_allgemein_bestaetigen);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EinlosenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("m_listeItemURL").contains("Methode=EinloesenXML&RessourceID=1610"));
        // The offer is requested from the server before the redeem screen is started.
        assertTrue(cms.requests.stream().anyMatch(r -> r.contains("Methode=EinloesenXML&RessourceID=1610")));
    }

    @Test
    public void singleUseOfferWarnsOnceMoreBeforeRedeeming() {
        MainActivity main = startApp(new Intent());
        // EinloesungEinfach=true marks a single-use offer, which brings a second warning before
        // anything about it is sent.
        tap(offerPage(main), "/gips/Gips?SessionMandant=twl&Anwendung=CMSProduktEintrag&Methode=EinloesenXML&RessourceID=1620&EinloesungEinfach=true");
        press(R.id.abfrage_allgemein_bestaetigen);

        assertEquals("Achtung", text(R.id.angebot_loeschen_title));
        assertEquals(main.getString(R.string.einmalige_angebot_loeschen), text(R.id.angebot_loeschen__message));
        assertFalse(cms.requests.stream().anyMatch(r -> r.contains("RessourceID=1620")));

        press(R.id.angebot_loeschen_angebot_loeschen_button);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EinlosenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("m_listeItemURL").contains("RessourceID=1620"));
    }

    @Test
    public void cancelOrOfflineSendsNothing() {
        MainActivity main = startApp(new Intent());
        WebView web = offerPage(main);
        tap(web, OFFER);
        press(R.id.abfrage_allgemein_abbrechen);
        // Cancel only dismisses the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(web, OFFER);
        // Offline, the link shows a toast instead of the dialog; the leading spaces belong to the
        // app's text.
        assertEquals("   Keine Netzverbindung.", ShadowToast.getTextOfLatestToast());

        assertFalse(cms.requests.stream().anyMatch(r -> r.contains("EinloesenXML")));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void redeemScreenShowsThePageAndRaisesBrightness() {
        EinlosenActivity activity = redeem(startApp(new Intent()));

        String html = shadowOf((WebView) activity.findViewById(R.id.einlosen_webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h2>Ein Kaffee gratis</h2><p>Zeigen Sie diesen Bildschirm an der Kasse.</p>"));
        // The redeem screen raises window brightness to 0.9.
        assertEquals(0.9f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void redeemScreenRoutesLinks() {
        EinlosenActivity activity = redeem(startApp(new Intent()));
        WebView web = activity.findViewById(R.id.einlosen_webView);

        tap(web, "/gips/Gips?SessionMandant=twl&Anwendung=CMSFormularPage&Methode=ShowHTMLAusgabe&RessourceID=300");
        idle();
        Fragment form = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(form instanceof FormularFragment);
        // A form link with ShowHTMLAusgabe opens a FormularFragment whose url asks for
        // ShowXMLAusgabe.
        assertTrue(form.getArguments().getString("url").contains("Methode=ShowXMLAusgabe&RessourceID=300"));

        assertTrue(tap(web, "/gips/docs/karte.pdf"));
        idle();
        Fragment pdf = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(pdf instanceof WebViewFragment);
        // A PDF link is shown through the embedded viewer, with the relative path resolved against
        // the activity's base URL.
        assertEquals("http://docs.google.com/gview?embedded=true&url=" + activity.getBaseUrl() + "/gips/docs/karte.pdf",
                shadowOf((WebView) pdf.getView().findViewById(R.id.webViewFragment)).getLastLoadedUrl());

        tap(web, "/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowXMLAusgabe&RessourceID=100");
        idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(page instanceof WebViewFragment2);
        assertTrue(shadowOf((WebView) page.getView().findViewById(R.id.webViewFragment)).getLastLoadDataWithBaseURL().data
                .contains("Der Wochenmarkt findet ab Montag auf dem Rathausplatz statt."));
        // The title bar shows the section the opened page belongs to.
        assertEquals("Nachrichten", ((TextView) activity.findViewById(R.id.title_bar_text)).getText().toString());

        assertEquals("Kaffeewoche", ((TextView) offersList(activity).getChildAt(1).findViewById(R.id.item_txtTitle)).getText().toString());

        // a web link with "tel" in its path is opened, not called
        assertTrue(tap(web, "http://www.example.org/hotels.html"));
        idle();
        // The web link opens inside the redeem screen, with the URL passed unchanged in the
        // fragment's arguments.
        assertEquals("http://www.example.org/hotels.html", shown(activity).getArguments().getString("url"));

        assertTrue(tap(web, "tel:0421123456"));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0421123456", dial.getDataString());

        assertTrue(tap(web, "mailto:cafe@example.org"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail intent is wrapped in a chooser, so the address is read from the chooser's
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("cafe@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void screensOpenedInRedeemScreenFollowTheirTaps() throws Exception {
        EinlosenActivity activity = redeem(startApp(new Intent()));

        // Clicking row 1 of the offers list opens the offer's item page inside the redeem screen.
        offersList(activity).getChildAt(1).performClick();
        waitFor(() -> shown(activity) instanceof WebViewFragment2 && shown(activity).getView() != null);
        idle();
        assertTrue(shown(activity).getArguments().getString("m_listeItemURL").contains("Anwendung=CMSProdukteintrag&Methode=ShowXMLAusgabe&RessourceID=1610"));
        assertTrue(shadowOf((WebView) shown(activity).getView().findViewById(R.id.webViewFragment)).getLastLoadDataWithBaseURL().data
                .contains("Zeigen Sie diesen Bildschirm an der Kasse."));

        tap(activity.findViewById(R.id.einlosen_webView), "/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowXMLAusgabe&RessourceID=100");
        idle();
        // A link on a page opened inside the redeem screen is followed there too.
        tap(shown(activity).getView().findViewById(R.id.webViewFragment), "/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowHTMLAusgabe&RessourceID=1600");
        idle();
        assertTrue(shadowOf((WebView) shown(activity).getView().findViewById(R.id.webViewFragment)).getLastLoadDataWithBaseURL().data
                .contains("Angebote unserer Partner"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(activity.findViewById(R.id.einlosen_webView), "/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowXMLAusgabe&RessourceID=600");
        waitFor(() -> shown(activity) instanceof QrScannerFragment && shown(activity).getView() != null);
        // The camera permission is granted first, so the scanner opens its view; scanning a code
        // that names page 100 opens that page.
        Fragment scanned = ScannerTest.scan(activity, ScannerTest.qr("GIPSCODE:100"));
        assertTrue(scanned instanceof WebViewFragment2);
        waitFor(() -> scanned.getView() != null);
        idle();
        assertTrue(shadowOf((WebView) scanned.getView().findViewById(R.id.webViewFragment)).getLastLoadDataWithBaseURL().data
                .contains("Der Wochenmarkt findet ab Montag auf dem Rathausplatz statt."));
    }

    @Test
    public void savingRecordsAmountAndSecondRedeemIsRefused() {
        MainActivity main = startApp(new Intent());
        EinlosenActivity activity = redeem(main);

        back(activity);
        press(R.id.abmelden_button);
        AlertDialog calculator = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText amount = calculator.findViewById(R.id.gesparten_betrag_input);
        // The calculator is prefilled with 3.50.
        assertEquals("3.50", amount.getText().toString());
        amount.setText("4,20");
        // The negative button saves: "4,20" typed with a comma is stored as "4.20" under offer
        // 1610, and the screen closes.
        calculator.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals("4.20", cms.redemptions.get("1610"));
        assertTrue(activity.isFinishing());

        tap(offerPage(main), OFFER);
        press(R.id.abfrage_allgemein_bestaetigen);
        // A second redeem of the same offer gets a refusal dialog, and no redeem screen is
        // started.
        assertEquals("Bereits eingelöst", text(R.id.angebot_loeschen_title));
        assertEquals("Dieses Angebot wurde bereits eingelöst.", text(R.id.angebot_loeschen__message));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void failedSaveSaysSoAndKeepsRedeemScreenOpen() {
        EinlosenActivity activity = redeem(startApp(new Intent()));

        back(activity);
        press(R.id.abmelden_button);
        // The server stops after the calculator is shown but before the amount is sent, so the
        // save fails.
        serverGone();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals("   Der Betrag konnte nicht gespeichert werden.", ShadowToast.getTextOfLatestToast());
        // After a failed save the screen stays open, so the amount can be saved again.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void restoredRedeemScreenWhosePageFailsToLoadReturnsToStart() {
        MainActivity main = startApp(new Intent());
        tap(offerPage(main), OFFER);
        press(R.id.abfrage_allgemein_bestaetigen);
        Intent next = shadowOf(main).getNextStartedActivity();

        // the system restores the redeem screen in a new process, and the server cannot be reached
        PageLoader.pageData = null;
        EinlosenActivity.webpage = null;
        serverGone();
        EinlosenActivity activity = Robolectric.buildActivity(EinlosenActivity.class, next).setup().get();

        assertTrue(activity.isFinishing());
        // It finishes and returns the user to the start screen.
        assertEquals(StartViewAdapter.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeDialogFromMenuCancelOrLaterSavesNothing() {
        EinlosenActivity activity = redeem(startApp(new Intent()));

        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.einlosen_menu_icon)));
        Dialog close = ShadowDialog.getLatestDialog();
        press(R.id.abmelden_button_ButtonClose);
        assertFalse(close.isShowing());
        // The close button of the menu dialog only dismisses it; the screen stays.
        assertFalse(activity.isFinishing());

        back(activity);
        press(R.id.abmelden_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertTrue(cms.redemptions.isEmpty());
        assertFalse(cms.requests.stream().anyMatch(r -> r.contains("Einloesung.Speichern")));
    }

    @Test
    public void walletLinkWithoutWalletAppOffersInstall() {
        MainActivity main = startApp(new Intent());
        assertTrue(tap(offerPage(main), "/gips/Gips?SP=twl-1610"));

        // Without the wallet app installed, the wallet link only offers to install it.
        assertEquals(main.getString(R.string.walletpasses_installieren), text(R.id.angebot_loeschen__message));
        Button store = ShadowDialog.getLatestDialog().findViewById(R.id.angebot_loeschen_angebot_loeschen_button);
        assertEquals("Zum Play Store", store.getText().toString());
        store.performClick();

        String target = shadowOf(main).getNextStartedActivity().getDataString();
        assertTrue(target.startsWith("https://play.google.com/store/apps/details?id=io.walletpasses.android&referrer=http%3A%2F%2F"));
        // The store link carries the encoded wallet link as its referrer, and nothing is redeemed
        // on the server.
        assertTrue(target.endsWith("%2Fgips%2FGips%3FSP%3Dtwl-1610"));
        assertFalse(cms.requests.stream().anyMatch(r -> r.contains("EinloesenXML")));
    }
}
