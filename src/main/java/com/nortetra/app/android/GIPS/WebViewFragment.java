/*
 * Shows a web page in a WebView inside a fragment, taking the start address, title and a main-menu
 * flag from the fragment arguments. Each link the page follows is routed through
 * shouldOverrideUrlLoading: addresses under the configured servlet path open a further fragment on
 * the back stack, while external-browser, mail, PDF and phone links are handed to other apps or
 * rewritten. Before the first load, cookies from the app-wide cookie manager are copied into the
 * WebView cookie store. The share button and the autoshare query flag both use the address kept in
 * currentUrl, which onPageFinished updates after each load. The static webView is set in
 * onCreateView and used by onResume and onPause, so those rely on the view having been created
 * first.
 */
package com.nortetra.app.android.GIPS;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortetra.app.android.gips.twl.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.util.List;

/**
 * Fragment - WebView
 */
public class WebViewFragment extends android.support.v4.app.Fragment {

	private final String tag = "HRAPP ExternerWebview";
	private Context appContext;
	/**
	 * Static, so it is shared by all instances of this class; the most recently created view
	 * replaces it for every instance.
	 */
	static WebView webView;
	private String url;
	private String title = ""; 
	private boolean isMainMenu;

	public ImageView titleBarImage;
	public TextView titleBarText;

	public PackageManager packageManager;
	/**
	 * Set once the autoshare chooser has been shown, so later loads with autoshare=true do not
	 * open it again for this fragment instance.
	 */
	private boolean autoShareSent = false;

	/**
	 * Address shown in the share text; it starts as a single space and is replaced in onCreateView
	 * and on each finished load.
	 */
	private String currentUrl = " ";

