/*
 * Shows one CMS page of the GIPS server inside a WebView and hands some pages off to other
 * fragments, dialogs or system apps. onCreateView reads the fragment arguments and renders the
 * first case that applies: an XML page at itemUrl, a partner detail fetched by HTTP POST, a plain
 * url, a detail HTML snippet, or an infobox snippet. For XML pages it parses the page into the
 * Screen model in webpage, builds navigation tabs, picks a handoff by page or field type, wraps
 * the field texts in htmlContent and loads the result. A WebViewClient intercepts every link and
 * routes it to a new fragment, a dialog or an intent. webpage, isFavorite, isShareable,
 * pendingUrl, hasDetails and the brightness fields are set while the view is built and read later
 * by the menu callbacks and onPause.
 */
package com.nortetra.app.android.GIPS;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortetra.app.android.GIPS.utils.MultipartUploader;
import com.nortetra.app.android.GIPS.utils.PageLoader;
import com.nortetra.app.android.GIPS.utils.TextDownloadTask;
import com.nortetra.app.android.GIPS.utils.XmlNodes;
import com.nortetra.app.android.GIPS.utils.XmlParser;
import com.nortetra.app.android.gips.twl.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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
import org.xml.sax.SAXException;

/**
 * Fragment zur Anzeige der Inhalte aller GIPS-Seiten
 */
public class WebViewFragment2 extends Fragment {

    /**
     * Parsed page model. It stays null when every fetch and parse attempt in onCreateView fails,
     * which is why most later blocks test it first.
     */
    public com.nortetra.app.android.GIPS.model.Screen webpage;

    /**
     * Static, so it is shared by every instance and replaced whenever a page with navigation items
     * is built. The tab click handlers read it through currentIndex when they name their
     * back-stack entries.
     */
    public static android.support.v7.widget.AppCompatButton[] navTabs;


    /**
     * Static window brightness that onPause writes back, as a 0..1 fraction. It stays -1 until
     * setScreenBrightness raises the brightness, and a negative window brightness makes the window
     * use the system's preferred value.
     */
    public static float originalBrightness = -1f;
    /**
     * Raw system brightness in the 0..255 range, as read from Settings.System.
     */
    private int brightnessValue;
    /**
     * Taken from the activity in onCreateView. setScreenBrightness is called later in that same
     * method, and it needs this value by then.
     */
    private ContentResolver contentResolver;
    /**
     * Activity window whose attributes setScreenBrightness changes on devices below M.
     */
    private Window window;

    /**
     * System brightness as a 0..1 fraction, used only to decide whether the requested brightness
     * is higher.
     */
    private float currentBrightness;
    /**
     * Last brightness that was requested. Below M, onPause only restores brightness when this is
     * above 0.
     */
    private float targetBrightness;
    /**
     * System brightness mode saved before setScreenBrightness switches it to manual, so onPause
     * can put the same mode back.
     */
    int brightnessMode;


    /**
     * Title bar views belong to the activity layout, not to this fragment's layout.
     */
    private TextView titleView;
    private ImageView titleBarImage;
    /**
     * Most recently parsed XML response, overwritten by each fetch in onCreateView.
     */
    private Document xmlDocument;
    /**
     * Content of the cms:wpe node, filled only in the partner branch.
     */
    private com.nortetra.app.android.GIPS.model.Section wpeData;


    /**
     * url comes from the "url" argument and selects the plain-URL branch. indexId comes from
     * "index" and is sent as the detail record index in the partner POST.
     */
    protected String url, indexId;
    protected WebView webView;

    /**
     * Despite their names, detailUrl and infoboxUrl hold HTML markup that is appended directly to
     * the page. itemUrl is the XML page address, and teaser is the text appended when the page is
     * shared.
     */
    protected String infoboxUrl;
    protected String detailUrl;
    protected String teaser;
    protected String itemUrl;
    /**
     * Compared with contains("true"), so any value containing that text selects the partner
     * branch.
     */
    protected String partner = "false";
    /**
     * Starts as a single space. It is replaced by the "title" argument and then by the parsed page
     * title, and it is used in the title bar, the h1, the calendar event and the share texts.
     */
    protected String title = " ";
    /**
     * Milliseconds of the last system_tickerheader field's dates. A value of 0 means the page has
     * no event, so the share button shares directly and does not offer a calendar entry.
     */
    protected long eventBeginMillis = 0;
    protected long eventEndMillis = 0;
    /**
     * Computed from the event end each time the calendar option is chosen. They are compared with
     * 0:00 to detect an all-day end.
     */
    protected int eventHour = -1;
    protected int eventMinute = -1;

    /**
     * Set on each pass of the tab-building loop, so it holds the last tab index when the loop
     * ends. Click handlers read it later, so every tab names its back-stack entry after the last
     * tab's text.
     */
    private int currentIndex = 0;

    // specifies an HTML Document created from the GIPS Page
    public String htmlContent = " <!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\" /><meta name=\"audience\" content=\"All\" /><meta name=\"Robots\" content=\"noindex,nofollow\" /><meta name=\"Language\" content=\"Deutsch\" />  <meta name=\"revisit-after\" content=\"1 Day\" /> <meta name=\"Content-Language\" content=\"de\" /> <title> </title><meta name=\"description\" content=\"\" /><meta name=\"keywords\" content=\"\" />";
    /**
     * Built from StartViewAdapter.startUrl in onCreateView by removing the GIPS_CMS_START text and
     * "&RessourceID=". Formular tabs then append "&RessourceID=" plus their tag to it.
     */
    private String baseUrl = "";
    /**
     * True when the page has frame fields. onPrepareOptionsMenu then shows the settings item,
     * which opens the frame content as a detail page.
     */
    public boolean hasDetails = false;
    public boolean reloadPending = false;
    /**
     * Concatenated text of all frame fields, rebuilt in onCreateView. openDetailFragment passes it
     * on as the "url2load" argument.
     */
    private String pendingUrl = "";

    /**
     * Read from the "isFrame" argument. It is true for fragments created by openDetailFragment,
     * which hide selected menu items and have no favorite toggle.
     */
    private boolean isFrame = false;

    /**
     * isFavorite mirrors the server's favorite flag and is flipped locally on each toggle.
     * isShareable decides whether the favorite menu item is shown.
     */
    protected boolean isFavorite = false;
    protected boolean isShareable = false;
    private static boolean wasFavorite;
    /**
     * Static page id used by addFavorite and removeFavorite. It is overwritten by the most
     * recently built favorable page of any instance.
     */
    private static int resourceId;


    /**
     * Set by a completed setScreenBrightness call and never reset. From then on, every onPause
     * restores brightness.
     */
    private boolean brightnessChanged = false;

    private final String logTag = "HRAPP WebviewFragment";


    /**
     * Map returned by PageLoader.loadPage during redemption. The keys "infotitle" and
     * "infomessage" are read from it.
     */
    Map<String, String> params;



    /**
     * Takes a 0..1 fraction and raises brightness only when it is above the current system level.
     * For example, a system value of 204 gives 0.8: a request of 0.9 raises brightness, and 0.5
     * changes nothing. From M on, only the window attribute is set. Below M, the system mode is
     * also switched to manual first.
     */
    public void setScreenBrightness(float screenBrightness) {

        try {

            //get the current system brightness
            currentBrightness = Settings.System.getFloat(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

            //calculate brightness percentage
            currentBrightness = currentBrightness / 255;

            // Stored even when no change is made, so that onPause below M can test it.
            targetBrightness = screenBrightness;


            // Only raises brightness, and never lowers it below what the user already has.
            if (screenBrightness > currentBrightness) {

                // From M on, only this window's brightness changes and system settings are not
                // written. Note that this branch reads through the contentResolver field while the
                // line above reads through getActivity().
                if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {

                    brightnessValue = Settings.System.getInt(contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS);

                    // Saves the pre-change level for onPause. For example, 128 becomes about
                    // 0.502.
                    originalBrightness = ((float)((float)brightnessValue/255));

                    WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
                    layout.screenBrightness = screenBrightness;
                    getActivity().getWindow().setAttributes(layout);


                } else {

                    // Turn the automatic changes to the brightness off
                    brightnessMode = Settings.System.getInt(contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
                    // Saves the current mode before writing 0, the manual mode, so onPause can
                    // restore automatic brightness if it was on.
                    Settings.System.putInt(contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, 0);


                    brightnessValue = Settings.System.getInt(contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS);


                    // Same saved fraction as in the M branch, so onPause restores the window in
                    // both cases.
                    originalBrightness = ((float)((float)brightnessValue/255));

                    // Set the system brightness using the brightness variable value
                    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightnessValue);

                    //Get the current window attributes
                    WindowManager.LayoutParams layoutpars = window.getAttributes();
                    //Set the brightness of this window  0 to 1, < 0=auto
                    layoutpars.screenBrightness = screenBrightness;
                    //Apply attribute changes to this window
                    window.setAttributes(layoutpars);
                }

            }

            // Reached whenever no exception occurs, including when nothing was raised. In that
            // case onPause writes back originalBrightness, which may still be -1 and so means the
            // default.
            brightnessChanged = true;
        }

        //catch exception
        catch (Settings.SettingNotFoundException ex) {
            // On a missing setting or a denied permission, brightnessChanged keeps its previous
            // value and the window is left as it is.
            Log.e("Error", "Cannot access system brightness");
            ex.printStackTrace();
        } catch (SecurityException ex) {
            Log.e("Error", "Cannot access system brightness");
            ex.printStackTrace();
        }
    }

  /**
   * Builds a servlet URL that carries the session id as a jsessionid path parameter and names the
   * resource through the static resourceId. It then sends an empty multipart POST. The calls must
   * run in order: openPost, then writeEnd to close the body, then readResponse. Any failure is
   * only printed, and the caller flips isFavorite anyway.
   */
  private void removeFavorite() {
      try {
          String domain = getString(R.string.GIPS_BASE_URL);
          String context = getResources().getString(R.string.GIPS_CONTEXT);
          String servlet = getResources().getString(R.string.GIPS_SERVLET);
          String Sessionvalue = webpage.getSession();
          String url = domain + "/" + context + "/" + servlet + ";jsessionid=" + Sessionvalue + "?SessionMandant=" + getResources().getString(R.string.GIPS_MANDANT) + "&Anwendung=CMSProduktEintrag&Methode=PraeferenzLoeschen&RessourceID=" + resourceId + StartViewAdapter.deviceQuery;

          // Runs synchronously on the calling thread, which is the menu click handler.
          MultipartUploader uploader = new MultipartUploader(url);
          uploader.openPost();
          uploader.writeEnd();
          uploader.readResponse();
      } catch (Exception e) {
          e.printStackTrace();
      }

  }

   /**
    * Same request shape as removeFavorite, but with Methode=Favorisieren. Failures are printed and
    * not reported to the caller.
    */
   private void addFavorite() {
      try {

          String domain = getString(R.string.GIPS_BASE_URL);
          String context = getResources().getString(R.string.GIPS_CONTEXT);
          String servlet = getResources().getString(R.string.GIPS_SERVLET);
          String mandant = getResources().getString(R.string.GIPS_MANDANT);
          String Sessionvalue = webpage.getSession();
          String url_preferences = domain + "/" + context + "/" + servlet + ";jsessionid=" + Sessionvalue + "?SessionMandant=" + mandant + "&Anwendung=CMSProduktEintrag&Methode=Favorisieren&RessourceID=" + resourceId + StartViewAdapter.deviceQuery;

          MultipartUploader uploader = new MultipartUploader(url_preferences);
          uploader.openPost();
          uploader.writeEnd();
          uploader.readResponse();
      } catch (Exception e) {
          e.printStackTrace();
      }
  }

   /**
    * Returns true only when an active network exists and reports itself connected. A
    * NullPointerException, for example from getActivity() when the fragment is detached, yields
    * false.
    */
   private boolean isNetworkAvailable() {
       boolean isAvailable = false;

       try {
           ConnectivityManager connectivityManager
                   = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
           NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
           if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
               isAvailable = true;
           }
       } catch (NullPointerException ne) {

       }
       // False means no network, or that the connectivity state could not be read.
       return isAvailable;
   }

