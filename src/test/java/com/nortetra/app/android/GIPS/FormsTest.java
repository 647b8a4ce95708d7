/*
 * Robolectric tests of the app's server-backed forms, among them contact, login, registration,
 * password reset, reminders and a search result. Each form is opened from the side menu and filled
 * through views found by their tag. Sends and loads reach CmsServer, and the tests read back its
 * requests, submissions, users, sessions and keep-alive count. A Resources shadow lets single
 * tests replace build string settings; the map it reads is cleared after each test, together with
 * the fragment back stack. Some tests stop the server and null its field, so the base class starts
 * a new one for the next test.
 */
package com.nortetra.app.android.GIPS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.*;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.reflector.*;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.nortetra.app.android.gips.twl.R;
import com.urbanairship.UAirship;

public class FormsTest extends AppTest {

    /**
     * Settings of another build of the app (e.g. the Magdeburg one with GIPS_LOGIN_APPLICATION
     * "MagdeburgWebserviceLogin"), answered in place of our strings.xml for one test; no resource
     * qualifier holds such values, so @Config(qualifiers) cannot reach them.
     */
    static final Map<Integer, String> BUILD_SETTINGS = new HashMap<Integer, String>();

    @Implements(Resources.class)
    public static class BuildSettings extends ShadowResources {
        @RealObject Resources real;

        @Implementation
        protected CharSequence getText(int id) {
            // Ids in the map answer its text; any other id goes through the reflector to the real
            // Resources.getText, so the shadow does not call itself.
            return BUILD_SETTINGS.containsKey(id) ? BUILD_SETTINGS.get(id) : reflector(Text.class, real).getText(id);
        }
    }

    @ForType(Resources.class)
    public interface Text {
        @Direct CharSequence getText(int id);
    }

    /**
     * The activity under test: set by each test, replaced by recreate, and null-checked in
     * closeForms because a test may fail before starting it.
     */
    private MainActivity main;

