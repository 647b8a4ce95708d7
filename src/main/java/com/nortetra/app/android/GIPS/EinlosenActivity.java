/*
 * Shows one redeemable CMS page in a WebView and lets the user record the amount saved when they
 * leave. onCreate picks the content source in a fixed order: first the page parsed from the
 * m_listeItemURL extra (or the one PageLoader already holds), then an XML POST, a plain URL, or
 * detail or infobox HTML. Field HTML is wrapped in the htmlBuffer skeleton before it is loaded,
 * while field types such as map, ticker or product list add fragments over R.id.content_frame
 * instead. A WebViewClient routes every clicked link to a fragment, a dialog, an external app or a
 * new instance of this activity. The back key or the menu icon opens a close dialog that may lead
 * to the savings calculator and its upload.
 */
package com.nortetra.app.android.GIPS;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortetra.app.android.GIPS.model.Screen;
import com.nortetra.app.android.GIPS.model.Section;
import com.nortetra.app.android.GIPS.utils.MultipartUploader;
import com.nortetra.app.android.GIPS.utils.PageLoader;
import com.nortetra.app.android.GIPS.utils.WebpageXmlParser;
import com.nortetra.app.android.GIPS.utils.XmlNodes;
import com.nortetra.app.android.GIPS.utils.XmlParser;
import com.nortetra.app.android.gips.twl.R;

