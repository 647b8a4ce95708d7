/*
 * Runs the app's main screen: a navigation drawer whose entries load pages into the
 * R.id.content_frame container. onCreate either shows one configured start web view, or wires the
 * drawer to StartViewAdapter's shared menu and then opens a pending push message or the first menu
 * page. A drawer click goes through onItemClick, which turns the list row into an index into
 * StartViewAdapter.navItems and calls selectItem. selectItem builds the page URL, parses it as XML
 * into the static document and page, and picks a fragment from the type of the first content
 * field. Each fragment is pushed under a back-stack name that onBackPressed later reads to restore
 * the title bar, and static fields (url, page, fragmentArgs) carry state between these calls and
 * to other classes.
 */
package com.nortetra.app.android.GIPS;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortetra.app.android.GIPS.model.Screen;
import com.nortetra.app.android.GIPS.utils.MultipartUploader;
import com.nortetra.app.android.GIPS.utils.XmlNodes;
import com.nortetra.app.android.gips.twl.R;
import com.urbanairship.UAirship;

import java.lang.ref.WeakReference;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Acts as the drawer list's item click listener; onCreate registers this instance on drawerList,
 * so a click always arrives through onItemClick.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Tag used for this class's Log calls.
     */
    private final String logTag = "HRAPP MainActivity";

    /**
     * The raw drawer row of the last click, saved before header rows are subtracted.
     */
    protected int lastPosition;

    public static CharSequence activityTitle;
    /**
     * The XML tree from the most recent successful parse in selectItem; it is static, so it stays
     * reachable from other classes after the parse.
     */
    public static Document document;
    /**
     * Arguments for QrScannerFragment, filled in selectItem when a page has a barcodescanner
     * field; onRequestPermissionsResult reuses them, so selectItem must fill them before the
     * permission result arrives.
     */
    public static Bundle fragmentArgs;
    /**
     * The Screen built from the last parsed cms:webpage node; onBackPressed,
     * onRequestPermissionsResult and the link branch of selectItem read its title, so a page must
     * have been loaded first.
     */
    public static Screen page;
    public static String emptyString = "";
    /**
     * The raw row of the last drawer click; onCreate sets it back to -1 after opening the first
     * page without a click.
     */
    public static int selectedPosition = -1;
    public static String bezirkId;
    protected DrawerLayout drawerLayout;
    private ListView drawerList;
    /**
     * After each click this points to StartViewAdapter.sectionSizes itself, not to a copy, so
     * changes to that list show up here too.
     */
    protected List<Integer> menuItemCounts;
    private CharSequence originalTitle;
    /**
     * True when the screen shows a push message; its value is passed to the message fragment as
     * the isMeldung argument.
     */
    private boolean pushLaunch = false;
    /**
     * Only assigned in onCreate, and onBackPressed hides it without a null check, so onCreate must
     * have reached a layout branch first.
     */
    FloatingActionButton fab;


    //ACTION BAR IMAGE
    ImageView titleBarImage;
    TextView titleBarText;
    /**
     * Read by onPrepareOptionsMenu to show or hide the favorite item; onBackPressed sets it from a
     * WebViewFragment2's isShareable flag.
     */
    private boolean favoriteVisible = false;
    /**
     * Picks the filled or the outlined favorite icon in onPrepareOptionsMenu; it comes from a
     * WebViewFragment2's isFavorite flag.
     */
    private boolean favorited = false;
    /**
     * Overwritten with the URL of each page loaded by selectItem, or with the push message URL in
     * onCreate, and then passed into fragment arguments.
     */
    public static String url = "m_url";
    /**
     * Set in onCreate from StartViewAdapter.currentUrl when the activity starts.
     */
    public static String currentUrl;
    /**
     * The drawer list from the last click; selectItem posts the progress bar hide to its message
     * queue.
     */
    View adapterView;
    /**
     * The spinner in the clicked drawer row; onItemClick shows it and selectItem hides it.
     */
    ProgressBar progressBar;
    /**
     * The support fragment manager, assigned in onCreate before any selectItem call; every
     * transaction in this class goes through it.
     */
    FragmentManager fragmentManager;

    /**
     * Weak references, so a fragment listed here can still be garbage-collected;
     * getActiveFragments skips cleared and hidden entries.
     */
    List<WeakReference<Fragment>> fragmentRefs = new ArrayList<>();


    /**
     * wertet die Antwort der Internetverbindung aus.
     */
    private boolean isNetworkAvailable() {


        // Returns true only when an active network exists and reports itself connected; a
        // NullPointerException along the way counts as offline.
        try {

            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();

        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * position indexes StartViewAdapter.navItems, navItems.size() opens settings and any higher
     * value opens info. With isMainMenu true the URL is built from the menu item; with false
     * StartViewAdapter.currentUrl is loaded unchanged, which is how onCreate opens the first page.
     */
    public void selectItem(int position, boolean isMainMenu) {
        boolean isImageViewsetIsVisible;
        titleBarText = (TextView) findViewById(R.id.title_bar_text);
        //Texxt Titlebar initialisieren
        titleBarImage = (ImageView) findViewById(R.id.title_bar_bild);
        //ImageView Titlebar initialisieren
        isImageViewsetIsVisible = getResources().getBoolean(R.bool.action_bar_bild);
        //boleean auslesen, ob ImageView in der ActionBar angezegt werden soll.

        if (isImageViewsetIsVisible == false) {
            titleBarImage.setVisibility(View.GONE);
            titleBarText.setVisibility(View.VISIBLE);
        } else {
            titleBarImage.setVisibility(View.VISIBLE);
            titleBarText.setVisibility(View.GONE);
        }
        // Offline: show a toast and finish; nothing below runs, so the drawer stays non-clickable
        // if onItemClick had disabled it.
        if (!isNetworkAvailable()) {
            Toast toast = Toast.makeText(this, "   Keine Netzverbindung.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
        } else {
            // Every branch below indexes navItems, so with no menu loaded the process is killed
            // instead.
            if (StartViewAdapter.navItems == null) {
                Toast toast = Toast.makeText(this, R.string.FehlerBeimLaden, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {

                Math.random();
                StartViewAdapter.navItems.size();

                // update the main content by replacing fragments

                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                // The floating button is hidden on every navigation; no branch here shows it
                // again.
                fab.setVisibility(View.INVISIBLE);
                // Rows inside navItems are CMS menu entries; the else branch near the end handles
                // the fixed settings and info rows.
                if (position < StartViewAdapter.navItems.size()) {


                    if (getResources().getBoolean(R.bool.action_bar_bild) == false) {
                        titleBarImage.setVisibility(View.GONE);
                        titleBarText.setVisibility(View.VISIBLE);
                    } else {
                        titleBarImage.setVisibility(View.VISIBLE);
                        titleBarText.setVisibility(View.GONE);
                    }
                    titleBarText.setText(StartViewAdapter.navItems.get(position).getTitle());


                    // A logout entry only opens a confirmation dialog; the content frame is not
                    // changed.
                    if (StartViewAdapter.navItems.get(position).getType().equalsIgnoreCase("logout")) {
                        final Dialog dialog = new Dialog(MainActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        dialog.setContentView(R.layout.abmelden_layout);
                        TextView text = (TextView) dialog.findViewById(R.id.abmelden_text);

                        String logoutText = getString(R.string.GIPS_LOGOUT_TEXT);

                        // An empty logout text resource hides the text view, so the dialog shows
                        // only its buttons.
                        if (logoutText.length() > 0) {
                            text.setText(getString(R.string.GIPS_LOGOUT_TEXT));
                        } else {
                            text.setVisibility(View.GONE);
                        }

                        (dialog.findViewById(R.id.abmelden_button_ButtonClose)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        (dialog.findViewById(R.id.abmelden_button)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {

                                    // Removes every stored cookie with this name from the shared
                                    // cookie store for the base URL, and the next lines drop the
                                    // key of the same name from the default preferences.
                                    List<HttpCookie> cookies = AppMain.cookieManager.getCookieStore().getCookies();
                                    if (!cookies.isEmpty()) {
                                        for (int i = 0; i < cookies.size(); i++) {
                                            if (cookies.get(i).getName().equals("GIPS-Albt")) {

                                                AppMain.cookieManager.getCookieStore().remove(new URI(getBaseUrl()), cookies.get(i));
                                            }
                                        }
                                    }
                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    preferences.edit().remove("GIPS-Albt").commit();

                                    // For example, base B, context C, servlet S, mandant M and
                                    // device query Q give
                                    // B/C/S?SessionMandant=M&Anwendung=Logout&Methode=Init
                                    // followed by Q.
                                    String logoutUrl = getBaseUrl() + "/" + getResources().getString(R.string.GIPS_CONTEXT) + "/" + getResources().getString(R.string.GIPS_SERVLET) +
                                            "?SessionMandant=" + getResources().getString(R.string.GIPS_MANDANT) + "&Anwendung=Logout&Methode=Init" + StartViewAdapter.deviceQuery;

                                    // Sends an empty multipart POST and reads the reply inside the
                                    // click handler. If this throws, the catch below only prints
                                    // the trace, so the push tag removal, preference cleanup and
                                    // return to StartViewAdapter are skipped.
                                    MultipartUploader mpu = new MultipartUploader(logoutUrl);
                                    mpu.openPost();
                                    mpu.writeEnd();
                                    mpu.readResponse();

                                    // The device id stored under "Cssclass" is also a push tag, so
                                    // it is removed together with the Login tag.
                                    String deviceId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Cssclass", null);
                                    UAirship.shared().getPushManager().editTags().removeTag("Login").apply();
                                    UAirship.shared().getPushManager().editTags().removeTag(deviceId).apply();
                                    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    preferences.edit().remove("Login").commit();
                                    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    preferences.edit().remove("loginCssClass").commit();
                                    Log.i("tags", UAirship.shared().getPushManager().getTags().toString());
                                    // After logout, StartViewAdapter is started again.
                                    Intent intent = new Intent(getApplicationContext(), StartViewAdapter.class);
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        dialog.show();

                    } else if (StartViewAdapter.navItems.get(position).getType().equalsIgnoreCase("link") == false) {

                        String cleanUrl;
                        // An entry titled youtube, in any letter case, matches no branch, so the
                        // content frame stays as it was.
                        if (!StartViewAdapter.navItems.get(position).getTitle().equalsIgnoreCase("youtube")) {
                            if (isMainMenu) {

                                String context;
                                // An empty context on the menu item falls back to the GIPS_CONTEXT
                                // resource.
                                if (StartViewAdapter.navItems.get(position).getContext().length() > 0) {
                                    context = StartViewAdapter.navItems.get(position).getContext();
                                } else {
                                    context = getResources().getString(R.string.GIPS_CONTEXT);
                                }
                                // From StartViewAdapter.currentUrl this removes the CMS start
                                // attribute and every copy of deviceQuery, puts "SessionMandant="
                                // plus the item's mandant in place of the mandant attribute name,
                                // and swaps the /GIPS_CONTEXT/ path segment for the item's
                                // context. It then appends the item id and a single deviceQuery.
                                // Example: B/C/S?A&Q with start attribute A and device query Q
                                // becomes B/K/S?&, then the id, then Q, when the item's context is
                                // K.
                                url = StartViewAdapter.currentUrl
                                        .replace(getResources().getString(R.string.GIPS_CMS_START_ATTR_NAME), "")
                                        .replace(StartViewAdapter.deviceQuery, "")
                                        .replace(getResources().getString(R.string.GIPS_MANDANT_ATTR_NAME),
                                                "SessionMandant=" + StartViewAdapter.navItems.get(position).getMandant()).replace("/" + getResources().getString(R.string.GIPS_CONTEXT) + "/", "/" + context + "/")
                                        + StartViewAdapter.navItems.get(position).getId()
                                        + StartViewAdapter.deviceQuery;

                                cleanUrl = url;
                            } else {
                                cleanUrl = StartViewAdapter.currentUrl;
                            }
                            // The static url must be set before parsing, because the fragments
                            // created below take their URL from it.
                            url = cleanUrl;

                            try {
                                // AppMain's thread policy is applied first, because the parse
                                // below downloads url on the calling UI thread.
                                StrictMode.setThreadPolicy(AppMain.threadPolicy);
                                DocumentBuilderFactory builderFactory;
                                builderFactory = DocumentBuilderFactory.newInstance();
                                builderFactory.setNamespaceAware(false);
                                builderFactory.setValidating(false);
                                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                                // Only the system id is given, so the parser opens and reads the
                                // URL itself.
                                InputSource input = new InputSource(url);
                                document = builder.parse(input);
                                // The first cms:webpage element becomes the Screen that every
                                // branch below inspects.
                                Node node = XmlNodes.findNode("cms:webpage", document.getElementsByTagName("cms:webpage"));
                                page = new Screen(node);
                            } catch (Exception ex) {
                                Intent in = new Intent(MainActivity.this, StartViewAdapter.class);
                                startActivity(in);
                                return;
                            }

                            if (page == null) {
                                Intent in = new Intent(MainActivity.this, StartViewAdapter.class);
                                startActivity(in);
                            } else if (page.getContent() != null && page.getContent().getFields().size() > 0) {

                                Log.i("URLTrack: ", page.getContent().getFields().get(0).getType());

                                Fragment fragment = null;
                                String tag;
                                // Form pages are matched on the page type, not on the first field.
                                if (page.getType().contains("formularpage")) {

                                    fragment = new FormularFragment();
                                    Log.i(logTag, "selectItem: FormularFragment. URL: " + url);
                                    Bundle arguments = new Bundle();
                                    arguments.putString("url", url);
                                    arguments.putString("id", String.valueOf(page.getId()));
                                    fragment.setArguments(arguments);
                                    // The back-stack name is the title plus "-formular";
                                    // onBackPressed strips that suffix again when it restores the
                                    // title.
                                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, page.getTitle() + "-formular").addToBackStack(page.getTitle() + "-formular").commit();

                                } else if (page.getType().contains("webpage") && (page.getContent().getFields().get(0).getType().contains("contentreferenz")
                                        || page.getContent().getFields().get(0).getType().contains("text")
                                        || page.getContent().getFields().get(0).getType().contains("headline")
                                        || page.getContent().getFields().get(0).getType().contains("bild")) || page.getContent().getFields().get(0).getType().contains("kundenkarte")) {

                                    fragmentArgs = new Bundle();
                                    boolean isBarCodeScanner = false;
                                    // All fields are scanned; if several are barcode scanners, the
                                    // last one's values overwrite the earlier ones in
                                    // fragmentArgs.
                                    for (int i = 0; i < page.getContent().getFields().size(); i++) {
                                        if (page.getContent().getFields().get(i).getType().equals("barcodescanner")) {
                                            isBarCodeScanner = true;
                                            fragmentArgs.putString("title", page.getTitle());
                                            fragmentArgs.putString("url", page.getContent().getFields().get(i).getUrl());
                                            fragmentArgs.putBoolean("formatqr", page.getContent().getFields().get(i).getFormatQr());
                                            fragmentArgs.putBoolean("formatpdf417", page.getContent().getFields().get(i).getFormatPdf417());
                                            fragmentArgs.putBoolean("formataztec", page.getContent().getFields().get(i).getFormatAztec());
                                            fragmentArgs.putBoolean("formatcode128", page.getContent().getFields().get(i).getFormatCode128());
                                            fragmentArgs.putString("replacement", page.getContent().getFields().get(i).getReplacement());
                                        }
                                    }

                                    // Without a scanner field the page itself is shown in
                                    // WebViewFragment2, on the back stack under the page title.
                                    if (!isBarCodeScanner) {
                                        fragment = new WebViewFragment2();
                                        Bundle arguments = new Bundle();
                                        Log.i(logTag, "selectItem: WebviewFragment. URL:98 " + url);
                                        arguments.putString("m_listeItemURL", url);
                                        fragment.setArguments(arguments);
                                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, page.getTitle()).addToBackStack(page.getTitle()).commit();
                                        setTitle(page.getTitle());
                                    } else {
                                        // The scanner entry goes on the back stack with a null
                                        // name, so going back to it uses the page title branch of
                                        // onBackPressed.
                                        fragment = new QrScannerFragment();
                                        fragment.setArguments(fragmentArgs);
                                        tag = page.getTitle();
                                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, tag).addToBackStack(null).commit();
                                    }

                                } else if (page.getContent().getFields().get(0).getType().equals("map") == true) {
                                    String locationTitle;
                                    String locationAddress;
                                    String markerColor;
                                    Boolean route;

                                    for (int i = 0; i < page.getContent().getFields().size(); i++) {
                                        if (page.getContent().getFields().get(i).getLocation().length() > 0) {
                                            locationTitle = page.getContent().getFields().get(i).getTitle();
                                            locationAddress = page.getContent().getFields().get(i).getLocation();
                                            markerColor = page.getContent().getFields().get(i).getColor();
                                            route = page.getContent().getFields().get(i).getRoute();
                                            fragment = new LocationMapFragment();
                                            Bundle arguments = new Bundle();
                                            arguments.putString("locationTitle", locationTitle);
                                            arguments.putString("locationAddress", locationAddress);
                                            arguments.putString("markerColor", markerColor);
                                            arguments.putBoolean("route", route);
                                            fragment.setArguments(arguments);
                                            fragmentManager.beginTransaction().add(R.id.content_frame, fragment, page.getTitle() + "-mapfragment").addToBackStack(page.getTitle() + "-mapfragment").commit();
                                        }

                                    }
                                } else if (page.getContent().getFields().get(0).getType().equals("mapsmarkerliste")) {
                                    long starttime = System.currentTimeMillis();
                                    fragment = new MapListFragment();
                                    Log.i(logTag, "selectItem: MapListViewFragment. URL: " + url);
                                    Bundle arguments = new Bundle();
                                    arguments.putString("title", page.getTitle());
                                    arguments.putString("url", url);

                                    fragment.setArguments(arguments);
                                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, page.getTitle() + "-maplistfragment").addToBackStack(null).commit();
                                } else if (page.getContent().getFields().get(0).getType().contains("system_tickerheader")) {

                                    Bundle arguments = new Bundle();
                                    arguments.putString("m_listeItemURL", url);
                                    fragment = new WebViewFragment2();
                                    Log.i(logTag, "selectItem: WebviewFragment. URL97: " + url);
                                    String title = page.getContent().getFields().get(0).getTitle();
                                    arguments.putString("url2load", url);

                                    // The end date defaults to now, becomes the field's toDate
                                    // when its string form is not empty, and otherwise equals the
                                    // start date, so an event with no end has a zero-length range.
                                    Calendar from = page.getContent().getFields().get(0).getFromDate();
                                    Calendar to = Calendar.getInstance();

                                    String checkIfEnd = page.getContent().getFields().get(0).getToDate().toString();
                                    if (checkIfEnd.length() > 0) {
                                        to = page.getContent().getFields().get(0).getToDate();
                                    }
                                    if (checkIfEnd.length() == 0) {
                                        to = from;
                                    }

                                    Log.i("from", from.toString());
                                    Log.i("to", to.toString());
                                    // A null date leaves out its key rather than storing a value.
                                    if (from != null)
                                        arguments.putLong("date", from.getTimeInMillis());
                                    if (to != null)
                                        arguments.putLong("enddate", to.getTimeInMillis());

                                    fragment.setArguments(arguments);
                                    // This page is not added to the back stack, so back skips over
                                    // it.
                                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                                } else if (page.getContent().getFields().get(0).getError().equals("true")) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle(page.getContent().getFields().get(0).getErrorTitle());
                                    builder.setMessage(page.getContent().getFields().get(0).getErrorMessage())
                                            .setCancelable(false)
                                            .setNegativeButton(
                                                    "Abbrechen",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                            int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                } else if (page.getContent().getFields().get(0).getType().contains("listepublisher") || page.getContent().getFields().get(0).getType().contains("produktliste") || page.getContent().getFields().get(0).getType().contains("tickerkalender") || page.getContent().getFields().get(0).getType().contains("tabelle") || ((page.getContent().getFields().get(0).getType().contains("bild")) && page.getContent().getFields().size() > 1 && (page.getContent().getFields().get(1).getType().contains("listepublisher") || page.getContent().getFields().get(1).getType().contains("tickerkalender") || page.getContent().getFields().get(1).getType().contains("tabelle")))) {

                                    Bundle arguments = new Bundle();
                                    fragment = new LiveSearchFragment();
                                    Log.i(logTag, "selectItem: SearchListFragment. URL: " + url);
                                    arguments.putString("m_url2", url);
                                    arguments.putString("title", page.getTitle());
                                    // urlKey receives the menu item's own URL, while m_url2
                                    // receives the full built page URL.
                                    arguments.putString(LiveSearchFragment.urlKey, StartViewAdapter.navItems.get(position).getUrl());
                                    arguments.putInt("menu_item_number", position);
                                    arguments.putBoolean("isHauptMenu", true);

                                    fragment.setArguments(arguments);
                                    setTitle(StartViewAdapter.navItems.get(position).getTitle());
                                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, page.getTitle()).addToBackStack(page.getTitle()).commit();
                                } else if (page.getContent().getFields().get(0).getType().contains("infobox")) {

                                    fragment = new WebViewFragment2();
                                    Log.i(logTag, "selectItem: WebviewFragment. URL96: " + url);
                                    Bundle arguments = new Bundle();
                                    arguments.putString("partner", "false");
                                    arguments.putString("title", page.getTitle());
                                    arguments.putBoolean("isFrame", true);
                                    // The back-stack name repeats the title, as title-title, and
                                    // onBackPressed shows that name as the title text.
                                    arguments.putString("infobox", page.getContent().getFields().get(0).getText());

                                    fragment.setArguments(arguments);
                                    // Insert the fragment by replacing any existing fragment
                                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, page.getTitle()).addToBackStack(page.getTitle() + "-" + page.getTitle()).commit();
                                }

                            }
                        }
                    } else {


                        // A full-text search link is prefixed with the base URL. The fragment is
                        // named after the page from the previous load, so page must already be
                        // set.
                        if (StartViewAdapter.navItems.get(position).getUrl().contains("CMSVolltextsuche")) {
                            Bundle arguments = new Bundle();
                            Fragment fragment = new LiveSearchFragment();
                            Log.i(logTag, "selectItem: LiveSearchListFragment. URL: " + url);
                            url = getBaseUrl() + StartViewAdapter.navItems.get(position).getUrl();
                            arguments.putString("m_url2", url);
                            arguments.putString("title", page.getTitle());
                            arguments.putString(LiveSearchFragment.urlKey, StartViewAdapter.navItems.get(position).getUrl());
                            arguments.putInt("menu_item_number", position);
                            arguments.putBoolean("isHauptMenu", true);

                            fragment.setArguments(arguments);
                            setTitle(StartViewAdapter.navItems.get(position).getTitle());
                            // add keeps the previous fragment under the search list instead of
                            // replacing it.
                            fragmentManager.beginTransaction().add(R.id.content_frame, fragment, page.getTitle()).addToBackStack(page.getTitle()).commit();

                        } else if (StartViewAdapter.navItems.get(position).getUrl().contains("ViewTarget=BrowserExtern")) {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(StartViewAdapter.navItems.get(position).getUrl()));
                            startActivity(intent);
                        } else {
                            Fragment fragment = new WebViewFragment();
                            Bundle arguments = new Bundle();
                            arguments.putString("url", StartViewAdapter.navItems.get(position).getUrl());
                            arguments.putString("title", StartViewAdapter.navItems.get(position).getTitle());
                            arguments.putBoolean("isHauptmenu", true);
                            fragment.setArguments(arguments);
                            // Insert the fragment by replacing any existing fragment
                            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(StartViewAdapter.navItems.get(position).getTitle()).commit();
                        }
                    }


                } else {
                    // Rows past the CMS entries: the first one is settings, any later one is info.
                    // Both always show a text title.
                    int sidemenusize = StartViewAdapter.navItems.size();
                    titleBarImage.setVisibility(View.GONE);
                    titleBarText.setVisibility(View.VISIBLE);

                    if (position == sidemenusize) { //Einstellungen auswahl
                        Fragment fragment = null;
                        fragment = new SettingsFragment();
                        // The back-stack name "Einstellungen" lets onBackPressed restore this
                        // title when it becomes the top entry again.
                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "Einstellungen").addToBackStack("Einstellungen").commit();
                        titleBarText.setText("Einstellungen");
                    } else {
                        Fragment fragment = null;
                        fragment = new InfoFragment();
                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "Informationen").addToBackStack("Informationen").commit();
                        titleBarText.setText("Informationen");
                    }

                }

                // The drawer is closed after every successful selection, which also covers
                // selections made from onCreate.
                drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawerLayout.isDrawerOpen(Gravity.START)) { //wenn Navigationleiste ausgefahren, dann dise wieder einfahren
                    drawerLayout.closeDrawer(Gravity.START);
                }
                // The hide is posted after the show that onItemClick posted to the same queue, so
                // it runs later and the spinner ends hidden.
                if (adapterView != null) {
                    adapterView.post(new Runnable() {

                        @Override
                        public void run() {


                            if (progressBar != null)
                                progressBar.setVisibility(View.GONE);

                        }
                    });
                }

                // Clicks were disabled in onItemClick; they are enabled again only once a
                // selection completes here.
                drawerList.setClickable(true);
            }
        }

    }

    /**
     * Returns the referenced fragments that are still alive and visible, in the order they were
     * added to fragmentRefs.
     */
    public List<Fragment> getActiveFragments() {

        ArrayList<Fragment> activeFragments = new ArrayList<>();

        for (WeakReference<Fragment> ref : fragmentRefs) {

            Fragment f = ref.get();
            if (f != null) {
                if (f.isVisible()) {
                    activeFragments.add(f);
                }
            }
        }
        return activeFragments;
    }

    /**
     * Returns the GIPS_BASE_URL string resource; both the logout and the search URLs start with
     * it.
     */
    public String getBaseUrl() {
        SharedPreferences preferences;
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String baseUrl = getResources().getString(R.string.GIPS_BASE_URL);
        return baseUrl;
    }

    /**
     * An open drawer is closed first. Otherwise all drawer checks are cleared, and with more than
     * one back-stack entry the top entry is popped and the title is restored from entry size-2,
     * which becomes the new top. popBackStack is asynchronous, so the indexes read right after it
     * still refer to the stack as it was before the pop.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        fab.setVisibility(View.INVISIBLE);

        if (drawerLayout.isDrawerOpen(Gravity.START)) { //wenn Navigationleiste ausgefahren, dann dise wieder einfahren
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            getActiveFragments();


            // Clears every check mark, so no drawer row stays highlighted after going back.
            for (int position = 0; position < drawerList.getCount(); position++) {
                drawerList.setItemChecked(position, false);
            }
            int backStackSize = fragmentManager.getBackStackEntryCount();
            String fragmentName = null;
            Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_frame);
            if (backStackSize > 1) {


                // A push message opened from onCreate is closed by going to the home screen and
                // killing the process. messageUrl is set back to the "meldungURL" marker so that
                // the next onCreate opens the menu instead of the message.
                if (currentFragment.getArguments() != null && currentFragment.getArguments().getBoolean("isMeldung")) {
                    pushLaunch = false;
                    StartViewAdapter.messageUrl = "meldungURL";
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    try {
                        fragmentManager.popBackStack();
                    } catch (Exception ex) {
                        // If the pop throws, onRestart is called directly and the title is not
                        // updated.
                        onRestart();
                        return;
                    }
                    try {

                        // The settings and info entries get their fixed titles, always shown as
                        // text.
                        if (fragmentManager.getBackStackEntryAt(backStackSize - 2).getName().equalsIgnoreCase("Einstellungen") || fragmentManager.getBackStackEntryAt(backStackSize - 2).getName().equalsIgnoreCase("Informationen")) {
                            titleBarImage.setVisibility(View.GONE);
                            titleBarText.setVisibility(View.VISIBLE);
                            if (fragmentManager.getBackStackEntryAt(backStackSize - 2).getName().equalsIgnoreCase("Einstellungen")) {
                                titleBarText.setText("Einstellungen");
                            } else {
                                titleBarText.setText("Informationen");
                            }
                        } else {
                            if (fragmentManager.getBackStackEntryAt(backStackSize - 2).getName() != null) {
                                fragmentName = fragmentManager.getBackStackEntryAt(backStackSize - 2).getName();

                                // action_bar_bild chooses between a text title and the image
                                // title, as it does in selectItem.
                                if (getResources().getBoolean(R.bool.action_bar_bild) == false) {
                                    titleBarImage.setVisibility(View.GONE);
                                    titleBarText.setText(fragmentName);
                                    titleBarText.setVisibility(View.VISIBLE);
                                } else {
                                    titleBarImage.setVisibility(View.VISIBLE);
                                    titleBarText.setVisibility(View.GONE);
                                }

                                // A purely numeric name, or one that contains .pdf, shows a blank
                                // title.
                                boolean isNumeric = true;
                                try {
                                    Integer.parseInt(fragmentName);
                                } catch (NumberFormatException e) {
                                    isNumeric = false;
                                }
                                if (isNumeric || fragmentName.toLowerCase().contains(".pdf")) {
                                    titleBarText.setText(" ");
                                } else {

                                    // For a WebViewFragment2 its favorite state is copied into
                                    // favoriteVisible and favorited, which onPrepareOptionsMenu
                                    // reads to build the favorite item.
                                    if (fragmentManager.findFragmentByTag(fragmentName) instanceof WebViewFragment2) {
                                        titleBarText.setText(((WebViewFragment2) fragmentManager.findFragmentByTag(fragmentName)).title);
                                        favoriteVisible = ((WebViewFragment2) fragmentManager.findFragmentByTag(fragmentName)).isShareable;
                                        favorited = ((WebViewFragment2) fragmentManager.findFragmentByTag(fragmentName)).isFavorite;
                                    } else {
                                        titleBarText.setText(fragmentName.replace("about:blank-formular", "").replace("-formular", "").replace("-Details", "").replace("-tickereintrag", "").replace("-bildergalerie", "").replace("-mapfragment", "").replace("-liste", "").replace("-kundenkarte", "").replace("-refresh", "").replace("-erinnerungsformular", ""));
                                    }
                                    // The shown text becomes the back-stack name with the known
                                    // suffixes removed: "Kontakt-formular" shows as "Kontakt", and
                                    // "about:blank-formular" is removed first, so it shows as
                                    // empty.
                                    titleBarText.setText(fragmentName.replace("about:blank-formular", "").replace("-formular", "").replace("-Details", "").replace("-tickereintrag", "").replace("-bildergalerie", "").replace("-mapfragment", "").replace("-liste", "").replace("-kundenkarte", "").replace("-refresh", "").replace("-erinnerungsformular", ""));
                                }

                            } else {
                                // Entries pushed with a null name, such as the scanner and the
                                // marker list, fall back to the current page's title, or to a
                                // blank if that title is empty.
                                if (page.getTitle().length() > 0) {
                                    titleBarText.setText(page.getTitle());
                                } else {
                                    titleBarText.setText(" ");
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            } else {
                // With one entry or none, back sends the app to the home screen without popping,
                // so the first page stays and the process keeps running, unlike the push message
                // case above.
                StartViewAdapter.messageUrl = "meldungURL";
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                return;
            }
        }
    }

    /**
     * Sets up the screen and its first content. The network, menu and layout checks run in this
     * order, and fragmentManager, fab and drawerList are assigned here before any method that uses
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Offline at start: show a toast and finish before any layout is set.
        if (!isNetworkAvailable()) {
            Toast toast = Toast.makeText(this, "   Keine Netzverbindung.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
        } else {
            // The process is killed only if there is no menu and no start web view URL; with a
            // start URL the menu is not needed.
            if (StartViewAdapter.navItems == null && getResources().getString(R.string.START_WEBVIEWURL_WEBVIEW).equals("")) {
                Toast toast = Toast.makeText(this, R.string.FehlerBeimLaden, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {

                setContentView(R.layout.activity_main);

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar); // Attaching the layout to the toolbar object
                // Assigned before selectItem is called below, which uses it.
                fragmentManager = getSupportFragmentManager();

                final Intent intent = getIntent();

                String startUrl = StartViewAdapter.currentUrl;
                // The push flag comes from the intent extra, but the message branch below sets it
                // to true whenever a message URL is pending.
                pushLaunch = intent.getBooleanExtra("ispush", false);
                currentUrl = startUrl;


                // A configured start URL turns this into a single web view: the action bar is
                // hidden and neither the drawer toggle nor the drawer adapter is set up.
                if (!getResources().getString(R.string.START_WEBVIEWURL_WEBVIEW).equals("")) {

                    getSupportActionBar().hide();
                    fab = (FloatingActionButton) findViewById(R.id.fab);
                    drawerList = (ListView) findViewById(R.id.left_drawer);
                    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    Fragment fragment = null;
                    Bundle arguments;


                    fragment = new WebViewFragment();
                    arguments = new Bundle();
                    arguments.putString("url", getResources().getString(R.string.START_WEBVIEWURL_WEBVIEW));
                    fragment.setArguments(arguments);

                    // The start page is added without a back-stack entry, so back goes straight to
                    // the home screen branch of onBackPressed.
                    fragmentManager.beginTransaction()
                            .add(R.id.content_frame, fragment)
                            .commit();

                } else {

                    fab = (FloatingActionButton) findViewById(R.id.fab);
                    fab.setVisibility(View.INVISIBLE);

                    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

                    // The toggle also hides the soft keyboard whenever the drawer finishes
                    // opening.
                    final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                            toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

                        @Override
                        public void onDrawerOpened(View view) {
                            super.onDrawerOpened(view);
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (getCurrentFocus() == null) return;
                            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                        }
                    };

                    // Set the drawer toggle as the DrawerListener
                    drawerLayout.addDrawerListener(drawerToggle);

                    // Handles the toolbar's navigation button. It hides the keyboard, then opens
                    // or closes the drawer while respecting its lock mode, or passes the click to
                    // the toggle's own listener when the drawer indicator is off.
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (getCurrentFocus() != null) inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                            if (drawerToggle.isDrawerIndicatorEnabled()) {
                                int drawerLockMode = drawerLayout.getDrawerLockMode(Gravity.START);
                                if (drawerLayout.isDrawerVisible(Gravity.START)
                                        && drawerLockMode != DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
                                    drawerLayout.closeDrawer(Gravity.START);
                                } else if (drawerLockMode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                                    drawerLayout.openDrawer(Gravity.START);
                                }
                            } else if (drawerToggle.getToolbarNavigationClickListener() != null) {
                                drawerToggle.getToolbarNavigationClickListener().onClick(v);
                            }
                        }
                    });

                    // Sync the toggle state after onRestoreInstanceState has occurred.
                    drawerToggle.syncState();
                    // The initial title is saved in the static activityTitle and in originalTitle.
                    activityTitle = originalTitle = getTitle();
                    drawerList = (ListView) findViewById(R.id.left_drawer);
                    // The drawer shows StartViewAdapter's shared menu adapter, and each click
                    // comes back to onItemClick.
                    drawerList.setAdapter(StartViewAdapter.menuBuilder);
                    drawerList.setOnItemClickListener(MainActivity.this);

                    Log.i(logTag, "My Application Channel ID: " + UAirship.shared().getPushManager().getChannelId());

                    boolean usesDrawerBackground = getResources().getBoolean(R.bool.USES_SIDEMENU_BACKGROUND_IMAGE);

                    // The drawable is looked up by name at runtime, and the list is made
                    // transparent so that the image behind it shows through.
                    if (usesDrawerBackground == true) {
                        String drawerBackgroundImgName = "navigationdrawer_background";
                        int mResourceId = getResources().
                                getIdentifier(drawerBackgroundImgName, "drawable", getPackageName());
                        drawerList.setBackgroundColor(Color.TRANSPARENT);
                        ImageView iv = (ImageView) findViewById(R.id.drawer_background);
                        iv.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, mResourceId));
                    }

                    // A messageUrl without the "meldungURL" marker means a push message is
                    // waiting. It opens in WebViewFragment2 flagged isMeldung, without a
                    // back-stack entry, instead of the first menu page.
                    if (!StartViewAdapter.messageUrl.contains("meldungURL")) {

                        pushLaunch = true;

                        Math.random();
                        StartViewAdapter.navItems.size();

                        // update the main content by replacing fragments
                        Fragment fragment = new WebViewFragment2();
                        url = StartViewAdapter.messageUrl;

                        Bundle arguments = new Bundle();
                        arguments.putString("m_listeItemURL", url);
                        arguments.putBoolean("isMeldung", pushLaunch);
                        fragment.setArguments(arguments);
                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                    } else {
                        // Without a message the first CMS entry opens from
                        // StartViewAdapter.currentUrl unchanged (isMainMenu false), and
                        // selectedPosition goes back to -1 because no row was clicked.
                        selectItem(0, false);
                        selectedPosition = -1;
                    }
                }
            }
        }

    }

    /**
     * Turns a clicked drawer row into a navItems index and loads it. The list has one header row
     * before each section, and settings and info come after the last section.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Rows carry two progress bar ids, and the one used depends on whether the SDK level is
        // above 23.
        progressBar = (ProgressBar) view.findViewById(android.os.Build.VERSION.SDK_INT > 23 ? R.id.side_item_progressbar1 : R.id.side_item_progressbar);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        adapterView = parent;
        // The show is also posted to the list's queue; selectItem posts the hide later, so the
        // hide runs last.
        adapterView.post(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
            }
        });
        selectedPosition = position;
        drawerList.setItemChecked(position, true);
        // Further clicks are blocked until selectItem finishes and enables them again.
        drawerList.setClickable(false);
        view.setSelected(true);
        menuItemCounts = new ArrayList<Integer>();
        // The new list is discarded right away; menuItemCounts ends up pointing to the adapter's
        // section sizes.
        menuItemCounts = StartViewAdapter.sectionSizes;
        StartViewAdapter.menuBuilder.notifyDataSetChanged();

        if (!isNetworkAvailable()) {
            Toast toast = Toast.makeText(getApplicationContext(), "   Keine Netzverbindung.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // currentSection starts at the last row of the first section: sizes [3,2] put its
            // header at row 0 and its items at rows 1 to 3, so it starts at 3.
            int currentSection = menuItemCounts.get(0).intValue();
            lastPosition = position;
            // sideSize is the total number of CMS entries; with [3,2] it is 5.
            int sideSize = 0;
            for (int m = 0; m < menuItemCounts.size(); m++) {
                sideSize = sideSize + menuItemCounts.get(m).intValue();
            }
            // plus counts the header rows from the top down to the clicked row's section.
            int plus = 1;
            int currentSectionSize = 0;
            // walk the section sizes until the section containing the clicked position is reached
            while (position > (currentSection)) {
                currentSectionSize++;

                // Each next section moves currentSection past its own header and items; past the
                // last section it moves by 3. With [3,2], row 5 gives 3+2+1=6 and plus=2.
                if (currentSectionSize <= menuItemCounts.size() - 1) {
                    currentSection = currentSection + menuItemCounts.get(currentSectionSize).intValue() + 1;
                } else {
                    currentSection = currentSection + 3;
                }
                plus++;
            }
            int target2;
            // If the row lies in the last CMS section, the header count alone is subtracted.
            if (currentSection == menuItemCounts.size() + sideSize - 1) {
                int target = position - plus;
                target2 = target;
            } else {
                // Example with [3,2] and five navItems: row 8 runs past the sections
                // (currentSection 9, plus 3), giving target 5, which equals navItems.size() and
                // opens settings. Row 9 gives 6, which opens info.
                int target = position - plus;
                if (target < sideSize) {
                    // This only applies when navItems holds fewer entries than the section sizes
                    // add up to; the index is then moved back by one.
                    if (target == StartViewAdapter.navItems.size()) {
                        target2 = target - 1;
                    } else {
                        target2 = target;
                    }

                } else {
                    target2 = target;
                }
            }
            // isMainMenu is true, so the page URL is built from the menu item.
            selectItem(target2, true);
        }
    }

    /**
     * Back blocks touches, runs onBackPressed, then allows touches again and hides the keyboard.
     * Key events arrive on the UI thread, so runOnUiThread runs onBackPressed at once and the
     * block covers exactly that call. Returning true keeps the system from handling back again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                });

                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);


                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() == null) return true;
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                return true;

            // The menu key opens or closes the drawer; drawerLayout is assigned in both layout
            // branches of onCreate.
            case KeyEvent.KEYCODE_MENU:

                // toggle drawer
                if (drawerLayout.isDrawerOpen(Gravity.START)) { //wenn Navigationleiste ausgefahren, dann dise wieder einfahren
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.openDrawer(Gravity.START);
                    }
                }
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Hides settings and shows either the favorite item or an empty placeholder item, based on the
     * flags set in onBackPressed. A missing menu item causes a NullPointerException that is
     * swallowed, and the menu is still shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            (menu.findItem(R.id.action_settings)).setVisible(false);
            MenuItem favorite = menu.findItem(R.id.action_favorite);
            MenuItem empty = menu.findItem(R.id.action_empty);
            if (favoriteVisible == true) {
                favorite.setVisible(true);
                empty.setVisible(false);
                final Drawable notFavorite = getResources().getDrawable(R.mipmap.ic_favorite_border_white);
                final Drawable isFavorite = getResources().getDrawable(R.mipmap.ic_favorite_white);
                if (favorited == true) {
                    favorite.setIcon(isFavorite);
                } else {
                    favorite.setIcon(notFavorite);
                }
            } else {
                favorite.setVisible(false);
                empty.setVisible(true);
            }
            return true;
        } catch (NullPointerException ex) {
            return true;
        }
    }

    /**
     * Only request code 1 is handled. A single granted result opens the scanner with fragmentArgs
     * from selectItem, and any other result pops the top back-stack entry.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(logTag, "onRequestPermissionsResult: granted");
                    Fragment fragment = new QrScannerFragment();

                    fragment.setArguments(fragmentArgs);

                    // A WebViewFragment2 on top is popped first, so the scanner takes its place
                    // instead of sitting above it.
                    if (fragmentManager.findFragmentById(R.id.content_frame) instanceof WebViewFragment2) {
                        Log.i(logTag, "onRequestPermissionsResult: WebvieFragment call");
                        fragmentManager.popBackStack();
                    }
                    // commitAllowingStateLoss lets the transaction go through even if this result
                    // arrives after the activity's state was saved, where a plain commit would
                    // throw.
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, page.getTitle()).addToBackStack(null).commitAllowingStateLoss();

                } else {
                    fragmentManager.popBackStack();
                }
                return;
            }
        }
    }

}