    @After
    public void closeForms() {
        BUILD_SETTINGS.clear();
        if (main != null) { // the forms' keep-alive timers stop with their views
            main.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** Taps the side-menu row with the title, as the list does, and returns the form it opens. */
    private FormularFragment open(String title) {
        ListView list = main.findViewById(R.id.left_drawer);
        // The row position is the title's index in the menu's row texts.
        int position = StartTest.menuRows(main).indexOf(title);
        main.onItemClick(list, list.getAdapter().getView(position, null, list), position, position);
        idle();
        // Returns the form in the content frame; the cast fails if the title opens a screen that
        // is not a form.
        return (FormularFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the login form and follows the info link under its field no. i (registration, password reset). */
    private void openLinkedFromLogin(int i) {
        // The links are found depth-first, so their index is their order in the form.
        texts(open("Anmeldung").getView(), "Weitere Informationen").get(i).performClick();
        idle();
    }

    private View form() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    private <T extends View> T field(String tag) {
        // Form fields are looked up by view tag, which holds the field's name, such as
        // Formular.Email.
        return form().findViewWithTag(tag);
    }

    private void type(String tag, String text) {
        ((EditText) field(tag)).setText(text);
    }

    private String text(String tag) {
        return ((TextView) field(tag)).getText().toString();
    }

    private List<String> items(String tag) {
        SpinnerAdapter adapter = ((Spinner) field(tag)).getAdapter();
        // The adapter lists all entries in order, whatever is selected.
        return IntStream.range(0, adapter.getCount()).mapToObj(i -> (String) adapter.getItem(i)).collect(Collectors.toList());
    }

    private void choose(String tag, String item) {
        ((Spinner) field(tag)).setSelection(items(tag).indexOf(item));
    }

    private String chosen(String tag) {
        return (String) ((Spinner) field(tag)).getSelectedItem();
    }

    /** The text views (buttons too) below the view that show the text. */
    private static List<TextView> texts(View view, String text) {
        List<TextView> found = new ArrayList<TextView>();
        // Pre-order, depth-first walk: a matching view comes before matches among its children,
        // and the text must match exactly.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            found.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) view).getChildAt(i), text));
        }
        return found;
    }

    private void click(String text) {
        // Taps the first view showing the text, such as a button label.
        texts(form(), text).get(0).performClick();
        idle();
    }

    private static String dialogText(int id) {
        // Trimmed, so surrounding whitespace does not count.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString().trim();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String lastRequest() {
        // The server's log of requests, newest last.
        return cms.requests.get(cms.requests.size() - 1);
    }

    private static String sessionOf(String user) {
        // Reverse lookup in the server's session map from user to session id; get throws if the
        // user has no session.
        return cms.sessions.entrySet().stream().filter(e -> e.getValue().equals(user)).findFirst().get().getKey();
    }

    private void login(String name, String password) {
        open("Anmeldung");
        type("Formular.LoginName", name);
        type("Formular.Passwort", password);
        click("Anmelden");
    }

    private void assertStartViewOpens() {
        // Consumes the activity's next started intent and checks that it targets StartViewAdapter.
        assertEquals(StartViewAdapter.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static long requestsFor(String part) {
        // Streams under the list's lock, so no other code holding the same lock changes the list
        // while it is counted.
        synchronized (cms.requests) {
            return cms.requests.stream().filter(r -> r.contains(part)).count();
        }
    }

    /** The fragment on top; form() is its view. */
    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Recreates the activity, as a rotation does, and goes on with the new one. */
    private void recreate() {
        main.recreate();
        idle();
        // recreate destroys the old activity, so the new instance is taken from the lifecycle
        // monitor's resumed activities.
        main = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).stream()
                .filter(a -> a instanceof MainActivity).findFirst().get();
    }

    /** Taps row no. i of the list on top, laid out as on the screen. */
    private void tapRow(int i) {
        RecyclerView rows = form().findViewById(R.id.live_recyclerview);
        // Laying out the list at 480 by 2000 pixels makes it create and bind row views; child i is
        // then the i-th visible row.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        rows.getChildAt(i).performClick();
    }

    /** Opens Abfallkalender and its district Bezirk Nord, whose toolbar offers to add a reminder (FormView). */
    private Toolbar openDistrict() {
        main.selectItem(10, true); // Abfallkalender
        waitFor(() -> top() instanceof LiveSearchFragment && form() != null);
        idle();
        // Kept so the wait below can look for a different fragment, since the district screen
        // replaces this one.
        Fragment calendar = top();
        tapRow(1);
        waitFor(() -> top() != calendar && form() != null);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The reminder action appears only once the district screen has set up its toolbar menu.
        waitFor(() -> toolbar.getMenu().findItem(R.id.adderinnerungsbutton) != null);
        return toolbar;
    }

    @Test
    @Config(shadows = BuildSettings.class)
    public void pageFieldsBecomeViews() {
        // Switches the meter reader setting on for this start, which adds the meter field with its
        // capture button.
        BUILD_SETTINGS.put(R.string.USES_METER_READER, "true");
        main = startApp(new Intent());
        open("Kontakt");

        assertNotNull(((ImageView) field("HeaderImage")).getDrawable());
        assertEquals(1, texts(form(), "SCHREIBEN SIE UNS").size());
        // Each field kind maps to an input type: phone, plain number, email text and decimal
        // number.
        assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) field("Formular.Telefon")).getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) field("Formular.Kundennummer")).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, ((EditText) field("Formular.Email")).getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, ((EditText) field("Formular.Betrag")).getInputType());
        assertEquals(3, ((EditText) field("Formular.Nachricht")).getMinLines());
        // Select fields list their options in order; Datenschutz starts on Nein.
        assertEquals(List.of("Bitte auswählen", "Frage", "Lob", "Beschwerde"), items("Formular.Anliegen"));
        assertEquals(List.of("Strom", "Gas", "Wasser"), items("Formular.Sparte"));
        assertEquals(List.of("Ja", "Nein"), items("Formular.Rueckruf"));
        assertEquals("Nein", chosen("Formular.Datenschutz"));
        assertEquals(1, texts((View) field("Formular.Datenschutz").getParent(), "weitere Informationen").size());
        EditText meter = field("Formular.Zaehlerstand");
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, meter.getInputType());
        assertEquals(1, texts((View) meter.getParent(), "Zählerstand erfassen").size());
        assertEquals(1, texts(form(), "Foto").size());
        // The photo preview stays hidden until an image is picked.
        assertEquals(View.GONE, field("Formular.FOTO1").getVisibility());

        ((ShadowViewRootImpl) Shadow.extract(main.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        idle();
        // With window focus given above, focusing the date field opens the date picker.
        field("Formular.Datum").requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so month 2 is March and the field shows 05.03.2025 as
        // day.month.year.
        picker.updateDate(2025, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05.03.2025", text("Formular.Datum"));
    }

    @Test
    public void sendPostsMultipartThroughUploaderAndClearsFields() throws Exception {
        main = startApp(new Intent());
        open("Kontakt");
        type("Formular.Name", "Eva");
        type("Formular.Email", "eva@example.com");
        choose("Formular.Anliegen", "Lob");
        // Camera and storage are granted, so the photo button goes straight to its source dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click("Foto");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // from the gallery
        idle();
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The picked image's URI is backed by a file's bytes, so the form can read the photo.
        shadowOf(main.getContentResolver()).registerInputStream(photo,
                new ByteArrayInputStream(Files.readAllBytes(Paths.get("stubs/cms/content/1301.png"))));
        // Delivers the gallery result to the activity as the picker would.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(View.VISIBLE, field("Formular.FOTO1").getVisibility());

        click("Senden");

        // The send is a POST to the servlet with the form's AbschickenXML method.
        assertTrue(lastRequest().startsWith("POST SessionMandant=twl&Anwendung=CMSFormularpage&Methode=AbschickenXML"));
        Map<String, String> sent = cms.submissions.get(cms.submissions.size() - 1);
        // The photo is sent as a part named bild.jpg.
        assertEquals(List.of("Eva", "Lob", "Strom", "bild.jpg"), List.of(sent.get("Formular.Name"),
                sent.get("Formular.Anliegen"), sent.get("Formular.Sparte"), sent.get("Formular.FOTO1")));
        assertEquals("Formular gesendet", dialogText(R.id.alertTitle));
        // After a successful send, plain fields are cleared and selects return to their first
        // item, except for the values the form remembers.
        assertEquals("", text("Formular.Name"));
        assertEquals("Bitte auswählen", chosen("Formular.Anliegen"));
        assertEquals("eva@example.com", text("Formular.Email")); // remembered
        assertEquals("Strom", chosen("Formular.Sparte")); // defaulted
    }

    @Test
    public void missingRequiredFieldIsRefused() {
        main = startApp(new Intent());
        open("Kontakt"); // a normal form: the stand-in checks and answers its error markup
        type("Formular.Nachricht", "Ohne Namen");
        int stored = cms.submissions.size();
        click("Senden");
        // The server refused the data, so nothing was stored, its message is shown and the typed
        // text stays.
        assertEquals(stored, cms.submissions.size());
        assertEquals("Bitte füllen Sie das Feld Name aus.", dialogText(android.R.id.message));
        assertEquals("Ohne Namen", text("Formular.Nachricht"));

        openLinkedFromLogin(0); // registration: the app checks before sending
        int requests = cms.requests.size();
        // Each case leaves out one requirement: no name, a one-letter name, no salutation chosen,
        // or the terms refused.
        String[][] cases = {{"", "Herr", "Ja"}, {"N", "Herr", "Ja"}, {"ben", "Bitte auswählen", "Ja"}, {"ben", "Herr", "Nein"}};
        for (String[] values : cases) {
            type("Formular.LoginName", values[0]);
            type("Formular.Passwort", "sicher");
            choose("Formular.Anrede", values[1]);
            choose("Formular.AGB", values[2]);
            click("Registrieren");
            assertEquals("Bitte füllen Sie alle mit * gekennzeichneten Felder aus!", dialogText(android.R.id.message));
        }
        // The app refused all four before sending, so no request reached the server.
        assertEquals(requests, cms.requests.size());
    }

    @Test
    public void rememberedValueComesBack() {
        main = startApp(new Intent());
        open("Kontakt");
        type("Formular.Name", "Eva");
        type("Formular.Email", "eva@example.com");
        click("Senden");

        // Opening another form and coming back builds the contact form anew from its page.
        open("Anmeldung");
        open("Kontakt");

        assertEquals("eva@example.com", text("Formular.Email"));
        assertEquals("", text("Formular.Name"));
    }

    @Test
    public void loginKeepsSessionCookieRestoredOnNextStart() throws Exception {
        main = startApp(new Intent());

        login("anna", "geheim");

        assertTrue(lastRequest().contains("Anwendung=CMSLogin&Methode=Anmelden"));
        String cookie = "GIPS-Albt=" + sessionOf("anna");
        // The session cookie is stored in preferences as name=value, with the server's session id
        // for the user.
        assertEquals(cookie, preferences().getString("GIPS-Albt", null));
        // A successful login restarts the app at StartViewAdapter.
        assertStartViewOpens();
        ((AppMain) RuntimeEnvironment.getApplication()).onCreate(); // the next start of the app
        URI cmsUri = new URI(main.getString(R.string.GIPS_BASE_URL) + "/gips/Gips");
        // Re-running the application's onCreate must load that cookie into the cookie manager for
        // the CMS servlet URI.
        assertEquals(List.of(cookie), AppMain.cookieManager.get(cmsUri, Collections.emptyMap()).get("Cookie"));
    }

    @Test
    public void wrongCredentialsShowErrorAndStay() {
        main = startApp(new Intent());

        login("anna", "falsch");

        assertEquals("Fehler beim Anmelden", dialogText(R.id.alertTitle));
        assertEquals("Benutzername oder Passwort ist falsch.", dialogText(android.R.id.message));
        assertNull(shadowOf(main).getNextStartedActivity());
        // No session cookie is stored and no screen opens after the refusal.
        assertFalse(preferences().contains("GIPS-Albt"));
        // The typed user name stays in the field.
        assertEquals("anna", text("Formular.LoginName"));
    }

    @Test
    public void registrationAddsUser() {
        main = startApp(new Intent());
        openLinkedFromLogin(0);
        type("Formular.LoginName", "ben");
        type("Formular.Passwort", "sicher");
        choose("Formular.Anrede", "Herr");
        choose("Formular.AGB", "Ja");

        click("Registrieren");

        assertTrue(lastRequest().contains("Anwendung=CMSRegistrierung&Methode=Registrieren"));
        // Choosing Ja sends the terms field as J.
        assertTrue(lastRequest().contains("&AGB=J&"));
        // The server now holds the new user with the typed password.
        assertEquals("sicher", cms.users.get("ben"));
        assertStartViewOpens();
    }

    @Test
    public void passwordResetReachesStandIn() {
        main = startApp(new Intent());
        openLinkedFromLogin(1);
        type("Formular.LoginName", "anna");

        click("Neues Passwort anfordern");

        // Password reset uses the Registrierung application, not CMSRegistrierung.
        assertTrue(lastRequest().contains("Anwendung=Registrierung&Methode=CheckEingabenPasswortVergessen"));
        assertTrue(lastRequest().contains("LoginName=anna"));
        assertEquals("Formular gesendet", dialogText(R.id.alertTitle));
    }

    @Test
    @Config(shadows = BuildSettings.class)
    public void cardSessionMigratedAtStart() {
        BUILD_SETTINGS.put(R.string.GIPS_LOGIN_APPLICATION, "MagdeburgWebserviceLogin");
        // The server knows the card id with the card's postcode as its password.
        cms.users.put("4711", "39104");
        // Card data in a separate preferences file, read by the app at start when this login
        // application is set.
        SharedPreferences card = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.nortetra.app.nativeandroid.GIPS.Magdeburg", Context.MODE_PRIVATE);
        card.edit().putString("cardId", "4711").putString("partner", "5002").putString("plz", "39104")
                .putString("validTo", "31.12.2030").commit();

        main = startApp(new Intent());

        // After start, the card has a session, push tags for login and card, and its own CSS
        // class, and the card preferences are emptied.
        assertEquals("GIPS-Albt=" + sessionOf("4711"), preferences().getString("GIPS-Albt", null));
        assertTrue(UAirship.shared().getPushManager().getTags().containsAll(List.of("Login", "SWMCard")));
        assertEquals("SWMCard", preferences().getString("Cssclass", null));
        assertTrue(card.getAll().isEmpty());
    }

    @Test
    public void keepAliveReachesStandIn() {
        main = startApp(new Intent());
        int keepAlives = cms.keepAlives;

        open("Kontakt").new SessionKeepAliveTask().run(); // what the form's timer runs every four minutes

        // One call makes one keep-alive request, a POST with the HoldSession method.
        assertEquals(keepAlives + 1, cms.keepAlives);
        assertTrue(lastRequest().startsWith("POST SessionMandant=twl&Anwendung=CMSFormularpage&Methode=HoldSession"));
    }

    @Test
    public void failedSendShowsErrorAndKeepsValues() {
        main = startApp(new Intent());
        open("Kontakt");
        type("Formular.Name", "Eva");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the send is refused with the offline message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click("Senden");
        // The network is restored at once, so the later login steps run online.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        assertEquals("Keine Netzverbindung.", dialogText(android.R.id.message));
        assertEquals("Eva", text("Formular.Name"));

        open("Anmeldung");
        type("Formular.LoginName", "anna");
        type("Formular.Passwort", "geheim");
        cms.stop();
        cms = null; // the server is not reached; the next test starts it again
        click("Anmelden");
        // With the server gone, the login shows the send failure, opens no screen and stores no
        // login flag.
        assertEquals("Das Formular konnte nicht gesendet werden.", dialogText(android.R.id.message));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(preferences().contains("Login"));
    }

    @Test
    public void formsAskForTheirPageAgainWhenRecreated() {
        main = startApp(new Intent());
        open("Kontakt");
        // Counts page loads of form 300 before recreating; the trailing & keeps other ids out of
        // the count, e.g. RessourceID=3001 does not match.
        long contact = requestsFor("Anwendung=CMSFormularpage&Methode=ShowXMLAusgabe&RessourceID=300&");
        recreate();
        // The recreated form loads its page again.
        assertTrue(requestsFor("Anwendung=CMSFormularpage&Methode=ShowXMLAusgabe&RessourceID=300&") > contact);

        // The district's toolbar action opens the reminder form, a FormView.
        openDistrict().getMenu().performIdentifierAction(R.id.adderinnerungsbutton, 0);
        idle();
        assertTrue(top() instanceof FormView);
        long reminder = requestsFor("Anwendung=AbfuhrkalenderErinnerung&Methode=ShowXMLAusgabe");
        recreate();
        assertTrue(requestsFor("Anwendung=AbfuhrkalenderErinnerung&Methode=ShowXMLAusgabe") > reminder);
    }

    @Test
    public void reminderFormWithoutServerShowsFailure() {
        main = startApp(new Intent());
        Toolbar toolbar = openDistrict();
        toolbar.getMenu().performIdentifierAction(R.id.adderinnerungsbutton, 0);
        idle();
        LinearLayout form = form().findViewById(R.id.formularLayout);
        cms.stop();
        cms = null; // the server is not reached; the next test starts it again
        // The form layout's last child is tapped, and with no server it yields the failure
        // message.
        form.getChildAt(form.getChildCount() - 1).performClick();
        assertEquals("Die Erinnerung konnte nicht angelegt werden.", dialogText(R.id.erinnerung_response_message));

        // Back on the district screen, the reminder action now cannot load its form page and sends
        // the app to its start.
        main.getSupportFragmentManager().popBackStackImmediate();
        toolbar.getMenu().performIdentifierAction(R.id.adderinnerungsbutton, 0); // its page cannot be loaded
        idle();
        assertStartViewOpens();
    }

    @Test
    public void formWithBrokenHeaderImageIsShown() {
        main = startApp(new Intent());
        main.selectItem(11, true); // Suche
        waitFor(() -> top() instanceof LiveSearchFragment && form() != null);
        ((SearchView) form().findViewById(R.id.live_search_view)).setQuery("Fundsache", true);
        idle();
        // Row 1 of the search results opens the form whose header image cannot be loaded.
        tapRow(1);
        waitFor(() -> top() instanceof FormularFragment);
        idle();
        assertNotNull(form());
        // The form still builds its fields, and they start empty.
        assertEquals("", text("Formular.Fundsache"));
    }
}