import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class EinlosenActivity extends AppCompatActivity {
    /**
     * Static, so every instance shares one WebView reference. A newer instance opened from a link
     * replaces it, and the handler and key listener act on whatever it holds at that moment.
     */
    static WebView webView;
    /**
     * Parsed page model, also static and public. onCreate either adopts PageLoader.pageData or
     * parses a fresh one, and the dialogs and link routing read its id, session, title and first
     * content field.
     */
    public static Screen webpage;
    EinlosenActivity activity;
    /**
     * Key/value result of WebpageXmlParser for the last EinloesenXML link; the reply dialog reads
     * its infotitle and infomessage entries.
     */
    Map<String, String> infoValues;
    private Document document;
    private Section cmsPage;
    private float brightness;
    private TextView titleView;
    protected String url;
    protected String detailHtml;
    protected String infoboxHtml;
    /**
     * Tested with contains("true") in onCreate to choose the XML POST branch.
     */
    protected String useXml = "false";
    protected String listItemUrl;
    protected String pageTitle = " ";
    protected String itemTitle;
    protected String detailIndex;
    protected long startMillis = 0;
    protected long endMillis = 0;
    protected int pageIndex = -1;
    protected int lastIndex = -1;
    private int counter = 0;
    /**
     * Head of an XHTML page. onCreate appends a stylesheet link, the body and an opening col3 div,
     * then each branch appends its content and closing tags, so the order of those appends builds
     * the final document.
     */
    public String htmlBuffer = " <!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\" /><meta name=\"audience\" content=\"All\" /><meta name=\"Robots\" content=\"noindex,nofollow\" /><meta name=\"Language\" content=\"Deutsch\" />  <meta name=\"revisit-after\" content=\"1 Day\" /> <meta name=\"Content-Language\" content=\"de\" /> <title> </title><meta name=\"description\" content=\"\" /><meta name=\"keywords\" content=\"\" />";
    private String startUrl = "";
    /**
     * Set in onCreate when the page frame has at least one field whose text was collected into
     * listHtml.
     */
    public boolean hasList = false;
    public boolean hasContent = false;
    private String listHtml = "";
    private boolean loaded = false;
    private boolean isPartner = false;
    private boolean reloadFlag = false;
    /**
     * Runs back navigation on the main looper when the key listener posts message 1, instead of
     * inside the key callback; other message codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                goBackInWebView();
            }
        }
    };

    /**
     * CALL-DIALOG FUNCTION
     * @param phone
     */
    private void showCallDialog(final String phone){
        // Builds a cancelable Ja/Nein dialog whose title drops the tel: scheme, e.g. tel:12345
        // gives "12345 anrufen?".
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(phone.replace("tel:","") + " anrufen?");
        builder.setCancelable(true).setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call there.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));
                startActivity(intent);

                dialog.cancel();
            }
        })
                .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });
        // create alert dialog
        android.support.v7.app.AlertDialog e_dialog = builder.create();

        // show it
        e_dialog.show();
    }
    /**
     * Same dialog as showCallDialog; the link router uses it on releases before Android M.
     */
    private void showCallDialogCompat(final String phone){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(phone.replace("tel:","") + " anrufen?");
        builder.setCancelable(true).setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));
                startActivity(intent);

                dialog.cancel();
            }
        })
                .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });
        // create alert dialog
        android.support.v7.app.AlertDialog e_dialog = builder.create();

        // show it
        e_dialog.show();
    }

    private void submitSavings(final String betrag){
        // The amount is sent on the calling (UI) thread
        StrictMode.setThreadPolicy(AppMain.threadPolicy);
        try {
            // The server gets a dot as decimal separator, so an input of "12,50" is sent as
            // "12.50"; all other characters pass through unchanged.
            String betragOut = betrag.replaceAll(",",".");
            // Builds the servlet URL from the base URL, context and servlet resources, the current
            // session id, mandant, page id, method Einloesung.Speichern, the amount and the device
            // query suffix. Precondition: webpage is loaded.
            String webpageUrl = getBaseUrl() + "/"
                    + getResources().getString(R.string.GIPS_CONTEXT)
                    + "/" + getResources().getString(R.string.GIPS_SERVLET)
                    + ";jsessionid=" + webpage.getSession()
                    + "?SessionMandant=" + getResources().getString(R.string.GIPS_MANDANT)
                    + "&Anwendung=CMSProduktEintrag"
                    + "&RessourceID=" + webpage.getId()
                    + "&Methode=Einloesung.Speichern"
                    + "&Einloesung.ErsparterPreis=" + betragOut
                    + StartViewAdapter.deviceQuery;
            MultipartUploader multipartUtility;
            multipartUtility = new MultipartUploader(webpageUrl);
            // No parts are written between opening and ending the request, so all data travels in
            // the URL query string.
            multipartUtility.openPost();
            multipartUtility.writeEnd();
            multipartUtility.readResponse();
        }catch (Exception e){e.printStackTrace();
            Toast error = Toast.makeText(getApplicationContext(),"   Der Betrag konnte nicht gespeichert werden.",Toast.LENGTH_LONG);
            error.setGravity(Gravity.CENTER, 0,0);
            error.show();
            return;
        }

        // Reached only after the response was read; leaves through the default back handling,
        // which onKeyDown's close dialog does not intercept.
        onBackPressed();

    }

    /**
     * Returns false when the ConnectivityManager lookup throws a NullPointerException or when no
     * active network is connected.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo networkInfo = null;
        try {
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
            ConnectivityManager manager = (ConnectivityManager)this.getSystemService("connectivity");
            networkInfo = manager.getActiveNetworkInfo();
        } catch (NullPointerException ex) {
            return false;
        }

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Steps back one entry in the shared static WebView's history; called only from the handler.
     */
    private void goBackInWebView(){
        webView.goBack();
    }

    /**
     * EINLÖSEN
     */
    private void showSavingsCalculator() {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(EinlosenActivity.this);
        // Inflates rechner_dialog into a plain AlertDialog whose single input takes the saved
        // amount.
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.rechner_dialog, null);
        builder.setView(view);
        builder.setTitle(getResources().getString(R.string.mein_sparrechner));
        builder.setMessage(getResources().getString(R.string.gessparten_betrag_teaser));
        final EditText cmsDialogEditText = (EditText) view.findViewById(R.id.gesparten_betrag_input);
        // Prefills the input from the first content field's price unless it is empty or equals
        // "0.0" (case ignored); a price of "9,90" appears as "9.90". Precondition: the content has
        // at least one field.
        if(webpage.getContent().getFields().get(0).getPrice().length()>0 && !webpage.getContent().getFields().get(0).getPrice().equalsIgnoreCase("0.0")) {
            cmsDialogEditText.setText(webpage.getContent().getFields().get(0).getPrice().replace(",","."));
        }

        // Set up the buttons
        builder.setNegativeButton("Speichern", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Checked again at click time because the connection may have dropped since
                // onCreate; when offline the toast shows, the dialog closes and the user stays on
                // this page.
                if (!isNetworkAvailable()){
                    Toast error = Toast.makeText(getApplicationContext(),"   Keine Netzverbindung.",Toast.LENGTH_LONG);
                    error.setGravity(Gravity.CENTER, 0,0);
                    error.show();

                }else {

                    // Sends the raw input text; submitSavings converts decimal commas and leaves
                    // the activity on success.
                    submitSavings(cmsDialogEditText.getText().toString());

                }

            }
        });
        // The "later" button hides the keyboard that was forced open below, then leaves without
        // sending anything.
        builder.setPositiveButton(R.string.spaetereingeben, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                InputMethodManager inputManager = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                // hide the softkeyboard
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                dialog.cancel();
                onBackPressed();

            }
        });

        // Focus and the forced soft keyboard are requested after the dialog is shown, so the
        // amount field is ready for typing at once.
        builder.show();

        cmsDialogEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which the later button
        // does with hideSoftInputFromWindow.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);

    }

    /**
     * HELLIGKEITSREGLER IM DETAIL BILDSCHIRM EINSTELLEN
     */
        private void adjustBrightness(){

            float lightBright=0;

            // Target comes from the first content field; onCreate calls this method only when that
            // value is above zero.
            float setBrightness = webpage.getContent().getFields().get(0).getBrightness();
            try {
                // Reads the system brightness setting; if the setting is missing, the error is
                // logged and the brightness field keeps its previous value.
                brightness = android.provider.Settings.System.getFloat(getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS);
                brightness = (brightness * lightBright)/(100);
            } catch (android.provider.Settings.SettingNotFoundException e) {
                Log.e( "Brightness", e.getMessage());
            }

            Log.i( "Brightness target", String.valueOf(setBrightness));
            Log.i( "Brightness current", String.valueOf(brightness));

            // Only ever raises brightness: the override is set just when the target exceeds the
            // computed current value. It goes through the window's LayoutParams, so it affects
            // this window and not the system setting.
            if(setBrightness>brightness){
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                layoutParams.screenBrightness = setBrightness;
                getWindow().setAttributes(layoutParams);
            }

        }

    /**
     * MD5-Hash als Hex-String
     * @param string
     * @return
     */
    public String md5Hex (String string) {
        byte[] hash;
        try {
            // MD5 runs over the input's bytes in the platform default charset.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            hash = md.digest();

            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; ++i) {

                // Masking with 0xFF turns a signed byte into 0..255 before conversion, so byte -1
                // becomes "ff" instead of "ffffffff".
                hexString.append(Integer.toHexString(0xFF & hash[i]));

            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e1) {

            e1.printStackTrace();

        }
        // Reached only when MD5 is unavailable; callers then get an empty string.
        return ("");
    }

    /**
     * E-MAIL (Activity-Chooser)
     */
    public void sendEmail(Context context, String mail) {
        /* Create the Intent */
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        /* Fill it with Data */
        emailIntent.setType("plain/text");
        // EXTRA_EMAIL takes an array of recipients; only the address from the mailto link is put
        // there, with a fixed subject.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mail});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Anfrage");

        /* Send it off to the Activity-Chooser */
        context.startActivity(Intent.createChooser(emailIntent, "Send E-Mail using...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        onStop();
        }

    /**
     * CLOSE-DIALOG (Überschreibt BackButton)
     */
    public void showLogoutDialog(){

        // Custom dialog without a title bar, built from abmelden_layout. Its text view is hidden
        // so only the two buttons show.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.abmelden_layout);

        TextView text = (TextView) dialog.findViewById(R.id.abmelden_text);
        text.setVisibility(View.GONE);

        Button dialogCloseButton = (Button) dialog.findViewById(R.id.abmelden_button_ButtonClose);
        dialogCloseButton.setText("Abbrechen");
        //if want to close the dialog when clicked close button
        dialogCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        Button dialogExitButton = (Button) dialog.findViewById(R.id.abmelden_button);
        dialogExitButton.setText(R.string.schliessen);
        dialogExitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The USES_SPARRRECHNER flag chooses between the savings calculator, which leaves
                // later on save or skip, and leaving straight away.
                Boolean isSparrechner = getResources().getBoolean(R.bool.USES_SPARRRECHNER);
                if(isSparrechner) {
                    showSavingsCalculator();
                }else {
                    onBackPressed();
                }
                    // Dismissed in both cases; the calculator is a separate dialog with its own
                    // window.
                    dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * @return BASISURL
     */
    public String getBaseUrl() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The result comes only from the GIPS_BASE_URL string resource. It prefixes every servlet
        // URL and is the base for loaded HTML, so relative links and stylesheets resolve against
        // it.
        String GIPS_BASE_URL = getResources().getString(R.string.GIPS_BASE_URL);

        return GIPS_BASE_URL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_einlosen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating action button from the layout is hidden and not used here.
        fab.setVisibility(View.GONE);

        //region - Netzcheck
        if (!isNetworkAvailable()){
            Toast error = Toast.makeText(getApplicationContext(),"   Keine Netzverbindung.",Toast.LENGTH_LONG);
            error.setGravity(Gravity.CENTER, 0,0);
            error.show();

            finish();
        }

        //endregion
        // Ermittle die vorhandenen Properties
        Intent intent = getIntent();

        String url2load = StartViewAdapter.currentUrl;
        // Required extra: contains is called on it at once, so starting this activity without
        // m_listeItemURL fails here.
        listItemUrl = intent.getStringExtra("m_listeItemURL");
        // Appends the device query only once, so a URL that already carries it is not extended
        // again.
        if (!listItemUrl.contains(StartViewAdapter.deviceQuery)) {
            listItemUrl = listItemUrl + StartViewAdapter.deviceQuery;
        }
        MainActivity.selectedPosition = 0;

        //region - setup Progress
        final ProgressDialog progress = ProgressDialog.show(this, null, "Laden...");
        //endregion

        //region - DYNAMIC STYLESHEET
        startUrl = StartViewAdapter.startUrl;
        // Removes the CMS start prefix and the RessourceID parameter name from the shared start
        // URL and keeps the remainder in startUrl.
        startUrl = startUrl.replace(getResources().getString(R.string.GIPS_CMS_START),"");
        startUrl = startUrl.replace("&RessourceID=","");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Completes the page head with the stylesheet under the GIPS context, then opens the body
        // and the col3 div; every loading branch below closes them.
        htmlBuffer += "<link rel=\"STYLESHEET\" type=\"text/css\" href=\"" + getBaseUrl() + "/"
                + getResources().getString(R.string.GIPS_CONTEXT)
                +getResources().getString(R.string.GIPS_CSS_PATH)
                + "\"/> </head><body st class=\"\"><div " +
                "id=\"col3\">";
        //endregion

        //region - setup WebView
        webView = (WebView) findViewById(R.id.einlosen_webView);
        // JavaScript is enabled for the CMS HTML, geolocation is disabled, and the single-column
        // layout reflows text to the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        //region - PARSE or LOAD WEBPAGE
        String url = listItemUrl;
            // Main branch. The local url mirrors listItemUrl, which must be non-empty and must not
            // contain the text m_listeItemURL. The later branches use the field this.url, not this
            // local.
            if(url != null && !url.contains("m_listeItemURL") && listItemUrl.length()>0) {

                // A page that PageLoader has already parsed is reused instead of fetching the XML
                // again.
                if (PageLoader.pageData != null){
                    webpage = PageLoader.pageData;
                }else {
                    try {// Load And Parse XML

                        // Fetches and parses the XML synchronously on the main thread, then builds
                        // Screen from the first cms:webpage node. isPartner is set only on this
                        // path.
                        URL xmlUrl = new URL(listItemUrl);

                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        document = db.parse(new InputSource(xmlUrl.openStream()));
                        document.getDocumentElement().normalize();

                        Node node = XmlNodes.findNode("cms:webpage", document.getElementsByTagName("cms:webpage"));
                        webpage = new Screen(node);
                        isPartner=webpage.isPartner();
                    }catch(Exception e){
                        Intent intent2 = new Intent(getApplicationContext(),StartViewAdapter.class);
                        startActivity(intent2);
                        progress.dismiss();
                        finish();
                        return;
                    }

                }

                //region - BRIGHTNESS
                if (webpage.getContent().getFields().get(0).getBrightness()>0){
                    adjustBrightness();
                }
                //endregion

                pageTitle = webpage.getTitle();

                //region - ADD LIST
                listHtml = "";
                // Concatenates the text of every frame field into listHtml; an absent or empty
                // frame clears hasList.
                if (webpage.getFrame()!=null && webpage.getFrame().getFields().size()>0) {
                    for (int i = 0; i < webpage.getFrame().getFields().size(); i++) {
                        listHtml += webpage.getFrame().getFields().get(i).getText();
                    }
                    hasList = true;
                }else {
                    hasList = false;
                }
                //endregion

                //LOAD
                for (int i = 0; i < webpage.getContent().getFields().size(); i++) {
                    if (webpage.getContent().getFields().get(i).getType().equalsIgnoreCase("tickerkalender")) {
                        FragmentTransaction ft;

                        // Halts any load under way in the WebView. A ticker fragment is added only
                        // when the mode is "liste" (case ignored); other modes add nothing.
                        webView.stopLoading();

                            // Starte Ticker
                            if(webpage.getContent().getFields().get(i).getMode().equalsIgnoreCase("liste")) {
                                ft = getSupportFragmentManager().beginTransaction();

                                Fragment newFragment = new LiveSearchFragment();

                                Bundle args = new Bundle();


                                // The fragment gets the same list URL, device query included.
                                args.putString("m_url2", listItemUrl);
                                newFragment.setArguments(args);

                                // The previous back-stack entry is popped (popBackStack only
                                // queues the pop) before this transaction adds the fragment, so
                                // the new entry, named after the page title, takes the old one's
                                // place.
                                getSupportFragmentManager().popBackStack();
                                ft.addToBackStack(webpage.getTitle());

                                ft.add(R.id.content_frame, newFragment, webpage.getTitle());
                                ft.commit();
                            }
                    } else if (webpage.getContent().getFields().get(i).getType().equalsIgnoreCase("map")) {
                        webView.stopLoading();

                        // A map field adds one LocationMapFragment for every field that has a
                        // non-empty location, passing title, address, marker colour and route
                        // flag. Two located fields give two map fragments. Every field's location
                        // must be non-null here.
                        for (int j = 0; j < webpage.getContent().getFields().size(); j++) {

                            if (webpage.getContent().getFields().get(j).getLocation().length()>0) {
                                String maptitle = webpage.getContent().getFields().get(j).getTitle();
                                String location = webpage.getContent().getFields().get(j).getLocation();
                                String color = webpage.getContent().getFields().get(j).getColor();
                                Boolean showRoute = webpage.getContent().getFields().get(j).getRoute();

                                Fragment newFragment = new LocationMapFragment();
                                Bundle args = new Bundle();
                                getSupportFragmentManager().popBackStack();
                                args.putString("locationTitle", maptitle);
                                args.putString("locationAddress", location);
                                args.putString("markerColor", color);
                                args.putBoolean("route", showRoute);
                                newFragment.setArguments(args);

                                getSupportFragmentManager().beginTransaction().add(R.id.content_frame, newFragment, (webpage.getTitle())).addToBackStack(webpage.getTitle() + "-mapfragment").commit();

                            }
                        }
                    } else if (webpage.getContent().getFields().get(i).getType().equalsIgnoreCase("mapsmarkerliste")) {

                        webView.stopLoading();
                        // Steps the WebView back before MapListFragment is shown for the page
                        // title and list URL.
                        webView.goBack();

                        // Always true inside this loop, because the field being checked exists.
                        if (webpage.getContent().getFields().size()>0) {

                            FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
                            Fragment newFragment2 = new MapListFragment();
                            Bundle args2 = new Bundle();
                            getSupportFragmentManager().popBackStack();
                            args2.putString("title", webpage.getTitle());
                            args2.putString("url", listItemUrl);
                            newFragment2.setArguments(args2);

                            ft2.add(R.id.content_frame, newFragment2, (webpage.getTitle())).addToBackStack(webpage.getTitle() + "-mapfragment").commit();

                        }
                    } else if (webpage.getContent().getFields().get(i).getType().contains("listepublisher")|| webpage.getContent().getFields().get(i).getType().contains("produktliste")) {
                            // Starte listepublisher/produktliste
                        webView.goBack();
                        // Uses contains rather than equality, so any type name that embeds
                        // listepublisher or produktliste matches; the list fragment gets
                        // listItemUrl.
                        FragmentManager manager = getSupportFragmentManager();

                        FragmentTransaction ft = manager.beginTransaction();
                        manager.popBackStack();
                        Fragment newFragment = new LiveSearchFragment();
                        Bundle args = new Bundle();
                        args.putString("m_url2", listItemUrl);
                        newFragment.setArguments(args);
                        ft.add(R.id.content_frame,newFragment, webpage.getTitle());
                        ft.addToBackStack(webpage.getTitle());
                        ft.commit();

                    } else if(webpage.getContent().getFields().get(i).getError().equals("true")) {
                        webView.stopLoading();

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(webpage.getContent().getFields().get(i).getErrorTitle());
                        builder.setMessage(webpage.getContent().getFields().get(i).getErrorMessage())
                                .setCancelable(false)
                                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.cancel();
                                        FragmentManager man = getSupportFragmentManager();
                                        // Pops only when more than one entry exists, so the bottom
                                        // entry stays; exceptions from the pop are swallowed.
                                        if (man.getBackStackEntryCount() > 1) {
                                            try {
                                                man.popBackStack();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }


                }
                //endregion

                //Setting Default Content
                String newHtml = htmlBuffer;
                // Takes the first field's title as item title when none is set yet, checking each
                // step of the chain for null.
                if (webpage != null) {
                    if (webpage.getContent() != null) {
                        if (webpage.getContent().getFields() != null) {
                            if (webpage.getContent().getFields().size() > 0) {
                                if (itemTitle == null) {
                                    if (webpage.getContent().getFields().get(0).getTitle()!= null) {
                                        itemTitle = webpage.getContent().getFields().get(0).getTitle();
                                    }

                                }
                            }
                        }
                    }
                }

                // The page body is the text of every content field appended in order after the
                // buffered head.
                for (int i = 0; i < webpage.getContent().getFields().size(); i++) {
                    newHtml+=webpage.getContent().getFields().get(i).getText();
                }

                //Wenn Kalender dann ermittl erstes und letztes tickereintrittsdatum
                Calendar c = java.util.Calendar.getInstance();
                Calendar end = Calendar.getInstance();

                // For ticker header fields the from and to dates become startMillis and endMillis.
                // A later header overwrites earlier values, and a missing date raises the
                // NullPointerException caught below, which leaves the previous values.
                for (int i = 0; i < webpage.getContent().getFields().size(); i++) {
                    if (webpage.getContent().getFields().get(i).getType().equals("system_tickerheader")) {
                        try {
                            Calendar calendarFrom = webpage.getContent().getFields().get(i).getFromDate();
                            Calendar calendarTo = webpage.getContent().getFields().get(i).getToDate();

                            startMillis = calendarFrom.getTimeInMillis();
                            endMillis = calendarTo.getTimeInMillis();

                        }catch (NullPointerException e){

                            Log.i("NullPointerException", "Keinen Datum vorhandet");
                        }

                    }
                }

                // Closes the open divs, the body and the html element.
                newHtml += "</div></div></body></html>";
                String textData = pageTitle;
                    // Loads the page as UTF-8 with the base URL, so relative image and link paths
                    // resolve against the server; no history URL is given.
                    webView.loadDataWithBaseURL(getBaseUrl(), newHtml, "text/html", "utf-8", null);

        } else if (useXml.contains("true")){
            // Alternative source: POSTs form parameters to the URL in detailHtml and shows the
            // cms:wpe section of the XML reply.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(detailHtml);
            String textData = pageTitle;

            try {
                List<NameValuePair> params = new ArrayList<>(7);

                params.add(new BasicNameValuePair("SessionMandant", getResources().getString(R.string.GIPS_MANDANT)));
                params.add(new BasicNameValuePair("Anwendung", "CMSWebpage"));
                params.add(new BasicNameValuePair("Methode", "Container.Children:0.ShowXMLAusgabe"));
                params.add(new BasicNameValuePair("Container.Children:0.DetailDatensatzIndex", detailIndex));
                params.add(new BasicNameValuePair("__AufrufArt__", "Android"));
                params.add(new BasicNameValuePair("__language__", Locale.getDefault().getLanguage()));
                // The device id is the MD5 hex of ANDROID_ID joined with "_" and the package name,
                // so one device yields different ids for different app packages.
                String uuid = Settings.Secure.getString(getBaseContext()
                        .getContentResolver(), Settings.Secure.ANDROID_ID);
                uuid += "_" + getApplicationContext().getPackageName();
                String md5 = md5Hex(uuid);
                params.add(new BasicNameValuePair("__deviceid__", md5));


                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params);
                httppost.setEntity(ent);

                HttpResponse response = httpclient.execute(httppost);

                XmlParser parser = new XmlParser();

                // The reply stream is parsed by XmlParser, and the first cms:wpe node becomes a
                // Section whose text is wrapped in the page skeleton.
                document = parser.parse(new InputSource(response.getEntity().getContent()));
                Node node = XmlNodes.findNode("cms:wpe", document.getElementsByTagName("cms:wpe"));
                cmsPage = new Section(node);
                String data = htmlBuffer + cmsPage.getText();
                data += "</div></div></body></html>";
                webView.loadDataWithBaseURL(getBaseUrl(), data, "text/html", "utf-8", null);

            } catch (org.apache.http.client.ClientProtocolException e) {
            } catch (IOException e) {

                // Errors are only printed; no page is loaded in that case.
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (this.url != null && !this.url.contains("url")) {
            // Direct URL branch, skipped when the URL contains the text "url". Wide viewport,
            // overview mode and zoom controls fit full external pages into the screen.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setBuiltInZoomControls(true);

            webView.setBackgroundColor(Color.WHITE);
            webView.loadUrl(this.url);
        } else if (detailHtml != null && !detailHtml.contains("url2load")) {
            // Detail HTML branch: replaces the col3 wrapper with the col2/col2_content pair,
            // appends the detail markup and switches to a narrow column layout without zoom.
            htmlBuffer = htmlBuffer.replace("<div id=\"col3\">", "<div id=\"col2\"><div id=\"col2_content\">");
            htmlBuffer += detailHtml;
            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

            titleView.setText("Details");

            detailHtml.replace("img src=\"",
                    "img src=\"" + getBaseUrl());
            htmlBuffer += "<div></body></html>";
            webView.loadDataWithBaseURL(getBaseUrl(),htmlBuffer, "text/html", "utf-8", null);
        } else if (infoboxHtml != null && !infoboxHtml.contains("infobox")) {
            // Infobox branch, skipped when the HTML contains "infobox"; it uses the same wrapper
            // swap and layout as the detail branch.
            htmlBuffer = htmlBuffer.replace("<div id=\"col3\">", "<div id=\"col2\"><div " +
                    "id=\"col2_content\">");
            htmlBuffer += infoboxHtml;
            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

            infoboxHtml.replace("img src=\"",
                    "img src=\"" + getBaseUrl());
            htmlBuffer += "<div></body></html>";
            webView.loadDataWithBaseURL(getBaseUrl(),htmlBuffer, "text/html", "utf-8", null);
        }

        // Installed after the first load call. The first finished page closes the progress dialog.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView viewWeb, String urlWeb, Bitmap favicon) {

            }
            public void onPageFinished(WebView viewWeb, String urlWeb) {
                // Dismisses only while the dialog is showing, so later finished pages do nothing
                // here.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                // Share if URL contains autoshare=true
                if (urlWeb != null) {
                    // Every finished URL that contains autoshare=true opens a share chooser with
                    // that URL as plain text.
                    if (urlWeb.contains("autoshare=true")) {

                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        // Einfacher Text
                        sharingIntent.setType("text/plain");
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, urlWeb);
                        startActivity(Intent.createChooser(sharingIntent, "Teilen"));
                    }

                }

            }

            // Every link is stopped and routed by the app. Returning true keeps the WebView from
            // loading it itself; only the contact-website case returns false after loading.
            public boolean shouldOverrideUrlLoading (WebView view,
                                                     String viewUrl){
                view.stopLoading();

                //Get View Title Elements
                int randomNum = (int)(Math.random() * 1000) + 1;

                // randomNum lies in 1..1000 ((int)(Math.random()*1000) gives 0..999, plus 1). It
                // serves as a back-stack name or tag where no page title is used.
                FragmentTransaction ft;

                // Without a connection only a toast appears and the link is dropped.
                if (!isNetworkAvailable()) {

                    Toast error = Toast.makeText(getApplicationContext(), "   Keine Netzverbindung.", Toast.LENGTH_LONG);
                    error.setGravity(Gravity.CENTER, 0, 0);
                    error.show();


                } else {
                    //region URL-ROUTING

                    if (!viewUrl.contains(getBaseUrl() + "/"
                            + getResources().getString(R.string.GIPS_CONTEXT)
                            + "/" + getResources().getString(R.string.GIPS_SERVLET))) {

                        // Links outside the app's own servlet path. A link containing the
                        // CONTACT_WEBSITE prefix is checked for "http" right after the prefix
                        // length.
                        String urlReplacer = getResources().getString(R.string.CONTACT_WEBSITE);
                        if (viewUrl.contains(urlReplacer)) {
                            int repLength = viewUrl.length();
                            int wwwLength = getResources().getString(R.string.CONTACT_WEBSITE).length();
                            String contactTypeHttp = "http";
                            Boolean replWithHttp = viewUrl.regionMatches(true, wwwLength, contactTypeHttp, 0, contactTypeHttp.length());
                            if (replWithHttp) {
                                String urlRep = viewUrl.substring(wwwLength, repLength);
                                urlRep = urlRep.replace("http//", "http://");
                                webView.loadUrl(urlRep);
                                return false;
                            } else {
                                webView.loadUrl(viewUrl);
                                return false;
                            }
                        } else if (viewUrl.contains("mailto:")) {
                            // The text left after removing mailto: is passed to sendEmail as the
                            // recipient.
                            view.stopLoading();
                            String mail = viewUrl.replace("mailto:", "");
                            sendEmail(getApplicationContext(), mail);
                        } else if (viewUrl.contains(".pdf") || viewUrl.contains(".PDF")) {
                            webView.stopLoading();
                            // PDF links (.pdf or .PDF anywhere in the URL) open in WebViewFragment
                            // through a hosted document viewer URL unless the link already
                            // contains gview. Uri.encode leaves ':' and '/' literal and escapes
                            // the other reserved characters.
                            ft = getSupportFragmentManager().beginTransaction();
                            Fragment newFragment = new WebViewFragment();

                            Bundle args = new Bundle();
                            getSupportFragmentManager().popBackStack();
                            if (!viewUrl.contains("gview")) {
                                args.putString("url", "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(viewUrl, ":/"));
                            } else {
                                args.putString("url", viewUrl);
                            }
                            newFragment.setArguments(args);
                            ft.addToBackStack(webpage.getTitle());

                            ft.add(R.id.content_frame, newFragment, webpage.getTitle());
                            ft.commit();
                        } else if (viewUrl.startsWith("tel:")) {
                            view.stopLoading();

                            // Both branches show the same confirmation dialog; on M and later,
                            // exceptions from it are swallowed.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                try {

                                    showCallDialog(viewUrl);
                                } catch (Exception e) {
                                    e.getMessage();
                                }
                            } else {
                                showCallDialogCompat(viewUrl);
                            }

                        } else if (viewUrl.contains("skype:")) {
                            view.stopLoading();
                            try {
                                String skypeName = viewUrl.replace("skype://", "");
                                Intent sky = new Intent(Intent.ACTION_VIEW);
                                sky.setData(Uri.parse("skype:" + skypeName));
                                startActivity(sky);
                                return true;
                            } catch (ActivityNotFoundException e) {
                                Log.e("SKYPE CALL", "Skype failed", e);
                                // Skype im Play Store öffnen
                                Intent callIntent = new Intent(Intent.ACTION_VIEW);
                                callIntent.setData(Uri.parse("market://details?id=com.skype.raider"));
                                startActivity(callIntent);
                            }
                        } else {
                            // Any other external link opens in WebViewFragment; addToBackStack is
                            // called first with the URL and then with the random number.
                            view.stopLoading();
                            ft = getSupportFragmentManager().beginTransaction();

                            ft.addToBackStack(viewUrl);
                            Fragment newFragment = new WebViewFragment();
                            Bundle args = new Bundle();
                            args.putString("url", viewUrl);
                            newFragment.setArguments(args);

                            ft.addToBackStack(String.valueOf(randomNum));
                            ft.add(R.id.content_frame, newFragment, view.getTitle());
                            ft.commit();

                        }
                    } else {

                        // Links to the app servlet get the device query at most once before
                        // routing.
                        if (!viewUrl.contains(StartViewAdapter.deviceQuery)) {
                            viewUrl = viewUrl + StartViewAdapter.deviceQuery;
                        }

                        // Form pages open in FormularFragment with the XML variant of the URL and,
                        // when a page is loaded, its id.
                        if (viewUrl.contains("CMSFormularPage")) {
                            webView.stopLoading();
                            ft = getSupportFragmentManager().beginTransaction();
                            viewUrl = viewUrl.replace("ShowHTMLAusgabe", "ShowXMLAusgabe");
                            Fragment newFragment = new FormularFragment();
                            Bundle args = new Bundle();
                            args.putString("url", viewUrl);
                            if (webpage != null) {
                                args.putString("id", String.valueOf(webpage.getId()));
                            }

                            newFragment.setArguments(args);

                            ft.addToBackStack(webView.getTitle() + "-formular");
                            ft.add(R.id.content_frame, newFragment, webView.getTitle());
                            ft.commit();

                            // Normale Auflistungen von der GIPS->WPE
                        } else if (!viewUrl.contains("EinloesenXML") ) {
                            // Other servlet links open in WebViewFragment2 with the XML variant of
                            // the URL. The back-stack entry and the tag use the page title, or the
                            // random number when no page is loaded.
                            webView.stopLoading();
                            ft = getSupportFragmentManager().beginTransaction();

                            viewUrl = viewUrl.replace("ShowHTMLAusgabe", "ShowXMLAusgabe");

                            getSupportFragmentManager().popBackStack();
                            Fragment newFragment = new WebViewFragment2();
                            Bundle args = new Bundle();
                            args.putString("partner", "false");
                            args.putString("m_listeItemURL", viewUrl);
                            newFragment.setArguments(args);
                            String tagFragment;
                            if (webpage != null) {
                                ft.addToBackStack(webpage.getTitle());
                                tagFragment = webpage.getTitle();
                            } else {
                                ft.addToBackStack(String.valueOf(randomNum));
                                tagFragment = String.valueOf(randomNum);
                            }

                            ft.add(R.id.content_frame, newFragment, tagFragment);
                            ft.commit();
                        } else {

                            // EinloesenXML links are fetched and parsed here. A result with more
                            // than one entry and a non-empty infomessage shows the reply dialog.
                            // Otherwise a new EinlosenActivity opens for the URL, and it replaces
                            // the static webView and webpage.
                            infoValues = WebpageXmlParser.parseWebpage(viewUrl);

                            if (infoValues.size() > 1 && infoValues.get("infomessage").length() > 0) {
                                final Dialog dialog = new Dialog(EinlosenActivity.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.erinnerungen_antwort);

                                Button adressDialogButtonClose = (Button) dialog.findViewById(R.id.responsedialogButtonClose);
                                //if want to close the dialog when clicked close button
                                adressDialogButtonClose.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                TextView erinnerungsBetreff = (TextView) dialog.findViewById(R.id.erinnerung_response_title);
                                erinnerungsBetreff.setText(infoValues.get("infotitle"));
                                TextView erinnerungsText = (TextView) dialog.findViewById(R.id.erinnerung_response_message);
                                erinnerungsText.setText(infoValues.get("infomessage"));

                                dialog.show();

                            }else{
                                webView.stopLoading();
                                Intent intent = new Intent(getApplicationContext(),EinlosenActivity.class);
                                intent.putExtra("m_listeItemURL", viewUrl);
                                startActivity(intent);
                            }

                        }

                    }

                }

                // All remaining paths report the link as handled.
                return true;
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // With WebView history, back goes through the handler and is consumed. Otherwise
                // the key falls through to onKeyDown, which opens the close dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });

        //endregion

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.einloesen_menu, menu);

        // wrap gives a tintable drawable, so the colorPrimary tint applies across API levels
        // before the icon is put back.
        Drawable drawable = DrawableCompat.wrap(menu.findItem(R.id.einlosen_menu_icon).getIcon());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        menu.findItem(R.id.einlosen_menu_icon).setIcon(drawable);

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press (repeat count 0) always opens the close dialog instead of leaving;
        // auto-repeats go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            showLogoutDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            // The menu icon opens the same close dialog as the back key.
            if (id == R.id.einlosen_menu_icon) {
                showLogoutDialog();
                return true;
            }

            return super.onOptionsItemSelected(item);
    }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            // Save the WebView state
            super.onSaveInstanceState(savedInstanceState);
            // Stores the WebView's history and state in the same bundle as the activity state.
            webView.saveState(savedInstanceState);
        }
}
