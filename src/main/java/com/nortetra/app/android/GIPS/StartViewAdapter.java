/*
 * Shows the splash screen while the start content loads, then opens MainActivity once the minimum
 * splash time has passed and the content has loaded. onCreate builds the device query and starts a
 * countdown. It then starts a ContentLoadTask, or, when offline, a NetworkWaitTask that polls
 * until a network appears and starts the load itself. The load task can turn stored card data into
 * a server login, composes the CMS start URL, downloads the XML into rootDocument and builds the
 * sectioned side menu. Results reach other screens through static fields such as menuBuilder,
 * sectionSizes, startUrl and messageUrl, and failures relaunch this activity.
 */
package com.nortetra.app.android.GIPS;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.nortetra.app.android.GIPS.model.ImageTeaser;
import com.nortetra.app.android.GIPS.model.NavigationItem;
import com.nortetra.app.android.GIPS.model.Section;
import com.nortetra.app.android.GIPS.utils.SectionedListAdapter;
import com.nortetra.app.android.GIPS.utils.SideMenuListAdapter;
import com.urbanairship.UAirship;

import java.net.HttpCookie;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class StartViewAdapter extends AppCompatActivity {
    /************************************************************/
    /* Konstanten *****************************************************/
    /************************************************************/
    private final String logTag = "HRAPP StartViewAdapter";

    /************************************************************/
    /* Laufzeitvariablen *****************************************************/
    /************************************************************/
    public String notificationId = "";

    // link from notification
    protected boolean pushLaunch;

    /**
     * Filled by ContentLoadTask with the CMS start URL ending in RessourceID=, to which
     * loadStartPage appends deviceQuery.
     */
    protected String baseUrl;
    private Toast toast;

    // Minimale Splash Screen Dauer in Sekunden
    int splashDuration;

    private CountDownTimer splashTimer;

    // Variablen für Navigations-Handling
    protected static SectionedListAdapter menuBuilder;
    /**
     * Sized to the group count plus one, the extra slot holding the settings and info section.
     */
    protected Section[] menuSections;
    protected List<ImageTeaser>[] menuContents;
    private SideMenuListAdapter[] sideMenuViews;
    /**
     * Copy of the root navigation items in server order; the section grouping is derived from it.
     */
    public static List<ImageTeaser> navItems;
    public static List<ImageTeaser> navEntries;
    /**
     * Entry count of each section, in the order the sections are added to menuBuilder, with the
     * trailing settings section included.
     */
    public static List<Integer> sectionSizes;
    protected NavigationItem rootNavigation;

    private String androidId;
    private String packageName;

    // Variablen für HTML-Management
    private String language;
    /**
     * Replaced in onCreate by the request parameters; every CMS URL built in this class ends with
     * it.
     */
    public static String deviceQuery = "DEVICE_WITH_APP_ID";
    public static String startUrl = "STARTURL";
    public static String messageUrl = "meldungURL";
    public static String contentUrl = "m_url";
    public static String currentUrl;
    /**
     * Start page XML parsed by loadStartPage; buildSideMenu reads the root navigation from it.
     */
    public static Document rootDocument;

    private String cardId;
    private String partner;
    private String validTo;
    private String postalCode;

    /**
     * splashDone and contentLoaded must both be true before openMainIfReady leaves the splash;
     * loadFailed keeps a failed load from opening MainActivity.
     */
    private boolean splashDone;
    private boolean contentLoaded;
    private boolean loadFailed;

    /**
     * Card login preferences, assigned by ContentLoadTask before it calls migrateSession.
     */
    private SharedPreferences cardPrefs;

    /************************************************************/
    /* Konstruktor *****************************************************/
    /************************************************************/
    public StartViewAdapter(){
        this.splashDone = false;
        this.contentLoaded = false;
    }

    /**
     * Initiale Migration der Kartenanmeldung
     */
    private void migrateSession(String url){
        // Runs on the ContentLoadTask thread with a login URL built from stored card data. Any
        // exception is only logged, including one from a null partner at the prefix test. Because
        // the card entries are removed at the end of this try, an exception leaves them stored,
        // and the migration is tried again at the next start.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            URL u = new URL(url);
            // nur Host und Pfad loggen, die Query enthält Anmeldedaten
            Log.i("migrationURl", u.getHost() + u.getPath());
            URLConnection urlConnection = u.openConnection();
            urlConnection.connect();

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            Document doc = dBuilder.parse(new InputSource(urlConnection.getInputStream()));
            doc.getDocumentElement().normalize();
            // Anmeldestatus ermitteln
            NodeList status = doc.getElementsByTagName("cms:status");

            // A cms:webpage element without any cms:status element counts as a successful login;
            // other responses skip the tagging but still clear the card data below.
            if(doc.getElementsByTagName("cms:webpage").getLength() > 0 && status.getLength() == 0) {
                // wenn doc-Element vorhanden, ist die Anmeldung erfolgt

                Set<String> tagsss = new HashSet<String>();
                // Starts from the tags already registered, so Login is added to them rather than
                // replacing them.
                tagsss = UAirship.shared().getPushManager().getTags();

                // setzen des Tags als Login Indikator und speichern in den Prefs
                tagsss.add("Login");
                prefs.edit().putString("Login", "Login").commit();

                // Only this login application sets a Cssclass preference and a matching tag: a
                // partner number beginning with 5 selects the first value, any other partner the
                // second.
                if (getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_LOGIN_APPLICATION).equalsIgnoreCase("MagdeburgWebserviceLogin")) {
                    if (partner.startsWith("5")) {
                        prefs.edit().putString("Cssclass", "SWMCard").commit();
                        tagsss.add("SWMCard");
                    } else {
                        prefs.edit().putString("Cssclass", "ProbeSWMCard").commit();
                        tagsss.add("ProbeSWMCard");
                    }
                }

                UAirship.shared().getPushManager().setTags(tagsss);

                Log.i("tags", UAirship.shared().getPushManager().getTags().toString());

                // Saves the session cookie the server set during login, in HttpCookie.toString
                // form, so AppMain restores it into the cookie store on the next start.
                List<HttpCookie> cookies = AppMain.cookieManager.getCookieStore().getCookies();
                if(!cookies.isEmpty()){
                    for(int i=0; i< cookies.size(); i++){
                        if(cookies.get(i).getName().equals("GIPS-Albt")){
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("GIPS-Albt", cookies.get(i).toString()).commit();
                        }
                    }
                }
            }

            // The card data is dropped after every completed request, successful or not, so the
            // migration is attempted once per stored card.
            cardPrefs.edit().remove("cardId").apply();
            cardPrefs.edit().remove("partner").apply();
            cardPrefs.edit().remove("name1").apply();
            cardPrefs.edit().remove("name2").apply();
            cardPrefs.edit().remove("validTo").apply();
            cardPrefs.edit().remove("plz").apply();
        }catch(Exception e){
            Log.i("Migration Fehler = ", e.getMessage());
        }
    }

    private void loadStartPage(){

        // baseUrl already ends with RessourceID=, so the result reads like
        // ...&RessourceID=&__AufrufArt__=Android&__language__=de&..., and the same URL becomes the
        // start, content and current URL for other screens.
        String url = baseUrl + StartViewAdapter.deviceQuery;
        StartViewAdapter.startUrl = url;
        StartViewAdapter.contentUrl = url;
        StartViewAdapter.currentUrl = url;

        // XML für Navigation laden
        try{
            URL u = new URL(url);
            URLConnection urlConnection = u.openConnection();
            List<HttpCookie> cookies = AppMain.cookieManager.getCookieStore().getCookies();

            // The session cookie is put on the Cookie header by hand. With several GIPS-Albt
            // entries each call replaces the header, so only the last one is sent.
            if(!cookies.isEmpty()){
                for(int i=0; i< cookies.size(); i++){
                    if(cookies.get(i).getName().equals("GIPS-Albt")){
                        urlConnection.setRequestProperty("Cookie", cookies.get(i).toString());
                    }
                }
            }

            urlConnection.connect();

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            // Parsing into the static rootDocument must finish before buildSideMenu runs, because
            // it reads that document.
            StartViewAdapter.rootDocument = dBuilder.parse(new InputSource(urlConnection.getInputStream()));
            StartViewAdapter.rootDocument.getDocumentElement().normalize();
            this.buildSideMenu();
        }catch(Exception e){
            // Marks the load as failed so onPostExecute does not open MainActivity, then launches
            // a new instance of this activity, which starts over from onCreate.
            this.loadFailed = true;
            Intent mainIntent = new Intent(this.getApplicationContext(), StartViewAdapter.class);
            startActivity(mainIntent);
        }
    }
    /**
     * Prüfung auf Online-Status
     * @return true wenn Netzwerk vorhanden, sonst false
     */
    private boolean isNetworkAvailable() {
        // A missing connectivity service surfaces as a NullPointerException and is reported as
        // offline.
        try{
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }catch(NullPointerException npe){
            return false;
        }
    }

    /**
     * MD5 Hash für einen String erzeugen
     */
    public String md5Hex(String deviceId) {
        // Returns the MD5 digest of the input's default-charset bytes as hex, or an empty string
        // if the platform has no MD5.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(deviceId.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Baut eine Seitennavigation nach dem XMLObject
     */
    public SectionedListAdapter buildSideMenu(){
        // Variablen und Controls
        StartViewAdapter.menuBuilder = new SectionedListAdapter(getApplicationContext());

        // Only the first cms:rootnavigation element is used, so the XML must contain one.
        NodeList navigationNode = StartViewAdapter.rootDocument.getElementsByTagName("cms:rootnavigation");
        NodeList status = StartViewAdapter.rootDocument.getElementsByTagName("cms:status");

        this.rootNavigation = new NavigationItem(navigationNode.item(0));
        if(this.rootNavigation == null){
            Intent mainIntent = new Intent(this.getApplicationContext(), StartViewAdapter.class);
            startActivity(mainIntent);
        }

        // Without a side-menu root navigation no sections are added, and the returned adapter is
        // empty.
        if(this.rootNavigation.isSideMenu()){

            // Navigation aufbereiten
            navItems = new ArrayList<ImageTeaser>(this.rootNavigation.getItems().size());
            navEntries = new ArrayList<ImageTeaser>(this.rootNavigation.getItems().size());

            for(int i = 0; i <this.rootNavigation.getItems().size(); i++){
                navItems.add(this.rootNavigation.getItems().get(i));
            }

            //Entries trennen
            List<String> sectionNames = new ArrayList<String>();
            sectionSizes = new ArrayList<Integer>();
            sectionNames.add(navItems.get(0).getGroup());
            int sections = 1;
            // Counts runs of equal group names, compared ignoring case. Groups '', '', A, A, B
            // give the names '', A, B and sections 3.
            for(int i = 1; i < navItems.size(); i++){
                if(!navItems.get(i).getGroup().equalsIgnoreCase(navItems.get(i-1).getGroup())){
                    sections++;
                    sectionNames.add(navItems.get(i).getGroup());
                }
            }
            // beginnt die Navigation mit einer Gruppe, steht vor deren Logo-Section eine leere erste Section
            if(navItems.get(0).getGroup().length() > 0){
                sectionNames.add(0, "");
                sections++;
            }

            // Menusektionen bilden
            this.menuSections = new Section[sections+1];
            this.menuSections[0] = new Section();
            // Navigation beginnen IMMER mit dem Logo
            // HAS_SIDE_MENU_TITLELOGO steuert, ob als Titel ein Bild oder Text dargestellt wird (bei mehreren Sektionen)
            if(getResources().getBoolean(com.nortetra.app.android.gips.twl.R.bool.HAS_SIDE_MENU_TITLELOGO)){
                // With HAS_SIDE_MENU_TITLELOGO set, the first section gets the ERSTERTITLE_FLAG
                // title instead of its group name.
                this.menuSections[0].setTitle("ERSTERTITLE_FLAG");
            }
            else{
                this.menuSections[0].setTitle(sectionNames.get(0));
            }

            for(int i = 1; i<sections; i++){
                this.menuSections[i] = new Section();
                this.menuSections[i].setTitle(sectionNames.get(i));
            }

            // Menucontents und Adapters erzeugen
            this.menuContents = new ArrayList[sections+1];
            this.sideMenuViews = new SideMenuListAdapter[sections+1];

            // counter rises once per item, so inside the loop it equals the current item's index,
            // and navItems.get(counter-1) is the previous item; section is the index of the
            // section being filled.
            int counter = 0;
            int section = 0;
            /// Inhalten hinzufügen

            this.menuContents[0] = new ArrayList<ImageTeaser>();
            for(ImageTeaser it : navItems){
                if(it.getGroup().length() == 0){
                    this.menuContents[section].add(it);
                    counter++;
                }
                else{
                    // Reached only when the very first item has a group: the still empty section 0
                    // is attached, and section 1 opens with the launcher-icon logo teaser.
                    if(counter == 0){
                        counter++;
                        this.sideMenuViews[section] = new SideMenuListAdapter(getApplicationContext(),com.nortetra.app.android.gips.twl.R.layout.side_menu_item_view,this.menuContents[section]);
                        this.sideMenuViews[section].setInflater(this.getLayoutInflater());
                        menuBuilder.addSection(this.menuSections[section], this.sideMenuViews[section]);
                        sectionSizes.add(this.menuContents[section].size());

                        // erste Gruppe beginnt mit einem Logo-Eintrag
                        section++;
                        this.menuContents[section] = new ArrayList<ImageTeaser>();
                        this.menuContents[section].add(new ImageTeaser("",
                                BitmapFactory.decodeResource(this.getResources(), com.nortetra.app.android.gips.twl.R.mipmap.ic_launcher)));
                    }
                    else{
                        // A group change closes the current section, records its size and opens
                        // the next section with this item. For '', '', A, A, B this closes section
                        // 0 with 2 entries at the first A, and section 1 with 2 entries at B.
                        if(counter > 0 && !it.getGroup().equalsIgnoreCase(navItems.get(counter-1).getGroup())){
                            // Folgende Adapter einhängen
                            this.sideMenuViews[section] = new SideMenuListAdapter(getApplicationContext(),com.nortetra.app.android.gips.twl.R.layout.side_menu_item_view,this.menuContents[section]);
                            this.sideMenuViews[section].setInflater(this.getLayoutInflater());
                            menuBuilder.addSection(this.menuSections[section], this.sideMenuViews[section]);
                            sectionSizes.add(this.menuContents[section].size());

                            // neue Section bilden
                            counter++;
                            section++;
                            this.menuContents[section] = new ArrayList<ImageTeaser>();
                            this.menuContents[section].add(it);
                        }
                        else{
                            this.menuContents[section].add(it);
                            counter++;
                        }
                    }
                }
            }

            // The section still open after the loop is attached here. In the example this is
            // section 2 with the single B entry, making sectionSizes 2, 2, 1 so far.
            this.sideMenuViews[section] = new SideMenuListAdapter(getApplicationContext(),com.nortetra.app.android.gips.twl.R.layout.side_menu_item_view,this.menuContents[section]);
            this.sideMenuViews[section].setInflater(this.getLayoutInflater());
            menuBuilder.addSection(this.menuSections[section], this.sideMenuViews[section]);
            sectionSizes.add(this.menuContents[section].size());


            /// letzte Section bilden
            this.menuContents[section+1] = new ArrayList<ImageTeaser>();
            this.menuSections[section+1] = new Section();

            ImageTeaser tempMenuEngItem = new ImageTeaser(this.getString(com.nortetra.app.android.gips.twl.R.string.side_menu_einstellungen_test),
                    BitmapFactory.decodeResource(this.getResources(), com.nortetra.app.android.gips.twl.R.mipmap.side_menu_settings2x));
            this.menuContents[section+1].add(tempMenuEngItem);
            ImageTeaser tempMenuInfoItem = new ImageTeaser(this.getString(com.nortetra.app.android.gips.twl.R.string.side_menu_info_text),
                    BitmapFactory.decodeResource(this.getResources(), com.nortetra.app.android.gips.twl.R.mipmap.side_menu_info2x));
            this.menuContents[section+1].add(tempMenuInfoItem);

            this.sideMenuViews[section+1] = new SideMenuListAdapter(getApplicationContext(),com.nortetra.app.android.gips.twl.R.layout.item_view,this.menuContents[section+1]);
            this.sideMenuViews[section+1].setInflater(this.getLayoutInflater());
            this.menuSections[section + 1].setTitle(" ");
            menuBuilder.addSection(this.menuSections[section + 1], this.sideMenuViews[section + 1]);
            sectionSizes.add(this.menuContents[section+1].size());
        }

        return menuBuilder;
    }

    public void openMainIfReady() {
        // Called by both the splash timer and the load task on the main thread. Whichever finishes
        // second opens MainActivity; the first call does nothing.
        if (this.splashDone && this.contentLoaded) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            if(this.pushLaunch){
                // The ispush extra is added only for push launches.
                mainIntent.putExtra("ispush", this.pushLaunch);
            }
            startActivity(mainIntent);
        }
    }

    /**
     * Determine base URL
     */
    public String getBaseUrl(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            return getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_BASE_URL);
    }

    /************************************************************/
    /* Standard Activity-Methoden *****************************************************/
    /************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.nortetra.app.android.gips.twl.R.layout.splash);

        // Minimale Splash Screen dauer
        this.splashDuration = Integer.parseInt(getResources().getString(com.nortetra.app.android.gips.twl.R.string.MIN_SPLASH_SCREEN_DURATION));

        this.androidId = Settings.Secure.getString(getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        this.packageName = getApplicationContext().getPackageName();
        this.language = Locale.getDefault().getLanguage();

        Intent intent = getIntent();

        // push intent
        try{
            // getStringExtra returns null when the extra is missing, so pushLaunch is true only
            // for intents that carry an id.
            this.notificationId = intent.getStringExtra("id");
            this.pushLaunch = this.notificationId != null;
        }catch(Exception e){
            //do nothing
        }


        // For language de this yields
        // &__AufrufArt__=Android&__language__=de&__deviceid__=<hash>&__minify__=true, with the
        // hash taken over ANDROID_ID, an underscore and the package name.
        StartViewAdapter.deviceQuery = "&__AufrufArt__=Android&__language__=" + this.language + "&__deviceid__=" +
                this.md5Hex(this.androidId + "_" + this.packageName) + "&__minify__=" + "true";

        // Netzverbindungsprüfung initiieren
        if(!isNetworkAvailable()) {
            // A non-null toast also tells the code below not to start ContentLoadTask, because
            // NetworkWaitTask starts it once a network appears.
            if(this.toast == null){
                this.toast= Toast.makeText(this, "   Keine Netzverbindung.", Toast.LENGTH_LONG);
                // define the position for the toast to display on
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            }
            this.toast.show();

            new NetworkWaitTask().execute();
        }

        // Splash screen interval aufziehn
        this.splashTimer = new CountDownTimer(splashDuration * 1000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
// nicht nötig
            }

            @Override
            public void onFinish() {
                // The timer runs for splashDuration seconds, so 3 gives 3000 ms. When it ends, the
                // splash minimum is met, and MainActivity opens if the content is ready.
                StartViewAdapter.this.splashDone = true;
                Log.i("StartViewAdapter", "Splash Timer abgelaufen");
                StartViewAdapter.this.openMainIfReady();
            }
        }.start();

            // kein WebView, also weiter mit Content Load
            if(getResources().getString(com.nortetra.app.android.gips.twl.R.string.START_WEBVIEWURL_WEBVIEW).equals("")){
                // ohne Netz startet der NetworkWaitTask den Content Load, sobald das Netz da ist
                if(this.toast == null) new ContentLoadTask().execute();
            } else {
                // Spalash schließen un weiter zur Mainactivity
                startActivity(new Intent(this, MainActivity.class));
            }

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Any pause finishes this activity, so once MainActivity or a relaunched instance comes
        // up, the splash does not stay on the back stack.
        this.finish();
    }

    /************************************************************/
    /* Handling des Contents (HTML/XML Download/interner CMS Bereich) *****************************************************/
    /************************************************************/
    private class ContentLoadTask extends AsyncTask<String, Void, Object> {
        /**
         * Runs on an AsyncTask worker thread. A Looper is prepared only when missing, because
         * preparing the same thread twice throws.
         */
        protected Object loadContent(String... args) {
            if (Looper.myLooper() == null)
            {
                Looper.prepare();
            }
            String url;

            // Prefs
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            try {
                // The migration runs only for the MagdeburgWebserviceLogin application, and only
                // when a non-empty cardId is stored in the card preferences.
                if (getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_LOGIN_APPLICATION).equalsIgnoreCase("MagdeburgWebserviceLogin")) {
                    StartViewAdapter.this.cardPrefs = getApplicationContext().getSharedPreferences("com.nortetra.app.nativeandroid.GIPS.Magdeburg", Context.MODE_PRIVATE);
                    if (StartViewAdapter.this.cardPrefs.getString("cardId", null) != null && StartViewAdapter.this.cardPrefs.getString("cardId", null).length() > 0) {
                        StartViewAdapter.this.cardId = StartViewAdapter.this.cardPrefs.getString("cardId", null);
                        StartViewAdapter.this.partner = StartViewAdapter.this.cardPrefs.getString("partner", null);
                        StartViewAdapter.this.validTo = StartViewAdapter.this.cardPrefs.getString("validTo", null);
                        StartViewAdapter.this.postalCode = StartViewAdapter.this.cardPrefs.getString("plz", null);

                        // The login request passes card id, partner, postal code and expiry, asks
                        // to stay logged in with J, and ends with deviceQuery.
                        String migrationUrl = getBaseUrl() + "/" + getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_CONTEXT)
                                + "/" + getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_SERVLET) + "?SessionMandant="
                                + getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_MANDANT) + "&Anwendung="
                                + getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_LOGIN_APPLICATION)
                                + "&Methode=Anmelden&LoginName=" + StartViewAdapter.this.cardId + "&Partner=" + StartViewAdapter.this.partner + "&PLZ="
                                + StartViewAdapter.this.postalCode + "&GueltigBis=" + StartViewAdapter.this.validTo
                                + "&Autologin.AngemeldetBleiben=" + "J" + StartViewAdapter.deviceQuery;

                        migrateSession(migrationUrl);
                    }
                }
            } catch (RuntimeException e) {
                // A runtime failure during the migration launches a new instance of this activity,
                // but this task still goes on to build the URL and load the start page.
                Intent mainIntent = new Intent(getApplicationContext(), StartViewAdapter.class);
                startActivity(mainIntent);
            }

                // The start URL ends with an empty RessourceID= so that loadStartPage can append
                // deviceQuery directly.
                url = getBaseUrl() + "/" + getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_CONTEXT)
                        + "/" + getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_SERVLET) + "?SessionMandant="
                        + getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_MANDANT) + "&Anwendung=CMSWebpage&Methode=ShowXMLAusgabe&Schluessel="
                        + getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_CMS_START) + "&RessourceID=";

            // Startseite loslinken über Push-Meldung
            if (StartViewAdapter.this.notificationId != null) {

                // A push launch also stores a message URL that uses the notification id as
                // RessourceID; it is not loaded by this task.
                StartViewAdapter.messageUrl = getBaseUrl() + "/" + getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_CONTEXT)
                        + "/" + getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_SERVLET) + "?SessionMandant="
                        + getResources().getString(com.nortetra.app.android.gips.twl.R.string.GIPS_MANDANT) + "&Anwendung=CMSWebpage&Methode=ShowXMLAusgabe&RessourceID="
                        + notificationId + StartViewAdapter.deviceQuery;

            }
            // baseUrl must be set before loadStartPage, which reads it.
            StartViewAdapter.this.baseUrl = url;

            // XML Laden und Seitenmenü aufbauen
            StartViewAdapter.this.loadStartPage();

            return null;
        }

        @Override
        protected Object doInBackground(String... args) {
            return loadContent(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Startseite nicht geladen: die neu gestartete Startansicht lädt erneut
            if (StartViewAdapter.this.loadFailed) return;
            // onPostExecute runs on the main thread. After a failed load it has already returned
            // above, leaving the relaunched instance to retry.
            StartViewAdapter.this.contentLoaded = true;
            StartViewAdapter.this.openMainIfReady();
        }
    }


    /************************************************************/
    /* Task für das Checken des Netzwerkstatus *****************************************************/
    /************************************************************/
    private class NetworkWaitTask extends AsyncTask<String, Void, Object> {
        /**
         * Polls isNetworkAvailable once a second until it reports a connection. The sleep follows
         * each check, so even an immediate success takes about a second. An interruption or other
         * exception relaunches this activity and ends the loop.
         */
        protected Object waitForNetwork(String... args) {
            if (Looper.myLooper() == null)
            {
                Looper.prepare();
            }

            boolean networkStatus = false;

            while(!networkStatus){
                try{
                    networkStatus = isNetworkAvailable();
                    Log.i("StartViewAdapter", " "+networkStatus);
                    Thread.sleep(1000);
                }catch(Exception e){
                    // bei Fehler die Startansicht neu starten
                    Intent mainIntent = new Intent(getApplicationContext(), StartViewAdapter.class);
                    startActivity(mainIntent);
                    break;
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(String... args) {
            return waitForNetwork(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Toaster ausblenden
            StartViewAdapter.this.toast.cancel();
            // The toast always exists here, since onCreate creates it before starting this task;
            // the content load starts only now that a network is up.
            StartViewAdapter.this.toast = null;
            new ContentLoadTask().execute();
        }
    }
}