   /**
    * Does nothing while pendingUrl is empty. Otherwise it replaces the content frame with a new
    * instance that receives pendingUrl as "url2load" and isFrame true. That instance has no
    * itemUrl or url, so it renders through the detailUrl branch. webpage must be non-null here
    * because its title tags the transaction.
    */
   private void openDetailFragment(String title) {
       if(pendingUrl.length() > 0) {
           Math.random();
           StartViewAdapter.navItems.size();

           FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
           FragmentTransaction fragmentTransaction = fragmentManager
                   .beginTransaction();

           // A new instance is used so that back navigation returns to this page.
           Fragment webViewFragment = new WebViewFragment2();

           Bundle args = new Bundle();

           args.putString("partner", "false");
           args.putString("title", title);
           // Marks the new instance as a frame, which changes its menu handling in
           // onPrepareOptionsMenu and onOptionsItemSelected.
           args.putBoolean("isFrame", true);
           args.putString("url2load", pendingUrl);

           webViewFragment.setArguments(args);

           // replace removes this fragment's view. The back-stack entry brings it back on Back.
           fragmentTransaction.replace(R.id.content_frame,
                   webViewFragment, webpage.getTitle())
                   .addToBackStack(null).commit();
        }
   }

    /**
     * Runs before each menu display and uses state set in onCreateView. The settings item is shown
     * only for non-frame pages with details. The favorite item or the empty placeholder is shown
     * depending on isShareable, and the favorite icon reflects isFavorite.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {

        	MenuItem menuItem = menu.findItem(R.id.action_settings);
        	MenuItem menuItemFavorite = menu.findItem(R.id.action_favorite);
        	MenuItem menuItemEmpty = menu.findItem(R.id.action_empty);

        	// The settings item is wired here each time, because its listener needs the current
        	// pendingUrl through openDetailFragment.
        	if(hasDetails && !isFrame) {

        		if(menuItem.isVisible() != true)
            		menuItem.setVisible(true);

            	menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                	@Override
                	public boolean onMenuItemClick(MenuItem item) {

                        openDetailFragment(item.getTitle().toString());


                    return false;
                	} });

            	menuItemEmpty.setVisible(false);

        	} else {
        		menuItem.setVisible(false);
        	}

        	// The empty item takes the favorite item's place when the page cannot be favored, and
        	// is hidden when the heart is shown.
        	if(isShareable) {

        		menuItemFavorite.setVisible(true);
        		menuItemEmpty.setVisible(false);

                Drawable unlikedIcon = getResources().getDrawable(R.mipmap.ic_favorite_border_white);
                Drawable likedIcon = getResources().getDrawable(R.mipmap.ic_favorite_white);

                if(isFavorite) {
                	menuItemFavorite.setIcon(likedIcon);
                } else {
                	menuItemFavorite.setIcon(unlikedIcon);

                }
        	} else {

        		menuItemFavorite.setVisible(false);
        		menuItemEmpty.setVisible(true);

        	}
        }
        catch(NullPointerException npe) {
        	// findItem returns null when the inflated menu lacks one of the ids. The fragment then
        	// stops contributing a menu entirely.
        	setHasOptionsMenu(false);

        }
   }

    /**
     * Clears the menu and inflates it again on every creation, so items from earlier fragments do
     * not pile up. Only favorable pages get a tinted heart icon: a border icon for non-favorites
     * and a filled one for favorites.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without the clear, inflating again would duplicate the items already added by the
        // activity or an earlier fragment.
        menu.clear();

        inflater.inflate(R.menu.main, menu);

    	try {
    		Drawable unlikedIcon = null;

    		// webpage may be null here when the page failed to load. The resulting
    		// NullPointerException is caught below and leaves the menu untinted.
    		if(webpage.getFavorable() && !webpage.getFavorite()) {
                // Set favoriteButton to Border,
                unlikedIcon = android.support.v4.graphics.drawable.DrawableCompat.wrap(getResources().getDrawable(R.mipmap.ic_favorite_border_white));
                android.support.v4.graphics.drawable.DrawableCompat.setTint(unlikedIcon, android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimary));
    		} else if (webpage.getFavorable() && webpage.getFavorite()) {
                // Set favoriteButton to filled
                unlikedIcon = android.support.v4.graphics.drawable.DrawableCompat.wrap(getResources().getDrawable(R.mipmap.ic_favorite_white));
                android.support.v4.graphics.drawable.DrawableCompat.setTint(unlikedIcon, android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimary));
    		} else {
    			// Pages that cannot be favored keep the inflated default icon.
    			return;
    		}


    		MenuItem favoriteButton = menu.findItem(R.id.action_favorite);


            favoriteButton.setIcon(unlikedIcon);
    	} catch (Exception e) {

    	}



    }

    /**
     * In frame mode, any selected item is hidden and handed to the default handling. Otherwise the
     * favorite item toggles the server-side favorite and the settings item opens the detail page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (isFrame) {

            // Frame fragments show no actions of their own, so the tapped item is simply removed
            // from view.
            item.setVisible(false);
            return super.onOptionsItemSelected(item);
        } else {

            switch (item.getItemId()) {

                case R.id.action_favorite:

                    Drawable icon = item.getIcon();

                    Drawable unlikedIcon = getResources().getDrawable(R.mipmap.ic_favorite_border_white);
                    Drawable likedIcon = getResources().getDrawable(R.mipmap.ic_favorite_white);

                    Log.i(logTag, "onOptionsItemSelected webpage.getIsFavorite(): " + webpage.getFavorite());

                    // Compares drawable constant states to tell which icon is currently shown. The
                    // favorite is removed only when isFavorite is true and the icon is not the
                    // border one. For example, a filled heart with isFavorite true becomes a
                    // border heart and isFavorite false, and the next tap adds the favorite again.
                    if (isFavorite && !icon.getConstantState().equals(unlikedIcon.getConstantState())) {
                        // it will be turned into a non-favorite page!
                        item.setIcon(unlikedIcon);
                        removeFavorite();
                        isFavorite = false;
                    } else {
                        // it will become a favorite page!
                        item.setIcon(likedIcon);
                        addFavorite();
                        isFavorite = true;
                    }

                    // setIcon above replaced the tinted icon from onCreateOptionsMenu with an
                    // untinted resource, so the tint is applied again here.
                    Drawable wrappedDrawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(item.getIcon());

                    // This line changes the color of the Icon
                    android.support.v4.graphics.drawable.DrawableCompat.setTint(wrappedDrawable, android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimary));

                    item.setIcon(wrappedDrawable);

                    return true;

                case R.id.action_settings:

                    // Opens the frame content as a separate detail page.
                    openDetailFragment(item.getTitle().toString());

                    // Hidden afterwards so the same detail cannot be opened again from this page's
                    // menu.
                    item.setVisible(false);

                    return true; // Always return true, when it's handled from fragment

                default:
                    return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * @param s String to hash
     * @return md5 hashed String
     */
    public String md5Hex (String s) {
        // Hashes the string's bytes in the platform default charset with MD5. Each byte is written
        // through Integer.toHexString with no zero padding, so a byte 0x0A yields "a" rather than
        // "0a". The result is therefore between 16 and 32 characters long. The partner branch uses
        // it for the device id.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());

            byte[] sha1hash = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<sha1hash.length; i++) {
                // The mask keeps negative bytes positive. For example, -1 becomes 255 and is
                // written as "ff".
                hexString.append(Integer.toHexString(0xFF & sha1hash[i]));
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only when MD5 is unavailable. The caller then sends an empty device id.
        return "";
    }