	/**
	 * Opens a chooser for an ACTION_SEND intent to the one given recipient. FLAG_ACTIVITY_NEW_TASK
	 * is added because the caller may pass the application context, which cannot start an activity
	 * without it.
	 */
	public static void sendEmail(Context context, String email){
		String emailsubject = context.getResources().getString(R.string.app_name)+" App";
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text"); 
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailsubject);
		context.startActivity(Intent.createChooser(emailIntent, "Send E-Mail using...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Returns false when the fragment has no activity (the NullPointerException path) or no active
	 * network, and true only when the active network reports it is connected.
	 */
	private boolean isNetworkAvailable() {

		//Alle Verbindungen überprüfen zB wlan oder gsm 
		//aktive verbindung zurück für die abfrage
		ConnectivityManager connectivityManager = null; 
		NetworkInfo activeNetworkInfo = null;
		try{
			connectivityManager	= (ConnectivityManager) this.getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		}catch(NullPointerException e){
			return false;
		}

		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		
	}

	/**
	 * Für die WebView werden die Menüeinträge ausgeblendet, nur der leere Eintrag bleibt sichtbar
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// If any of the three items is missing, findItem returns null and the exception turns the
		// options menu off for this fragment.
		try{
			MenuItem item_settings = menu.findItem(R.id.action_settings);
			MenuItem item_Favorite = menu.findItem(R.id.action_favorite);
			MenuItem item_Empty = menu.findItem(R.id.action_empty);

			item_settings.setVisible(false);	
			item_Favorite.setVisible(false);
			item_Empty.setVisible(true);

		}catch (NullPointerException e) {

			this.setHasOptionsMenu(false);
		}
	}

	/**
	 * In dieser Methode erzeugen wir den Container für die Menüeinträge
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Clearing first stops items already in the menu from appearing twice once main is
		// inflated.
		menu.clear();
		menuInflater.inflate(R.menu.main, menu);
	}
	/**
	 * Hier erzeugen wir die Activity sprich setzen Text Auf und Greifen die Objekte im WebViewClient direkt Ab oder on Touch und holen uns die URL daraus
	 */
	@JavascriptInterface
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Without a network the activity is finished after a centred toast, but the code below
		// still runs and builds the view.
		if(!isNetworkAvailable()){
			try{
				appContext = this.getActivity().getApplicationContext(); 
				Toast toast;
				toast	= Toast.makeText(appContext, "   Keine Netzverbindung.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0 , 0);
				toast.show();
				this.getActivity().finish();
			}catch(NullPointerException e){}
		}

		try{

			isMainMenu = false;
			MainActivity.selectedPosition = 0;
			packageManager = getActivity().getPackageManager();
			appContext = getActivity().getApplicationContext();
			
			
			// url and title are only taken when non-null and non-empty; otherwise title stays ""
			// and url keeps its field value. If the arguments are missing, the exception path
			// starts StartViewAdapter, and creation still continues.
			if(this.getArguments().getString("url") != null){
				if(this.getArguments().getString("url").length() >0){
					this.url = this.getArguments().getString("url"); 
				}
			}
			if(this.getArguments().getString("title") != null){
				if(this.getArguments().getString("title").length() >0){
					this.title = this.getArguments().getString("title"); 
				}
			}
			// Only a true value is copied, so a missing key leaves isMainMenu false from above.
			if(this.getArguments().getBoolean("isHauptmenu")){
				this.isMainMenu = this.getArguments().getBoolean("isHauptmenu");
			}
		}catch (Exception e) {
			Intent intent = new Intent(getActivity(), StartViewAdapter.class);

			startActivity(intent);
		}

		View view = inflater.inflate(R.layout.web_view, container, false);

		//Wir benötigen jetzt in diesem Fall ein Menü
		this.setHasOptionsMenu(true);

		// Every occurrence of the device query is removed so it is not shared; for example url "X"
		// followed by the device query gives "X".
		this.currentUrl = this.url.replace(StartViewAdapter.deviceQuery, "");

		// The title bar views belong to the hosting activity's layout, not the inflated fragment
		// view, so they are looked up through getActivity.
		titleBarText = (TextView) getActivity().findViewById(R.id.title_bar_text);
		titleBarImage = (ImageView) getActivity().findViewById(R.id.title_bar_bild);

		if(title.length()>0){
			titleBarText.setText(this.title);
		}

		// With this flag set, the bar shows the image instead of the text; the text still receives
		// the title but stays hidden.
		if(getResources().getBoolean(R.bool.STYLE_WEB_BAR_IMAGE)){
			titleBarText.setVisibility(View.GONE);
			titleBarImage.setVisibility(View.VISIBLE);
		}

		webView = (WebView) view.findViewById(R.id.webViewFragment);

		//cookie-Manager für WebView initialisieren
		CookieHandler.setDefault(AppMain.cookieManager);
		// CookieHandler.setDefault above makes AppMain.cookieManager the default for java.net
		// connections. Its cookies are then copied into the WebView CookieManager by domain. Only
		// name, value and domain are carried over; path, expiry and secure flags are not.
		List<HttpCookie> cookies = AppMain.cookieManager.getCookieStore().getCookies();

		for (HttpCookie cookie : cookies) {
			String name = cookie.getName();
			String value = cookie.getValue();
			String domain = cookie.getDomain();
			CookieManager.getInstance().setCookie(domain, name + "=" + value + "; Domain=" + domain);
		}   

		FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
		// For addresses containing "netigate" the share button is hidden; for all others it shares
		// currentUrl.
		if(!this.url.contains("netigate")){

			fab.setVisibility(View.VISIBLE);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					//Prüfen ob die URL die Web- Ausgabe enthält
					if((currentUrl.contains("ShowHTMLAusgabe")) || (url.contains("ShowXMLAusgabe"))){
						sendIntent.setType("message/rfc822");
					}else{
						sendIntent.setType("text/plain");
					}  
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, 
							getResources().getString(R.string.SHARING_SUBJECT)+" "+
									getResources().getString(R.string.app_name)+" App");   
					sendIntent.putExtra(Intent.EXTRA_TEXT, 
							getResources().getString(R.string.SHARING_URL_TEXT)+" " 
									+ getResources().getString(R.string.app_name) 
									+ " App ("+title+"): " +"\n"
									+currentUrl); 

					startActivity(Intent.createChooser(sendIntent, "Teilen"));
					onPause();
					
				}});
		}else{
			fab.setVisibility(View.GONE);

		}

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setGeolocationEnabled(true);

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);

		// Wide viewport plus overview mode makes the page open zoomed out to its full width, with
		// pinch zoom available.
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setBackgroundColor(Color.WHITE);

		webView.setWebViewClient(new WebViewClient()
		{ @SuppressLint("JavascriptInterface")
		@Override
		public void onPageFinished(WebView view, String url){

			view.getUrl();
			view.performClick();
			//Wenn das Fragment gerade aktiv ist
			if(isAdded()){
				// Work here needs getResources and getActivity, which only succeed while the
				// fragment is added.
				currentUrl = url;
				//der Titel von angezeigter Seite nur wenn der nicht null ist, der nicht leer ist und kein menu aus der MenuList segelt
				if((webView.getTitle() != null) && (webView.getTitle().length() > 0) && (isMainMenu != true)){
					// The page title replaces the bar text unless the fragment was opened from the
					// main menu.
					titleBarText.setText(webView.getTitle());
				}
				 // title follows the page title on every load, including a null or empty one, and
				 // is later used in the share text.
				 title = webView.getTitle();
				
				//Fall es sich um ein Kontakt Menu handelt, welches schon in der ListView dabei war
				if(url.equalsIgnoreCase(getResources().getString(R.string.CONTACT_PRIVACY_URL))
				|| url.equalsIgnoreCase(getResources().getString(R.string.CONTACT_LEGAL_URL))
				|| url.equalsIgnoreCase(getResources().getString(R.string.CONTACT_IMPRINT_URL))
						){
					// These three contact addresses are matched against the whole URL, ignoring
					// case; for them the bar image is shown instead of the text.
					titleBarText.setVisibility(View.GONE);
					titleBarImage.setVisibility(View.VISIBLE);
				}

				//für Kontakt Website und Share- Elemente
				if(url.contains(getResources().getString(R.string.CONTACT_WEBSITE))){
					// Reads assets/js/script.js line by line and joins the lines with no
					// separator; if reading fails, js stays empty.
					String js = "";
					try {
						InputStream stream;
						stream = getActivity().getAssets().open("js/script.js");
						InputStreamReader inputStreamReader = new InputStreamReader(stream);
						BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
						String line;
						while ((line = bufferedReader.readLine()) != null) {
							js = js + line;
						}
						stream.close();
					} catch (Exception e) {

					}

					// The script body is wrapped as "(...)()" in a javascript: URL, so script.js
					// must hold a function expression.
					view.loadUrl("javascript:(" + js + ")()");
					//Prüfe ob, es sich um eine per JS geteilte Seite gehandelt hat
				}if(url.contains("autoshare=true")){

					//mit Default -Parameter User unbehelligt Content teilen
					if(!autoShareSent){

						// The flag is set before the chooser starts, so any later finished page
						// with autoshare=true in this fragment does nothing.
						autoShareSent = true;
						// currentUrl loses the device query, while the shared text below uses the
						// raw url.
						currentUrl = url.replace(StartViewAdapter.deviceQuery, "");

						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("message/rfc822");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, 
								getResources().getString(R.string.SHARING_SUBJECT)+" "+
										getResources().getString(R.string.app_name)+" App");   
						sendIntent.putExtra(Intent.EXTRA_TEXT, 
								getResources().getString(R.string.SHARING_CONTENT_TEXT)+" " 
										+ getResources().getString(R.string.app_name) 
										+ " App:\n "+webView.getTitle()
										+"\n"
										+url); 

						startActivity(Intent.createChooser(sendIntent, "Teilen"));
					}
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String u){

			// When offline, loading stops and a toast appears. The method still returns true, so
			// the WebView does not load u itself.
			if(!isNetworkAvailable()){
				
				webView.stopLoading();
				Toast toast;
				try{
					toast	= Toast.makeText(appContext, "   Keine Netzverbindung.", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0 , 0);
					toast.show();
				}catch(NullPointerException e){}
				
			}else{
				
				// A value from 1 to 1000 names the back stack entry; for example 0.4567 gives 456
				// + 1 = 457. Two entries can get the same name.
				int newRandom = (int)(Math.random()*1000)+1;


				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setBuiltInZoomControls(true);

				// contextPat joins base URL, context and servlet with "/", so base "B", context
				// "C" and servlet "S" give "B/C/S". The branches test substrings in order, so a
				// servlet address containing ".pdf" takes this branch, and PDFDruck is tested
				// before ".pdf".
				String contextPat = getString(R.string.GIPS_BASE_URL) + "/" +  getResources().getString(R.string.GIPS_CONTEXT) + "/" +getResources().getString(R.string.GIPS_SERVLET);
				//Prüfe, falls die URL mit dem Hauptmenü anfängt, dann ein neues WebViewFragment2 öffnen
				if(u.contains(contextPat) && !u.contains("Anwendung=StoreAPI")){
					webView.stopLoading();

					// The device query is appended only once, and the HTML output is switched to
					// the XML output for the new fragment.
					if(!u.contains(StartViewAdapter.deviceQuery)){
						u += StartViewAdapter.deviceQuery;
					}
					u = u.replace("ShowHTMLAusgabe", "ShowXMLAusgabe");

					//get the FragmentManager and start a transaction
					FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

					//create the next fragment with the URL
					android.support.v4.app.Fragment webViewFragment2 = new WebViewFragment2();
					Bundle bundle = new Bundle();
					bundle.putString("m_listeItemURL", u);
					webViewFragment2.setArguments(bundle);
					// add rather than replace, plus the back stack entry, keeps this fragment
					// underneath, so going back returns to it.
					fragmentTransaction.addToBackStack(String.valueOf(newRandom));
					fragmentTransaction.add(R.id.content_frame, webViewFragment2).commit();

				}else if(u.contains("ViewTarget=BrowserExtern")){
					//force browser to HTML Representation
					if(u.contains("ShowXMLAusgabe")){
						// The external browser gets the HTML output, the reverse of the in-app
						// rewrite above.
						u = u.replace("ShowXMLAusgabe", "ShowHTMLAusgabe");
					}
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(u));
					startActivity(i);
					
				}else if(u.contains("mailto:")){
					view.stopLoading();
					if(appContext!=null){
						// Every "mailto:" is removed, so "mailto:x" gives "x"; any query part
						// stays attached to the address.
						sendEmail(appContext, u.replace("mailto:", ""));
					}
					return true;
				}else if(u.contains("PDFDruck")) {
					//get the file and open it in the default viewer
					view.stopLoading();
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
				    startActivity(intent);


				}else if(u.contains(".pdf")) {
					//open the PDF in the Google Docs viewer
					webView.stopLoading();
					
					if(!u.contains("gview")){
						// Uri.encode leaves ':' and '/' as they are but percent-encodes characters
						// such as '?' and '&', so the PDF address stays one parameter of the
						// viewer. An address already containing "gview" is loaded unchanged.
						u = "http://docs.google.com/gview?embedded=true&url="+Uri.encode(u, ":/");
						webView.loadUrl(u);
					}else{
						webView.loadUrl(u);
					}
				}else if(u.contains("tel:")) {
					view.stopLoading();
					// ACTION_DIAL only fills in the dialer; it does not place the call.
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(u)));
				}else{	
					view.loadUrl(u);
				}
			}
			// Returning true tells the WebView that navigation was handled here; pages only load
			// through the explicit loadUrl calls above.
			return true;
		}

		});


		//für GEOLocation
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

				// Final copies so the anonymous dialog listeners below can capture them.
				final String requestOrigin = origin;
				final GeolocationPermissions.Callback permissionCallback = callback;
				Context context = getActivity();
				// A detached fragment denies the request at once, so the WebView is not left
				// waiting for an answer.
				if(context == null){
					permissionCallback.invoke(requestOrigin, false, false);
					return;
				}
				new AlertDialog.Builder(context)
						.setMessage(requestOrigin + " möchte auf Ihren Standort zugreifen.")
						.setPositiveButton("Erlauben", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// retain is false, so the answer applies only to this request and
								// the origin is asked again next time.
								permissionCallback.invoke(requestOrigin, true, false);
							}
						})
						.setNegativeButton("Ablehnen", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								permissionCallback.invoke(requestOrigin, false, false);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling counts as a denial, so each of the three dialog
								// outcomes answers the callback once.
								permissionCallback.invoke(requestOrigin, false, false);
							}
						})
						.show();
			}
		});

		//Weiter Geben der Keyevents von Buttons zur WebView
		webView.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// The back key steps back through WebView history when possible and the event is
				// consumed; otherwise false lets the activity handle it.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
				{
					webView.post(new Runnable()
					{
						@Override
						public void run()
						{
							webView.goBack();
						}
					});
					return true;
				}    
				return false;
			}    
		});

		//Prüfen ob es sich um ein PDF handelt, wenn ja dann den Google Online Konverter nutzen
		if(url.contains(".pdf")||url.contains(".PDF")){
			
			// A relative address starting with "/" plus the context gets the base URL prepended,
			// so the viewer receives an absolute address.
			if(url.startsWith("/"+getResources().getString(R.string.GIPS_CONTEXT))){
				url = getString(R.string.GIPS_BASE_URL) + url;
			}
			
			if(!url.contains("gview")){
				url = "http://docs.google.com/gview?embedded=true&url="+Uri.encode(url, ":/");
			}
		}

		webView.loadUrl(url);

		return view;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Forwards the fragment lifecycle to the WebView; the share button's onPause call also
		// reaches it.
		webView.onResume();

	}

	@Override
	public void onPause(){
		super.onPause();
		webView.onPause();

	
	}
}