    /**
     * Opens a chooser for an email with one recipient and a fixed subject. The caller passes the
     * application context, and starting an activity from a context that is not an activity
     * requires FLAG_ACTIVITY_NEW_TASK.
     */
    public void sendEmail(Context context, String to) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] {to});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Anfrage");
        // The type "plain/text" set above determines which apps the chooser offers.
        context.startActivity(Intent.createChooser(intent, "Send E-Mail using...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Adds the WebView's history to the saved state. webView exists only after onCreateView, so
     * this relies on the view having been created.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }


    /**
     * Builds the fragment's view and chooses the content from the arguments. It also sets up
     * navigation tabs, handoffs to other fragments, the share button, the options menu and link
     * handling. Network and XML work runs synchronously inside this method.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

       // finish() does not stop this method, so the view is still built after the no-network
       // message.
       if(!isNetworkAvailable()) {
           Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                   "   Keine Netzverbindung.", Toast.LENGTH_LONG);

           toast.setGravity(Gravity.CENTER, 0, 0);
           toast.show();

           // Closes the hosting activity when there is no network.
           getActivity().finish();
       }

        MainActivity.selectedPosition = 0;


        // Must be set before setScreenBrightness runs further down in this method.
        contentResolver = getActivity().getContentResolver();

        // Setting Default CookieManager to get access to the GIPS
        CookieHandler.setDefault(AppMain.cookieManager);

        // Window used for the brightness adjustment
        window = getActivity().getWindow();





          // Looked up in the activity layout. The RefreshXMLAusgabe case below swaps their
          // visibility.
          titleView  = (TextView)getActivity().findViewById(R.id.title_bar_text);
          titleBarImage  = (ImageView)getActivity().findViewById(R.id.title_bar_bild);


      // Removes the configured start text and the "&RessourceID=" suffix, so that formular tabs
      // can append their own "&RessourceID=" plus the tab tag.
      baseUrl = StartViewAdapter.startUrl.replace(getResources().getString(R.string.GIPS_CMS_START), "");
      baseUrl = baseUrl.replace("&RessourceID=","");

        // Missing arguments leave the field defaults in place, and any exception, including a null
        // Bundle, is silently ignored. Several argument keys may be present at once, but the
        // branch order below decides which one renders.
        try {
           if (getArguments().getString("url") != null && getArguments().getString("url").length() > 0)
                url = getArguments().getString("url");

            if (getArguments().getString("m_listeItemURL") != null && getArguments().getString("m_listeItemURL").length() > 0) {
                itemUrl = getArguments().getString("m_listeItemURL");
                title = getArguments().getString("title");

                if(getArguments().getString("teaser") != null)
                    teaser = getArguments().getString("teaser");

                if(getArguments().getString("partner") != null)
                    partner = getArguments().getString("partner");

                if(getArguments().getLong("date") > 0)
                    getArguments().getLong("date");

                if(getArguments().getLong("enddate") > 0)
                    getArguments().getLong("enddate");
            }

            // The "url2load" argument carries HTML markup, usually pendingUrl from
            // openDetailFragment, and not an address.
            if (getArguments().getString("url2load") != null && getArguments().getString("url2load").length() > 0) {

                detailUrl = getArguments().getString("url2load");
                 title = getArguments().getString("title");
                 teaser = getArguments().getString("teaser");

                 // Keeps the current partner value when the argument is absent, unlike the infobox
                 // block below, which may set it to null.
                 partner = getArguments().getString("partner", partner);


                if(getArguments().getString("index") != null && getArguments().getString("url2load").length() > 0)
                   indexId = getArguments().getString("index");

                // A missing "isFrame" argument reads as false.
                isFrame = getArguments().getBoolean("isFrame");
            }



            // Same pattern as url2load, but the value goes to infoboxUrl and is rendered by the
            // last branch.
            if (getArguments().getString("infobox") != null && getArguments().getString("infobox").length() > 0) {

                infoboxUrl = getArguments().getString("infobox");
                 title = getArguments().getString("title");
                 teaser = getArguments().getString("teaser");

                 partner = getArguments().getString("partner");



                if(getArguments().getString("index") != null && getArguments().getString("infobox").length() > 0)
                   indexId = getArguments().getString("index");
            }


        } catch (Exception e) {
            //Bundle error
        }

        // Exactly one content branch runs below, tested in this order: an itemUrl XML page, then
        // partner, then url, then detailUrl, then infoboxUrl. The WebViewClient and key listener
        // set at the end apply to all of them.
        View inflatedView = inflater.inflate(R.layout.web_view, container,
                false);

        webView = (WebView) inflatedView
                .findViewById(R.id.webViewFragment);

        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setGeolocationEnabled(false);

        // Single-column layout reflows wide content to the screen width. The detail and infobox
        // branches switch it to narrow columns.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // Applies only from API 22 up. Compatibility mode lets a secure page load some insecure
        // subresources.
        if (Build.VERSION.SDK_INT > 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Load the GIPS page from its XML description
        if(itemUrl != null && !itemUrl.contains("m_listeItemURL") && itemUrl.length() > 0) {

            // For this kind of page the title text is hidden and the title bar image is shown. The
            // hidden title is then rendered as an h1 inside the HTML instead.
            if(itemUrl.contains("RefreshXMLAusgabe")) {
                titleView.setVisibility(View.GONE);
                titleBarImage.setVisibility(View.VISIBLE);
            }


            // Fetches and parses the page XML synchronously, then builds the model from the first
            // cms:webpage node. Any failure in this block lands in the catch below.
            try {
                URL url = new URL(itemUrl);

                DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                xmlDocument = builder.parse(new InputSource(url.openStream()));
                // normalize merges adjacent text nodes, so the model sees each text value as a
                // single node.
                xmlDocument.getDocumentElement().normalize();
                Node node = XmlNodes.findNode("cms:webpage",
                        xmlDocument.getElementsByTagName("cms:webpage"));


                // Replaced later in this block when the page type requires a second request.
                webpage = new com.nortetra.app.android.GIPS.model.Screen(node);


                // this checks whether redirect to (external)browser is set by gips or not
             if(itemUrl.contains("ViewTarget=BrowserExtern")) {

                    // if ShowHTMLAusgabe required, then replace
                    if(itemUrl.contains("ShowXMLAusgabe"))
                        itemUrl = itemUrl.replace("ShowXMLAusgabe", "ShowHTMLAusgabe");

                    // Opens the HTML form of the page in an external app. This fragment still
                    // renders the page afterwards.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(itemUrl));
                    startActivity(intent);
                }

                // The server reported a type other than webpage for a CMSWebpage request. A
                // formularpage is handed to FormularFragment. Any other type is fetched again with
                // that type in the Anwendung parameter, so type "liste" gives
                // "Anwendung=CMSliste".
                if(!webpage.getType().contains("webpage") && itemUrl.contains("Anwendung=CMSWebpage")) {

                    if (webpage.getType().equalsIgnoreCase("formularpage")) {

                        Log.i(logTag,"onCreateView: Formularpage");

                        // Only the application name changes. The method and resource id in the URL
                        // stay the same.
                        String formURL = itemUrl.replace("CMSWebpage", "CMSFormularpage");

                        FragmentManager fragmentManager = getActivity()
                                .getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        Fragment formularFragment = new FormularFragment();

                        Bundle args = new Bundle();
                        args.putString("url", formURL);
                        args.putString("id", String.valueOf(webpage.getId()));

                        formularFragment.setArguments(args);

                        // add, not replace, so the form lies over this fragment and Back returns
                        // to it.
                        fragmentTransaction.addToBackStack(webpage.getTitle() + "-formular");
                        fragmentTransaction.add(R.id.content_frame, formularFragment, webpage.getTitle() + "-formular").commit();

                    } else {
                        Log.i(logTag,"onCreateView: CMS");

                        // Rewrites itemUrl itself, so later handoffs and sharing use the
                        // type-specific URL.
                        itemUrl = itemUrl.replace("Anwendung=CMSWebpage", "Anwendung=CMS" + webpage.getType());
                        url = new URL(itemUrl);

                        factory = DocumentBuilderFactory
                                .newInstance();
                        builder = factory.newDocumentBuilder();
                        xmlDocument = builder.parse(new InputSource(url.openStream()));
                        xmlDocument.getDocumentElement().normalize();
                        node = XmlNodes.findNode("cms:webpage",
                                xmlDocument.getElementsByTagName("cms:webpage"));

                        webpage = new com.nortetra.app.android.GIPS.model.Screen(node);

                        Log.i("webpagetype", webpage.getType());
                    }

                }

                // Taken from the parsed page. The favorite toggle then flips isFavorite locally.
                isFavorite = webpage.getFavorite();
                isShareable = webpage.getFavorable();

            } catch (Exception e) {
                // Any failure, such as network, parsing or a missing node, starts
                // StartViewAdapter. webpage may then be null, or may still hold the first parse
                // when only the second request failed.
                Intent intent =
                        new Intent(getContext(), StartViewAdapter.class);
                startActivity(intent);
            }


            // Fallback for a page that could not be loaded: the same resource is requested again
            // as a CMSTickerEintrag.
            if(webpage == null) {

                Log.i(logTag,"onCreateView: webpage == null");

                if (android.os.Build.VERSION.SDK_INT > 9) {
                    // Relaxes this thread's StrictMode policy so the synchronous fetch below is
                    // not rejected for running on the main thread. The policy stays relaxed for
                    // this thread afterwards.
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);

                }

                // Has no effect when itemUrl does not contain "Anwendung=CMSWebpage", so the same
                // URL is fetched again.
                itemUrl = itemUrl.replace("Anwendung=CMSWebpage", "Anwendung=CMSTickerEintrag");

                try {
                    URL url = new URL(itemUrl);

                    Log.i("webpage url", itemUrl);

                    DocumentBuilderFactory factory = DocumentBuilderFactory
                            .newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    xmlDocument = builder.parse(new InputSource(url.openStream()));


                    xmlDocument.getDocumentElement().normalize();
                    Node node = XmlNodes.findNode("cms:webpage",
                            xmlDocument.getElementsByTagName("cms:webpage"));

                    webpage = new com.nortetra.app.android.GIPS.model.Screen(node);

                    if(webpage.getType() != null) {
                        if (webpage.getType().equalsIgnoreCase("formularpage")) {

                            String formURL = itemUrl.replace("CMSWebpage", "CMSFormularpage");

                            FragmentManager fragmentManager = getActivity()
                                    .getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            Fragment formularFragment = new FormularFragment();

                            Bundle args = new Bundle();
                            args.putString("url", formURL);
                            args.putString("id", String.valueOf(webpage.getId()));

                            formularFragment.setArguments(args);

                            fragmentTransaction.addToBackStack(webpage.getTitle() + "-formular");
                            fragmentTransaction.add(R.id.content_frame, formularFragment, webpage.getTitle() + "-formular").commit();
                        }
                    }

                } catch (MalformedURLException m) {
                    // Each failure is only printed. webpage stays null, and every later use checks
                    // for that.
                    m.printStackTrace();
                } catch (SAXException s) {
                    s.printStackTrace();
                } catch (ParserConfigurationException p) {
                    p.printStackTrace();
                } catch (IOException i) {
                    i.printStackTrace();
                }

            }
            try {
                // With webpage null the NullPointerException is caught, and the title from the
                // arguments is kept.
                title = webpage.getTitle();

            } catch (NullPointerException npe) {
                Log.i("Webview", "No title");
            }


            // Makes the heart visible and sets the static id that addFavorite and removeFavorite
            // send.
            if(webpage != null && webpage.getFavorable()) {
                isShareable = true;
                resourceId = webpage.getId();
            }

            // The shareable flag is acted on further down, where the floating share button is set
            // up.
            if(webpage != null && webpage.getShareable()) {


                Log.i(logTag, "onCreateView: SHAREABLE! INIT");


            }

            // set up navigation tab if there is a nav attribute within the user ressource
            if (webpage != null) {

                // One transparent button is added per navigation item inside the scroll view,
                // which is normally hidden. Only items of type webpage or formularpage get a click
                // handler. Other types are shown but do nothing.
                if (webpage.getNavigation() != null)
                    if (webpage.getNavigation().getItems().size() > 0) {

                        inflatedView.findViewById(R.id.scrollview).setVisibility(View.VISIBLE);

                        // Replaces the static array, so tabs from a previously built page are no
                        // longer reachable through it.
                        navTabs = new android.support.v7.widget.AppCompatButton[webpage.getNavigation().getItems()
                                .size()];

                        LinearLayout layout = ((LinearLayout) inflatedView
                                .findViewById(R.id.navilayout));

                        for (int i = 0; i < webpage.getNavigation().getItems().size(); i++) {

                            // Assigned on each pass. Because the handlers read it only when
                            // clicked, they see the final value, which is the last index.
                            currentIndex = i;
                            navTabs[i] = new android.support.v7.widget.AppCompatButton( getActivity() );
                            // The tag is the resource id followed by "&Mandant=" and the item's
                            // mandant, for example "42&Mandant=X". Handlers append it after
                            // "RessourceID=".
                            navTabs[i].setTag(webpage.getNavigation().getItems().get(i)
                                    .getId()
                                    + "&Mandant="
                                    + webpage.getNavigation().getItems().get(i)
                                    .getMandant());

                            navTabs[i].setBackgroundColor(0x00000000);
                            navTabs[i].setTextColor(Color.WHITE);
                            // Padded with one space on each side.
                            navTabs[i].setText(" "
                                    + webpage.getNavigation().getItems().get(i)
                                    .getTitle() + " ");

                            // A webpage tab opens a new instance of this fragment on top, with the
                            // ShowXMLAusgabe URL as "m_listeItemURL", so it renders through the
                            // XML branch.
                            if (webpage.getNavigation().getItems().get(i).getType().equalsIgnoreCase("webpage")) {

                                navTabs[i].setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // get the GIPS base URL
                                        String domain = getString(R.string.GIPS_BASE_URL);
                                        String context = getResources().getString(R.string.GIPS_CONTEXT);
                                        String servlet = getResources().getString(R.string.GIPS_SERVLET);
                                        String url = domain + "/" + context + "/" + servlet;

                                        // Shape: base + "/" + context + "/" + servlet +
                                        // "?Anwendung=CMSWebpage&Methode=ShowXMLAusgabe&RessourceID="
                                        // + tag + deviceQuery.
                                        String webpageURL = url + "?Anwendung=CMSWebpage&Methode=ShowXMLAusgabe&RessourceID=" + v.getTag()
                                                .toString() + StartViewAdapter.deviceQuery;


                                        FragmentManager fragmentManager = getActivity()
                                                .getSupportFragmentManager();
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        Fragment webViewFragment = new WebViewFragment2();

                                        Bundle args = new Bundle();
                                        args.putString("m_listeItemURL", webpageURL);

                                        webViewFragment.setArguments(args);

                                        // The tag comes from navTabs[currentIndex] and not from
                                        // the clicked button, so it is the last tab's text.
                                        fragmentTransaction.addToBackStack(navTabs[currentIndex].getText().toString());
                                        fragmentTransaction.add(R.id.content_frame, webViewFragment, navTabs[currentIndex].getText().toString()).commit();
                                    }
                                });
                            }

                            else if (webpage.getNavigation().getItems().get(i).getType().equalsIgnoreCase("formularpage")) {

                                navTabs[i].setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // Appends the tag to baseUrl, then swaps CMSWebpage for
                                        // CMSFormularpage anywhere in the string.
                                        String formularUrl = (baseUrl + "&RessourceID=" + v.getTag().toString()).replace("CMSWebpage", "CMSFormularpage");

                                        FragmentManager fragmentManager = getActivity()
                                                .getSupportFragmentManager();
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        Fragment formularFragment = new FormularFragment();

                                        Bundle args = new Bundle();
                                        args.putString("url", formularUrl);
                                        // The id passed is the current page's id, not the clicked
                                        // tab's resource id.
                                        args.putString("id", String.valueOf(webpage.getId()));

                                        formularFragment.setArguments(args);

                                        fragmentTransaction.addToBackStack(navTabs[currentIndex].getText() + "-formular");
                                        fragmentTransaction.add(R.id.content_frame, formularFragment, navTabs[currentIndex].getText().toString()).commit();
                                    }
                                });
                            }

                            // Buttons without a matching type are still added, with no listener.
                            layout.addView(navTabs[i]);

                        }

                    }
            }

            // Reset so that frame text from an earlier build of this instance does not carry over.
            pendingUrl = "";

            // Enables the menu callbacks, which read hasDetails, isFrame and the favorite state
            // set in this method.
            setHasOptionsMenu(true);

            // if the page has a frame element
            if(webpage != null && webpage.getFrame() != null && webpage.getFrame().getFields().size() > 0) {

                    // For example, frame field texts "<p>a</p>" and "<p>b</p>" give the pendingUrl
                    // "<p>a</p><p>b</p>".
                    for (int i = 0; i < webpage.getFrame().getFields().size(); i++) {
                        pendingUrl += webpage.getFrame().getFields().get(i).getText();
                    }
                    // Makes onPrepareOptionsMenu show the settings item for non-frame pages.
                    hasDetails = true;

                } else {
                    hasDetails = false;
                }

            // apply the brightness requested by the first content element
                if(webpage != null && webpage.getContent().getFields().get(0) != null)
                    if(webpage.getContent().getFields().get(0).getBrightness() > 0) {

                        // Only the first content field's brightness counts, and only values above
                        // 0 call setScreenBrightness.
                        setScreenBrightness(webpage.getContent().getFields().get(0).getBrightness());
                    }


            // Handoff by type: tickerkalender, map, mapsmarkerliste, barcodescanner,
            // listepublisher or produktliste, or an error field. The page type is tested inside
            // the loop, so a matching page type runs its branch once per field. Each handoff pops
            // the top back-stack entry before adding the new fragment.
            if (webpage != null)
                for (int i = 0; i < webpage.getContent().getFields().size(); i++) {

                    if(webpage.getType().equalsIgnoreCase("tickerkalender") || webpage.getContent().getFields().get(i).getType().equalsIgnoreCase("tickerkalender")) {

                        webView.stopLoading();

                        // A ticker calendar is handed off only in list mode, either by page type
                        // or by the field's mode. Otherwise the page is rendered here.
                        if (webpage.getType().equalsIgnoreCase("liste") || webpage.getContent().getFields().get(i).getMode().equalsIgnoreCase("liste")) {

                            FragmentManager fragmentManager = getActivity()
                                    .getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            Fragment listFragment = new LiveSearchFragment();

                            Log.i(logTag, "onCreateView: SearchListFragment. URL: " + itemUrl);


                            Bundle args = new Bundle();
                            args.putString("m_url2", itemUrl);

                            listFragment.setArguments(args);


                            getActivity().getSupportFragmentManager().popBackStack(); // Fragment, das auf der Kalender-UI landet, wird gestrichen.

                            fragmentTransaction.addToBackStack(webpage.getTitle());

                            fragmentTransaction.add(R.id.content_frame, listFragment, webpage.getTitle()).commit();
                        }

                    }

                    else if (webpage.getType().equalsIgnoreCase("map") || webpage.getContent().getFields().get(i).getType().equalsIgnoreCase("map")) {

                        // clean up the webview
                        webView.stopLoading();


                        // Uses the first field's location, title, colour and route flag whatever i
                        // is. A map opens only when the location is not empty.
                        if (webpage.getContent().getFields().get(0).getLocation().length() > 0) {
                            String title = webpage.getContent().getFields().get(0).getTitle();
                            String address = webpage.getContent().getFields().get(0).getLocation();
                            String color = webpage.getContent().getFields().get(0).getColor();
                            Boolean route = webpage.getContent().getFields().get(0).getRoute();


                            FragmentTransaction fragmentTransaction = getActivity()
                                    .getSupportFragmentManager().beginTransaction();

                            Fragment mapFragment = new LocationMapFragment();

                            Bundle args = new Bundle();

                            // Pops the entry that led here, so Back from the map skips this page.
                            getActivity().getSupportFragmentManager().popBackStack();


                            args.putString("locationTitle", title);
                            args.putString("locationAddress", address);
                            args.putString("markerColor", color);
                            args.putBoolean("route", route);

                            mapFragment.setArguments(args);

                            fragmentTransaction.add(R.id.content_frame, mapFragment, webpage.getTitle()).addToBackStack(webpage.getTitle() + "-mapfragment").commit();

                        }
                    }

                    else if (webpage.getType().equalsIgnoreCase("mapsmarkerliste") || webpage.getContent().getFields().get(i).getType().equalsIgnoreCase("mapsmarkerliste")) {



                        // clean up the webview
                        webView.stopLoading();

                        webView.goBack();

                        if (webpage.getContent().getFields().size() > 0) {

                            FragmentTransaction fragmentTransaction = getActivity()
                                    .getSupportFragmentManager().beginTransaction();

                            // The list fragment receives the page title and the current itemUrl
                            // and loads the markers itself.
                            Fragment mapListFragment = new MapListFragment();

                            Bundle args = new Bundle();

                            getActivity().getSupportFragmentManager().popBackStack();

                            args.putString("title", webpage.getTitle());
                            args.putString("url", itemUrl);

                            mapListFragment.setArguments(args);

                            fragmentTransaction.add(R.id.content_frame, mapListFragment, webpage.getTitle()).addToBackStack(webpage.getTitle() + "-mapfragment").commit();
                        }



                    }



                    // This element opens the barcode-scanner on some pages
                    else if (webpage.getType().equalsIgnoreCase("barcodescanner") || webpage.getContent().getFields().get(i).getType().equalsIgnoreCase("barcodescanner")) {



                       // The scanner's arguments are also kept in the static
                       // MainActivity.fragmentArgs, so they stay reachable outside the fragment.
                       // This branch uses replace with an unnamed back-stack entry, unlike the add
                       // calls in the other handoffs.
                       FragmentManager fragmentManager = getActivity()
                                .getSupportFragmentManager();

                        // stop loading the webview
                        webView.stopLoading();

                        // get back to page before
                        webView.goBack();

                        FragmentTransaction fragmentTransaction = fragmentManager
                                .beginTransaction();


                        fragmentManager.popBackStack(); // remove the current fragment from the back stack


                        QrScannerFragment scannerFragment = new QrScannerFragment();

                        // The scan format flags, the target URL and the replacement value come
                        // from the current field i, not from field 0.
                        MainActivity.fragmentArgs = new Bundle();
                        MainActivity.fragmentArgs.putString("title", webpage.getTitle());
                        MainActivity.fragmentArgs.putString("url", webpage.getContent().getFields().get(i).getUrl());
                        MainActivity.fragmentArgs.putBoolean("formatqr", webpage.getContent().getFields().get(i).getFormatQr());
                        MainActivity.fragmentArgs.putBoolean("formatpdf417",webpage.getContent().getFields().get(i).getFormatPdf417());
                        MainActivity.fragmentArgs.putBoolean("formataztec",webpage.getContent().getFields().get(i).getFormatAztec());
                        MainActivity.fragmentArgs.putBoolean("formatcode128",webpage.getContent().getFields().get(i).getFormatCode128());
                        MainActivity.fragmentArgs.putString("replacement", webpage.getContent().getFields().get(i).getReplacement());


                        scannerFragment.setArguments(MainActivity.fragmentArgs);

                        // replace removes this fragment's view from the container while the
                        // scanner is shown.
                        fragmentTransaction.replace(R.id.content_frame,scannerFragment, webpage.getTitle()).addToBackStack(null).commit();

                    }


                    else if (webpage.getType().equalsIgnoreCase("listepublisher") || webpage.getType().equalsIgnoreCase("produktliste")
                            || webpage.getContent().getFields().get(i).getType().contains("listepublisher") || webpage.getContent().getFields().get(i).getType().contains("produktliste")) {


                        // get back to page before
                        webView.goBack();

                        // open product list manually
                            FragmentManager fragmentManager = getActivity()
                                    .getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            // The page type must equal one of the two names, but a field type only
                            // needs to contain one of them.
                            Fragment searchListFragment = new LiveSearchFragment();

                            fragmentManager.popBackStack(); // remove fragment on backstack, so that new one can be opened

                            Bundle args = new Bundle();
                            Log.i(logTag, "onCreateView: SearchListFragment. URL: " + "m_listeItemURL");

                            args.putString("m_url2", itemUrl);

                            searchListFragment.setArguments(args);

                            fragmentTransaction.add(R.id.content_frame, searchListFragment, webpage.getTitle()).addToBackStack(webpage.getTitle()).commit();


                    } else if (webpage.getContent().getFields().get(i).getError()
                            .equals("true")) {

                        // stop loading of the webview
                        webView.stopLoading();

                        // An error field has getError() equal to the string "true". It shows a
                        // dialog that cannot be dismissed by Back, and whose only button leaves
                        // the page.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle(webpage.getContent().getFields().get(i).getErrorTitle());

                        builder.setMessage(webpage.getContent().getFields().get(i).getErrorMessage())
                                .setCancelable(false)
                                .setNegativeButton("Abbrechen",
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(
                                                    DialogInterface dialog, int id) {

                                               dialog.cancel();

                                                // Skip the last fragment, so that you go one a page backwards

                                                FragmentManager fragMgr = getFragmentManager();
                                                fragMgr.beginTransaction();

                                                // Pops only when more than one entry exists, so the
                                                // first page stays on the stack.
                                                if (fragMgr
                                                        .getBackStackEntryCount() > 1) {
                                                    try {
                                                        fragMgr
                                                                .popBackStack();
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }

            // The page's CSS class goes on the body tag, with " legacy" added below KitKat. For
            // example, "news" on API 18 gives "news legacy", and an empty class gives " legacy".
            String bodyClass = "";
            if(webpage != null && webpage.getCssClass() != null) {
                if (webpage.getCssClass().length() > 0)
                    bodyClass = webpage.getCssClass();
            }

            String deviceSpecification = "";

           // Lets the server stylesheet target older WebView engines.
           if( Build.VERSION.SDK_INT <  Build.VERSION_CODES.KITKAT ) {
               deviceSpecification = " legacy";
           }

            bodyClass += deviceSpecification;

            // True exactly when the code below adds the stylesheet link and the opening body and
            // column divs. The closing tags are added further down only when it stays false.
            Boolean headerFound = false;

            // If the GIPS Page has no Header in the Body..
            if(!htmlContent.contains("<div id=\"col3\"><div id=\"col3_content\">")) {
                // A new instance starts with htmlContent ending after the meta tags, so this block
                // always runs on first build.
                headerFound = true;
                htmlContent += "<link rel=\"STYLESHEET\" type=\"text/css\" href=\""
                        + getString(R.string.GIPS_BASE_URL) + "/"
                        + getResources().getString(R.string.GIPS_CONTEXT) + getResources().getString(R.string.GIPS_CSS_PATH) + "\"/> </head><body class=\""+bodyClass+"\"><div id=\"col3\"><div id=\"col3_content\">";
            }


            String finalContent = "";
            // htmlContent stays as the shared header, and the page body is built in finalContent.
            finalContent = htmlContent;

            // title holds the parsed page title when one exists, otherwise the argument title.
            titleView.setText(title);

            // If not hiden in the config.xml, display the title in the App.
            if(titleView.getVisibility() == View.GONE)
                if(webpage != null)
                if(webpage.getContent().getFields().get(0).getTitle() != null)
                    if (!getResources().getBoolean(R.bool.STYLE_HIDE_TITLE))
                        finalContent += "<h1>" + title + "</h1>";


            // A teaser passed in the arguments takes priority over the first field's teaser.
            if(webpage != null && webpage.getContent() != null && webpage.getContent().getFields() != null && webpage.getContent().getFields().size() > 0)
                if (teaser == null)
                    if (webpage.getContent().getFields().get(0).getTeaser() != null)
                       teaser = webpage.getContent().getFields().get(0).getTeaser();


            // Field texts are concatenated in model order. Fields without text add nothing.
            if (webpage != null)
                for (int i = 0; i < webpage.getContent().getFields().size(); i++) {
                    if (webpage.getContent().getFields().get(i).getText() != null)
                        finalContent += webpage.getContent().getFields().get(i).getText();
                }

            if(webpage!=null) {

                Calendar eventCalendarBegin = Calendar.getInstance();
                Calendar eventCalendarEnd = Calendar.getInstance();
                // If several fields have type system_tickerheader, the last one sets the event
                // times. A missing date leaves the earlier millis, which start at 0.
                for (int i = 0; i < webpage.getContent().getFields().size(); i++) {
                    if (webpage.getContent().getFields().get(i).getType().equals("system_tickerheader")) {
                        try {
                            eventCalendarBegin = webpage.getContent().getFields().get(i).getFromDate();
                            eventCalendarEnd = webpage.getContent().getFields().get(i).getToDate();

                            eventBeginMillis = eventCalendarBegin.getTimeInMillis();
                            eventEndMillis = eventCalendarEnd.getTimeInMillis();
                        } catch (NullPointerException npe) {
                            Log.i("NullPointerException", "Keinen Datum vorhandet");
                        }

                    }
                }

                // Close the body only if the header was already present
                if(!headerFound)
                    finalContent += "</div></div></body></html>";

                final String sharingTitle = title;
                // The floating button belongs to the activity layout, so the visibility set here
                // also applies to whatever fragment is shown next, until another page changes it.
                final FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);


            // Only shareable pages show the button. Its click either offers a calendar entry or
            // shares at once, depending on eventBeginMillis.
            if (webpage.getShareable()) {

                fab.setVisibility(View.VISIBLE);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // A page with an event date offers a choice between adding a calendar
                        // entry and sharing.
                        if (eventBeginMillis > 0) {


                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setTitle(getResources().getString(R.string.app_name));

                            builder.setMessage(getString(R.string.auswaehlen))
                                    .setCancelable(true)
                                    .setPositiveButton("Kalender", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {


                                            // Opens the calendar app's insert screen with begin,
                                            // end and title filled in.
                                            Intent addEventIntent = new Intent(Intent.ACTION_INSERT);
                                            addEventIntent.setType("vnd.android.cursor.item/event");

                                            Calendar eventCalendarBegin = Calendar.getInstance();
                                            Calendar eventCalendarEnd = Calendar.getInstance();

                                            eventCalendarBegin.setTimeInMillis(eventBeginMillis);
                                            eventCalendarEnd.setTimeInMillis(eventEndMillis);

                                            // Read from the end time in the device's default time
                                            // zone.
                                            eventHour = eventCalendarEnd.get(Calendar.HOUR_OF_DAY);
                                            eventMinute = eventCalendarEnd.get(Calendar.MINUTE);

                                            addEventIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventCalendarBegin.getTimeInMillis());


                                            // An end at exactly 0:00 is treated as an all-day
                                            // event, and one minute is added to the end. For
                                            // example, an end of 0:00 becomes 0:01.
                                            if (eventHour == 0 && eventMinute == 0) {
                                                eventCalendarEnd.add(Calendar.MINUTE, 1);
                                                addEventIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventCalendarEnd.getTimeInMillis());
                                                addEventIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
                                            }
                                            else {
                                                addEventIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventCalendarEnd.getTimeInMillis());
                                            }


                                            addEventIntent.putExtra(CalendarContract.Events.TITLE, title);


                                            startActivity(addEventIntent);

                                        }
                                    })
                                    .setNegativeButton("Teilen", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);

                                            shareIntent.setType("text/plain");

                                            // Name der App teilen

                                            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.SHARING_SUBJECT)
                                                    + " " + getResources().getString(R.string.app_name) + " App");

                                            // The text is the sharing prefix, the app name, "App:
                                            // " and the title, plus ", " and the teaser when one
                                            // exists.
                                            String shareText = getResources().getString(R.string.SHARING_CONTENT_TEXT)
                                                    + " " + getResources().getString(R.string.app_name) + " App: " + title;


                                            // If the detail page has a teaser
                                            if (teaser != null)
                                                if (teaser.length() > 0)
                                                    shareText += ", " + teaser;


                                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                                            startActivity(Intent
                                                    .createChooser(shareIntent, "Teilen"));

                                        }
                                    });

                            final AlertDialog alert = builder.create();

                            alert.show();


                        } else {

                            // For pages loaded through an output method, the shared link is the
                            // public website URL for the page id, not the app's internal URL. The
                            // chooser also offers opening that link, and a maps view when the
                            // first field has coordinates.
                            if (itemUrl.contains("ShowHTMLAusgabe") || itemUrl.contains("ShowXMLAusgabe")) {


                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW);

                                shareIntent.setType("text/plain");

                                // Name der App teilen
                                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.SHARING_SUBJECT)
                                        + " " + getResources().getString(R.string.app_name) + " App");

                                // Description Text
                                String domain = getResources().getString(R.string.CONTACT_WEBSITE);
                                String context = getResources().getString(R.string.GIPS_CONTEXT);
                                String servlet = getResources().getString(R.string.GIPS_SERVLET);
                                String mandant = getResources().getString(R.string.GIPS_MANDANT_ATTR_NAME);
                                // Uses CONTACT_WEBSITE as the host and the mandant attribute name
                                // as a query part, then adds the page id and the configured NavId.
                                String url = domain + "/" + context + "/" + servlet + "?" + mandant + "&Anwendung=CMSProduktEintrag&Methode=ShowHTMLAusgabe&RessourceID=" + String.valueOf(webpage.getId()) + "&WebPublisher.NavId=" + getResources().getString(R.string.SHARING_CONTENT_URL_NAVID);

                                String shareText = getResources().getString(R.string.SHARING_CONTENT_TEXT)
                                        + " " + getResources().getString(R.string.app_name) + " App: " + title + "\n" + url;

                                // If the detail page has a teaser
                                if (teaser != null && teaser.length() > 0)
                                    shareText += ", " + teaser;


                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                                viewIntent.setData(Uri.parse(url));

                                Intent share = Intent.createChooser(shareIntent, "Teilen");


                                // The maps intent names the maps app activity explicitly by
                                // package and class.
                                if (webpage.getContent().getFields().get(0).getCoordinates() != null) {
                                    String coordinates = "http://maps.google.com/maps?q=" + webpage.getContent().getFields().get(0).getCoordinates() + "(" + title + ")";
                                    Log.e("Coordinates", coordinates);

                                    Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(coordinates));
                                    mapsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mapsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    mapsIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

                                    // EXTRA_INITIAL_INTENTS places these view intents ahead of the
                                    // share targets in the chooser.
                                    share.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{viewIntent, mapsIntent});
                                } else share.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{viewIntent});

                                startActivity(share);
                            } else {


                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                // Implemented for the sharing of items from lists

                                // initialize share url empty, and then check whether one is set
                                String shareUrl = "";
                                // This branch only runs with a non-empty itemUrl, so shareUrl is
                                // always itemUrl here.
                                if (itemUrl.length() > 0)
                                    shareUrl = itemUrl;
                                else if (detailUrl.length() > 0)
                                    shareUrl = detailUrl;


                                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.SHARING_SUBJECT)
                                        + " " + getResources().getString(R.string.app_name) + " App");

                                // Default shareText
                                String shareText = getResources().getString(R.string.SHARING_CONTENT_TEXT)
                                        + " " + getResources().getString(R.string.app_name) + " App: (" + title + ")";

                                // If the detail page has a teaser
                                if (teaser != null && teaser.length() > 0)
                                    shareText += "\n" + shareUrl;


                                // The URL is added only when a teaser exists, on a new line. The
                                // teaser text itself is not included in this variant.
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);


                                startActivity(Intent
                                        .createChooser(shareIntent, "Teilen"));

                            }
                        }

                        // Calling onPause directly runs its brightness restore when sharing
                        // starts.
                        onPause();
                    }
                });
            } else {
                fab.setVisibility(View.GONE);
            }
            }


            // The base URL lets relative links, images and the stylesheet resolve against the GIPS
            // server.
            webView.loadDataWithBaseURL(getString(R.string.GIPS_BASE_URL),
                    finalContent, "text/html", "utf-8", null);

        }

        else if(partner.contains("true")) {

            // The partner detail is fetched by a synchronous form POST to detailUrl. The cms:wpe
            // text from the response is rendered inside htmlContent. Failures leave the WebView
            // empty.
            final HttpClient httpClient = new DefaultHttpClient();
            final HttpPost httpPost = new HttpPost(detailUrl);
            HttpResponse serverResponse = null;


            final String sharingTitle = title;

            try {

                // Sends the mandant, application, method, detail record index, call type, device
                // language and device id.
                List<NameValuePair> params = new ArrayList<NameValuePair>(7);
                params.add(new BasicNameValuePair("SessionMandant", getResources().getString(R.string.GIPS_MANDANT)));
                params.add(new BasicNameValuePair("Anwendung", "CMSWebpage"));
                params.add(new BasicNameValuePair("Methode", "Container.Children:0.ShowXMLAusgabe"));
                params.add(new BasicNameValuePair("Container.Children:0.DetailDatensatzIndex", indexId));
                params.add(new BasicNameValuePair("__AufrufArt__", "Android"));
                params.add(new BasicNameValuePair("__language__", Locale.getDefault().getLanguage()));

                // The device id is md5Hex of the ANDROID_ID, "_" and the package name, so it stays
                // stable per device and app.
                String deviceId = md5Hex(Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID) + "_" +
                        getActivity().getApplicationContext().getPackageName());
                params.add(new BasicNameValuePair("__deviceid__", deviceId));

                httpPost.setEntity(new UrlEncodedFormEntity(params));

                serverResponse = httpClient.execute(httpPost);

                // Only the first cms:wpe node is used.
                xmlDocument = new XmlParser().parse(new InputSource(serverResponse.getEntity().getContent()));

                Node node = XmlNodes.findNode("cms:wpe",
                        xmlDocument.getElementsByTagName("cms:wpe"));

                wpeData = new com.nortetra.app.android.GIPS.model.Section(node);

                // htmlContent holds no opening body at this point, but the closing tags are still
                // appended.
                String wpeContent = htmlContent + wpeData.getText();
                wpeContent = wpeContent + "</div></div></body></html>";

               webView.loadDataWithBaseURL(getString(R.string.GIPS_BASE_URL), wpeContent, "text/html", "utf-8", null);

            } catch (ClientProtocolException e) {

            } catch (IOException e) {
                e.printStackTrace();
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }

        else if (url != null && !url.contains("url")) {

            // A plain external URL is shown zoomable, with a wide viewport and the page fitted to
            // the screen.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setBuiltInZoomControls(true);

            String url2Data = url;

            webView.setBackgroundColor(Color.WHITE);

            // The WebViewClient set below still intercepts the links on this page.
            webView.loadUrl(url);
        }

        // Bindet eine Detailseite mit in die Inhaltsseite ein
        else if (detailUrl != null && !detailUrl.contains("url2load")) {

            // The menu is enabled only in frame mode, where onOptionsItemSelected just hides
            // selected items.
            if(isFrame)
                setHasOptionsMenu(true);
            else
                setHasOptionsMenu(false);

            htmlContent = htmlContent.replace("<div id=\"col3\">",
                    "<div id=\"col2\"><div id=\"col2_content\">");
            // The snippet is appended directly after the head section of htmlContent.
            htmlContent = htmlContent + detailUrl;

            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setBuiltInZoomControls(false);
            // Narrow columns rather than single column, with wide viewport and zoom turned off.
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);



            // Overwrites the title set earlier with a fixed label.
            titleView.setText("Details");

            detailUrl.replace("img src=\"",
                    "img src=\"" + getString(R.string.GIPS_BASE_URL));

            htmlContent = htmlContent + "<div></body></html>";

            webView.loadDataWithBaseURL(getString(R.string.GIPS_BASE_URL), htmlContent, "text/html", "utf-8", null);
        }

        // Bindet eine Detailseite als Liste mit in die InhaltensSeite ein
        else if (infoboxUrl != null && !infoboxUrl.contains("infobox")) {

            // Same rendering as the detail branch, using the infobox markup.
            if(isFrame)
                setHasOptionsMenu(true);
            else
                setHasOptionsMenu(false);

            htmlContent = htmlContent.replace("<div id=\"col3\">",
                    "<div id=\"col2\"><div id=\"col2_content\">");
            // The infobox snippet becomes the page body after the header.
            htmlContent = htmlContent + infoboxUrl;

            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

            infoboxUrl.replace("img src=\"",
                    "img src=\"" + getString(R.string.GIPS_BASE_URL));

            htmlContent = htmlContent + "<div></body></html>";

            webView.loadDataWithBaseURL(getString(R.string.GIPS_BASE_URL), htmlContent, "text/html", "utf-8", null);
        }

        // Every page this fragment loads passes through this client. Its shouldOverrideUrlLoading
        // routes each link.
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {

                // A page whose final URL contains "autoshare=true" opens a share chooser with that
                // URL as text once it has loaded.
                if(url != null)
                    if(url.contains("autoshare=true")) {


                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                Log.i(logTag, "onPageFinished: hier wird ShareIntent gesetzt.");
                 shareIntent.setType("text/plain");
                 shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, url);


                startActivity(Intent
                        .createChooser(shareIntent, "Teilen"));
                }


            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            // Handles every link the user follows. Most branches return true, so the WebView
            // itself does not navigate. The CONTACT_WEBSITE branch calls loadUrl and returns
            // false. Offline links are ignored.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                view.stopLoading();

                int max = 1000;
                int min = 1;
                // A number from 1 to 1000, used as a back-stack name when no page title exists.
                // For example, Math.random() of 0.25 gives 251.
                int random = (int)(Math.random() * max + min);

                // When offline, only the message appears and the link is ignored by the final
                // return true.
                if (!isNetworkAvailable()) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                            "   Keine Netzverbindung.", Toast.LENGTH_LONG);

                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                } else {

                    // Links into the GIPS servlet
                    if (url.contains(getString(R.string.GIPS_BASE_URL) + "/" + getResources().getString(R.string.GIPS_CONTEXT)
                            + "/" + getResources().getString(R.string.GIPS_SERVLET))) {

                        // Links into the servlet are checked here only for wallet pass links.
                        // Other servlet links fall through to the generic checks below.
                        webView.stopLoading();
                        view.stopLoading();

                        if (url.contains("Gips?SP=")) {

                            final Dialog walletDialog = new Dialog(getActivity());
                            // Stays empty if encoding fails, and the import URI then carries no
                            // link.
                            String encodedURL = "";
                            try {
                                encodedURL = URLEncoder.encode(url, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e("Wallet Passes Encoding", "Wallet Passes Encoding des Links zum Pkpass Fehlgeschlagen", e);
                            }

                            Intent walletPassesIntent = new Intent(Intent.ACTION_VIEW);
                            walletPassesIntent.setData(Uri.parse("walletpasses://import/"+encodedURL));

                            // A non-empty result means an installed activity can handle the import
                            // URI.
                            if(getContext().getPackageManager().queryIntentActivities(walletPassesIntent, 0).size() > 0) {

                                startActivity(walletPassesIntent);

                                // Notifies the server of redemption with EinloesenXML for the
                                // current page id. webpage must be non-null here.
                                TextDownloadTask textDownloadTask = new TextDownloadTask();

                                String finalPath = getString(R.string.GIPS_BASE_URL) + "/" + getResources().getString(R.string.GIPS_CONTEXT)
                                        + "/" + getResources().getString(R.string.GIPS_SERVLET) + "?" + getResources().getString(R.string.GIPS_MANDANT_ATTR_NAME)
                                        + "&Anwendung=CMSPRODUKTEINTRAG"
                                        + "&Methode=EinloesenXML"
                                        + "&RessourceID=" + String.valueOf(webpage.getId() + StartViewAdapter.deviceQuery);

                                Log.e("Einloesen Request", "URL: " + " " + finalPath);
                                textDownloadTask.execute(finalPath);

                            }
                        else {
                                // The layout is shared with the offer-deletion dialog. Its labels
                                // are replaced with the install prompt and a store button.
                                Log.e("Wallet Passes", "Activity not found");
                                webView.stopLoading();
                                walletDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                walletDialog.setContentView(R.layout.angebot_loeschen);

                                Button ok = (Button) walletDialog.findViewById(R.id.angebot_loeschen_ButtonClose);

                                ok.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        walletDialog.dismiss(); //Schließen des Alerts
                                    }
                                });

                                // Captured by the button listener below, which can only use
                                // effectively final locals.
                                String encodedURLFinal = encodedURL;

                                TextView dialog_text = (TextView) walletDialog.findViewById(R.id.angebot_loeschen__message);
                                dialog_text.setText(getResources().getString(R.string.walletpasses_installieren));


                                Button button = (Button) walletDialog.findViewById(R.id.angebot_loeschen_angebot_loeschen_button);
                                button.setText("Zum Play Store");

                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        walletDialog.dismiss();

                                        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                                        storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=io.walletpasses.android&referrer="+ encodedURLFinal));



                                        startActivity(storeIntent);
                                    }
                                });

                                walletDialog.show();
                            }

                            // Wallet links are fully handled here whichever path was taken.
                            return true;
                        }


                    }




                    // HTML output links get the device query appended when it is missing.
                    if(!url.contains(StartViewAdapter.deviceQuery))
                        if(url.contains("ShowHTMLAusgabe"))
                            url = url + StartViewAdapter.deviceQuery;

                    // The match is case-sensitive on "CMSFormularPage". Links already marked as
                    // AppWebView calls are left to the checks below.
                    if(url.contains("CMSFormularPage") && !url.contains("__AufrufArt__=AppWebView")) {

                        webView.stopLoading();

                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                        // The HTML output method is switched to XML because FormularFragment reads
                        // the XML form.
                        String somehtml = url.replace("ShowHTMLAusgabe", "ShowXMLAusgabe") + StartViewAdapter.deviceQuery;
                        Fragment webViewFragment = new FormularFragment();

                        Bundle args = new Bundle();
                        args.putString("url", somehtml);
                        if(webpage != null)
                            args.putString("id", String.valueOf(webpage.getId()));

                        webViewFragment.setArguments(args);

                        // Named after the WebView's page title plus "-formular", matching the
                        // other form handoffs.
                        fragmentTransaction.addToBackStack(webView.getTitle() + "-formular");
                        fragmentTransaction.add(R.id.content_frame, webViewFragment, webView.getTitle()).commit();

                        return true;
                    } else if(url.contains("EinloesenXML")) {
                        // Redemption links first ask for confirmation. Links with
                        // EinloesungEinfach ask a second time. Then PageLoader.loadPage runs the
                        // request synchronously: a returned info message is shown in a dialog, and
                        // otherwise EinlosenActivity opens with the URL.
                        webView.stopLoading();

                        final Dialog firstDialog = new Dialog(getActivity());
                        firstDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        firstDialog.setContentView(R.layout.abfrage_allgemein);

                        Button cancel = (Button) firstDialog.findViewById(R.id.abfrage_allgemein_abbrechen);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                firstDialog.dismiss(); //Schließen des Alerts
                            }
                        });

                        Button button2 = (Button) firstDialog.findViewById(R.id.abfrage_allgemein_bestaetigen);
                        button2.setText("Jetzt einlösen");

                        // Captured by the button listeners below. The device query is appended
                        // once more here.
                        String tempUrl = url + StartViewAdapter.deviceQuery;

                        button2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                webView.stopLoading();

                                    firstDialog.dismiss();


                                    // Simple redemption shows an extra warning dialog before the
                                    // request is sent.
                                    if(tempUrl.contains("EinloesungEinfach")) {



                                        final Dialog dialog = new Dialog(getActivity());
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setContentView(R.layout.angebot_loeschen);

                                        Button  ok = (Button) dialog.findViewById(R.id.angebot_loeschen_ButtonClose);

                                        ok.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss(); //Schließen des Alerts
                                            }
                                        });

                                        TextView title = (TextView) dialog.findViewById(R.id.angebot_loeschen_title);
                                        TextView dialog_text = (TextView) dialog.findViewById(R.id.angebot_loeschen__message);
                                        dialog_text.setText(getResources().getString(R.string.einmalige_angebot_loeschen));
                                        title.setText("Achtung");
                                        title.setVisibility(View.VISIBLE);

                                        Button button2 = (Button) dialog.findViewById(R.id.angebot_loeschen_angebot_loeschen_button);
                                        button2.setText("Jetzt einlösen");

                                        button2.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();

                                                // The result is stored in the params field and read
                                                // right away for the title and message.
                                                params = PageLoader.loadPage(tempUrl);

                                                // An info message is shown only when the map has
                                                // more than one entry and "infomessage" is not
                                                // empty. Any other result opens the redemption
                                                // activity.
                                                if(params.size() > 1 && params.get("infomessage").length() > 0) {

                                                    webView.stopLoading();


                                                    final Dialog dialog = new Dialog(getActivity());
                                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                    dialog.setContentView(R.layout.angebot_loeschen);

                                                    Button  ok = (Button) dialog.findViewById(R.id.angebot_loeschen_ButtonClose);
                                                    ok.setText("Schließen");
                                                    ok.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            dialog.dismiss(); //Schließen des Alerts
                                                        }
                                                    });

                                                    TextView title = (TextView) dialog.findViewById(R.id.angebot_loeschen_title);
                                                    TextView dialog_text = (TextView) dialog.findViewById(R.id.angebot_loeschen__message);
                                                    title.setText(params.get("infotitle"));
                                                    dialog_text.setText(params.get("infomessage"));

                                                    Button button2 = (Button) dialog.findViewById(R.id.angebot_loeschen_angebot_loeschen_button);
                                                    button2.setVisibility(View.GONE);



                                                    dialog.show();

                                                }
                                                            else {

                                                    // Scene transitions require Lollipop, so older
                                                    // devices start the activity without options.
                                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                                                        Intent einlosenIntent = new Intent(getContext(),EinlosenActivity.class);

                                                        einlosenIntent.putExtra("m_listeItemURL", tempUrl);
                                                        startActivity(einlosenIntent);
                                                    } else {
                                                        Intent einlosenIntent = new Intent(getContext(),EinlosenActivity.class);

                                                        einlosenIntent.putExtra("m_listeItemURL", tempUrl);
                                                        startActivity(einlosenIntent, ActivityOptions
                                                                .makeSceneTransitionAnimation(getActivity()).toBundle());
                                                    }
                                                }
                                            }
                                        });

                                        dialog.show();

                                    } else {

                                        // Without EinloesungEinfach, the request is sent right
                                        // after the first confirmation.
                                        params = PageLoader.loadPage(tempUrl);

                                        if(params.size() > 1 && params.get("infomessage").length() > 0) {
                                            webView.stopLoading();

                                            final Dialog dialog = new Dialog(getActivity());
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog.setContentView(R.layout.angebot_loeschen);

                                            Button  ok = (Button) dialog.findViewById(R.id.angebot_loeschen_ButtonClose);
                                            ok.setText("Schließen");
                                            ok.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss(); //Schließen des Alerts
                                                }
                                            });

                                            TextView title = (TextView) dialog.findViewById(R.id.angebot_loeschen_title);
                                            TextView dialog_text = (TextView) dialog.findViewById(R.id.angebot_loeschen__message);
                                            title.setText(params.get("infotitle"));
                                            dialog_text.setText(params.get("infomessage"));

                                            Button button2 = (Button) dialog.findViewById(R.id.angebot_loeschen_angebot_loeschen_button);
                                            button2.setVisibility(View.GONE);

                                            dialog.show();

                                        }
                                        else {

                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                                                Intent einlosenIntent = new Intent(getContext(),EinlosenActivity.class);

                                                einlosenIntent.putExtra("m_listeItemURL", tempUrl);

                                                startActivity(einlosenIntent);
                                            } else {
                                                Intent einlosenIntent = new Intent(getContext(),EinlosenActivity.class);

                                                einlosenIntent.putExtra("m_listeItemURL", tempUrl);

                                                startActivity(einlosenIntent, ActivityOptions
                                                        .makeSceneTransitionAnimation(getActivity()).toBundle());
                                            }
                                        }
                                    }

                            }
                        });

                        firstDialog.show();

                        return true;

                    } else if ((url.contains("ShowHTMLAusgabe") || url.contains("ShowXMLAusgabe")) && !url.contains("__AufrufArt__=AppWebView")) {
                        // Internal output links open a new instance of this fragment on top with
                        // the XML URL, so they are rendered natively and not followed inside this
                        // WebView.
                        webView.stopLoading();

                        FragmentTransaction fragmentTransaction = getActivity()
                                .getSupportFragmentManager().beginTransaction();
                        // For example, "...Methode=ShowHTMLAusgabe..." becomes
                        // "...Methode=ShowXMLAusgabe..." followed by the device query.
                        String somehtml = url.replace("ShowHTMLAusgabe", "ShowXMLAusgabe") + StartViewAdapter.deviceQuery;
                        getChildFragmentManager().popBackStack(); // Remove the last fragment

                        Fragment webViewFragment = new WebViewFragment2();

                        Bundle args = new Bundle();
                        args.putString("partner", "false");
                        args.putString("m_listeItemURL", somehtml);

                        webViewFragment.setArguments(args);

                        String webpageToString = "";
                        // The back-stack name and tag are the page title when a page is loaded,
                        // and the random number otherwise.
                        if(webpage != null) {
                            webpageToString = webpage.getTitle();
                            fragmentTransaction.addToBackStack(webpage.getTitle());
                        } else {
                            webpageToString = String.valueOf(random);
                            fragmentTransaction.addToBackStack(String.valueOf(random));
                        }

                        fragmentTransaction.add(R.id.content_frame, webViewFragment, webpageToString).commit();

                        return true;

                    } else if (url.contains(getResources().getString(R.string.CONTACT_WEBSITE))) {
                        int baseLength;
                        int length;

                        length = url.length();
                        baseLength = getResources().getString(R.string.CONTACT_WEBSITE).length();
                        String temp = "";
                        // Assumes the site prefix starts at position 0 of the link, because the
                        // check begins at the prefix length.
                        Boolean isUrl = url.regionMatches(true, baseLength, "http",
                                0, 4);
                        if (isUrl) {
                            temp = url.substring(baseLength, length).replace(
                                    "http//", "http://");
                            webView.loadUrl(temp);
                            return false;
                        } else {
                            webView.loadUrl(url);
                            return false;
                        }

                    } else if (url.contains("mailto:")) {
                        // mailto links are handed to sendEmail, and the final return true keeps
                        // the WebView from loading them.
                        view.stopLoading();

                        // Everything after "mailto:" is used as the recipient, including any query
                        // part.
                        String s1 = url.replace("mailto:", "");
                        sendEmail(getActivity().getApplicationContext(), s1);

                    } else if (url.contains(".pdf") || url.contains(".PDF")) {

                        // stop loading of the webview
                        webView.stopLoading();

                        // PDFs open in a WebViewFragment, the other viewer class, wrapped in an
                        // embedded online document viewer URL.
                        FragmentTransaction fragmentTransaction = getActivity()
                                .getSupportFragmentManager().beginTransaction();

                        Fragment webViewFragment = new WebViewFragment();

                        Bundle args = new Bundle();

                        getChildFragmentManager().popBackStack(); // Fragment, das auf der PDF-UI landet, wird gestrichen.

                        String url2 = url;
                        // Links already containing "gview" are passed through as they are. Others
                        // are encoded, keeping ':' and '/' unescaped.
                        if(!url.contains("gview"))
                            url2 = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url, ":/");

                        args.putString("url", url2);

                        webViewFragment.setArguments(args);

                        // The tag falls back to the random number when no page is loaded.
                        String pdfTag = webpage != null ? webpage.getTitle() : String.valueOf(random);
                        fragmentTransaction.addToBackStack(pdfTag);
                        fragmentTransaction.add(R.id.content_frame, webViewFragment, pdfTag).commit();

                        return true;

                    } else if (url.contains("tel:")) {
                        // tel links open the dialer with the number filled in. The dialer does not
                        // place the call itself.
                        view.stopLoading();


                        // The final return true prevents the WebView from trying to load the tel
                        // URI.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);

                    } else if (url.contains("skype:")) {
                        view.stopLoading();


                        try{
                            String skypeName = url.replace("skype://", "");

                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            intent.setData(Uri.parse("skype:" + skypeName));
                            startActivity(intent);
                            return true;
                        }catch(ActivityNotFoundException e){
                            // Without an app for the scheme, the store listing for it is opened.
                            Log.e("SKYPE CALL", "Skype failed", e);
                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.skype.raider"));
                            startActivity(intent);
                        }

                    } else {



                        // Every other link opens in a new WebViewFragment on top of this one, with
                        // the URL as its "url" argument.
                        Log.i(logTag, "ExternerWebview Call A");

                        // stop loading of the webview
                        view.stopLoading();

                        FragmentTransaction fragmentTransaction = getActivity()
                                .getSupportFragmentManager().beginTransaction();

                        fragmentTransaction.addToBackStack(url);

                        Fragment webViewFragment = new WebViewFragment();

                        Bundle args = new Bundle();
                        // Both addToBackStack calls on this transaction set its name, and the
                        // random number is set last.
                        args.putString("url", url);

                        webViewFragment.setArguments(args);
                        fragmentTransaction.addToBackStack(String.valueOf(random));
                        fragmentTransaction.add(R.id.content_frame, webViewFragment, view.getTitle()).commit();

                        return true;

                    }
                }
                // Also reached after mailto, tel and a failed skype launch, so the WebView never
                // loads those links itself.
                return true;
            }

        });





        // Back first moves back through the WebView history. When there is none, false lets the
        // activity handle Back, which pops the fragment.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // The listener sees both key down and key up for Back, and the history check runs
                // on each.
                if(keyCode == KeyEvent.KEYCODE_BACK ){
                    if( webView.canGoBack()){
                        // goBack is posted, so it runs after the current key event has finished
                        // dispatching.
                        webView.post(new Runnable() {
                            @Override public void run() {
                                webView.goBack();
                            }
                        });
                        return true;
                    }

                }
                // Lets other keys, and Back with no history, reach the default handling.
                return false;
            }
        });



        return inflatedView;
    }

    /**
     * Undoes setScreenBrightness once it has completed. Below M it first restores the saved system
     * mode, then writes originalBrightness back to the window. brightnessChanged is never cleared,
     * so every later pause, including direct calls from the share button, repeats this.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i(logTag, "onPause: called!!");

        if (brightnessChanged) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                // Below M, a target of 0 or less returns here, leaving the window brightness as it
                // is.
                if (!(targetBrightness > 0)) {
                    return;
                }

                // Any saved mode other than manual is restored as automatic.
                if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {

                    Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                } else {

                    Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                }
            }

            //Get the current window attributes
            WindowManager.LayoutParams layoutpars = getActivity().getWindow().getAttributes();
            //Set the brightness of this window
            layoutpars.screenBrightness = originalBrightness;
            //Apply attribute changes to this window
            getActivity().getWindow().setAttributes(layoutpars);


        }
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, and all inputs
     * arrive through setArguments.
     */
    public WebViewFragment2() {
    }
}
