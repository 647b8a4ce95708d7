/*
 * Shows a searchable list of content sections loaded as XML over HTTP, grouped into one
 * RecyclerView section per page element. onCreateView reads the target URL from the arguments or
 * saved state, sets up the list and a swipe-refresh listener, and calls that listener at once to
 * do the first load. Each load, whether from a refresh or a submitted search, fetches and parses
 * the XML into document and webpage. It then runs PageLoadTask, whose parseItems fills items, and
 * wraps each Section in an ItemListAdapter added to a fresh SectionedRecyclerViewAdapter. Tapping
 * a row picks a destination fragment from the item's type, id, params or URL and adds it to
 * content_frame. Static fields such as currentUrl are shared by every instance.
 */
package com.nortetra.app.android.GIPS;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import com.nortetra.app.android.GIPS.model.FormField;
import com.nortetra.app.android.GIPS.utils.ArticleListAdapter;
import com.nortetra.app.android.GIPS.utils.DividerItemDecoration;
import com.nortetra.app.android.GIPS.utils.StringCallback;
import com.nortetra.app.android.GIPS.utils.TextDownloadTask;
import com.nortetra.app.android.GIPS.utils.WebpageXmlParser;
import com.nortetra.app.android.GIPS.utils.XmlNodes;
import com.nortetra.app.android.GIPS.viewholders.ItemViewHolder;
import com.nortetra.app.android.GIPS.viewholders.ListHeaderViewHolder;
import com.nortetra.app.android.gips.twl.R;
import com.urbanairship.UAirship;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LiveSearchFragment extends android.support.v4.app.Fragment implements SearchView.OnQueryTextListener {

	/**
	 * Static, so every instance shares them; the item click handler sets them to the URL and title
	 * it hands to the next screen.
	 */
	static String bundleUrl, pageTitle;
	/**
	 * Static; set by the click handler to the URL or downloaded text that the next screen
	 * receives.
	 */
	protected static String loadUrl;
	/**
	 * Static; parseItems overwrites it with the current page title on every load.
	 */
	private static String pageName = "";
	/**
	 * Bundle key under which the tapped item's unmodified URL is passed to a nested
	 * LiveSearchFragment.
	 */
	public static String urlKey = "url";
	/**
	 * Static and shared by every instance: the URL that a refresh reloads. It is replaced by saved
	 * state, by the "m_url2" argument, by a submitted search or by a tap on a row with params.
	 * Whether it contains "RefreshXMLAusgabe" decides needsRefresh, the back-stack name and the
	 * title bar text.
	 */
	public static String currentUrl = "m_url";

	/**
	 * Dismissed, if it is showing, just before the reminder form fragment is added.
	 */
	protected ProgressDialog progressDialog;
	
	/**
	 * Copied from the "isHauptMenu" argument and set to true when a tapped URL carries an apptitle
	 * parameter; passed on as "isHauptmenu" to web views.
	 */
	protected boolean isMainMenu = false;
	/**
	 * Copied from the "isMeldung" argument; only a true argument changes it.
	 */
	public boolean isMessage = false;
	protected int menuItemNumber = 0;
	/**
	 * Decoded value of the last apptitle URL parameter; it becomes the title bar text and the
	 * "title" argument for web views.
	 */
	protected String appTitle = "";
	
	/**
	 * Set when the loaded URL contains "RefreshXMLAusgabe". onCreateOptionsMenu then shows the
	 * add-reminder menu once and clears the flag.
	 */
	public boolean needsRefresh = false;
	/**
	 * Set by parseItems when the first section allows editing reminders; consumed once by
	 * onCreateOptionsMenu to show the info menu.
	 */
	public boolean showInfoButton = false;
    /**
     * Model of the cms:webpage node from the last successful load. Its title is the fallback
     * section header, and its first content field steers the options menu.
     */
    public com.nortetra.app.android.GIPS.model.Screen webpage;

	/**
	 * Response of the last reminder request; the dialogs read its "infotitle" and "infomessage"
	 * entries.
	 */
	Map<String, String> responseMap;
	/**
	 * Insertion-ordered, so the re-encoded parameters are appended to the URL in the order the
	 * item listed them.
	 */
	protected Map<String, String> urlParams;
	private Bundle savedInstanceState;

	public String title = "";
	/**
	 * District id, taken either from the "Container.Children%3A0.BezirkId" parameter of a tapped
	 * item or from the first section's id when that section adds reminders.
	 */
	protected String bezirkId = "";

	/**
	 * Last parsed XML response. parseItems reads cms:wpe elements from it, so it must be assigned
	 * before PageLoadTask runs.
	 */
	private Document document;
	/**
	 * One Section per cms:wpe element, in document order, rebuilt on every load.
	 */
	private com.nortetra.app.android.GIPS.model.Section[] items;		
	/**
	 * Allocated by parseItems with the same length as items.
	 */
	private ArticleListAdapter[] listItems;
    private View rootView;
	LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private SectionedRecyclerViewAdapter adapter;
	/**
	 * Kept in a field so onCreateView can call onRefresh directly for the first load, not only on
	 * a swipe.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener;
	
	SearchView searchView;
	/**
	 * Last submitted search text; submitting the same text again, ignoring case, does not reload.
	 */
	private String lastQuery = "";

	private final String tag = "LiveSearchListFragment";

	/**
	 * Returns true only when an active network exists and reports itself connected. A
	 * NullPointerException, for example when the fragment has no activity, yields false instead of
	 * propagating.
	 */
	private boolean isNetworkAvailable(){
        boolean isAvailable = false;
        try{
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
                isAvailable = true;
            return isAvailable;
        } catch(NullPointerException npe){
            return isAvailable;
        }
	
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated once per view creation; the refresh listener and the search rebuild both look
		// up their views from this root.
		rootView = inflater.inflate(R.layout.live_search_list, container, false);

		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.live_swiperefresh);
		// The listener is assigned to refreshListener and registered in the same expression, so
		// the swipe gesture and the direct call below run the same object.
		swipeRefreshLayout.setOnRefreshListener(refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				
				try {
					// currentUrl is static and survives between refreshes. The contains check
					// appends the device query only once, however often a refresh repeats.
					if (!currentUrl.contains(StartViewAdapter.deviceQuery))
					currentUrl = currentUrl + StartViewAdapter.deviceQuery;
					// Any failure while opening, parsing or locating the cms:webpage node lands in
					// the catch below. That path opens the start view and skips rebuilding the
					// list.
					URL url = new URL(currentUrl);
					DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					LiveSearchFragment.this.document = dBuilder.parse(new InputSource(url.openStream()));
					LiveSearchFragment.this.document.getDocumentElement().normalize();
					Node node = XmlNodes.findNode("cms:webpage", document.getElementsByTagName("cms:webpage"));
					LiveSearchFragment.this.webpage = new com.nortetra.app.android.GIPS.model.Screen(node);

				} catch (Exception e) {
					// on failure, go back to the start view
					Intent intent = new Intent(getActivity().getApplicationContext(), StartViewAdapter.class);
					LiveSearchFragment.this.startActivity(intent); 
					return;
				}

				// Marks a form-result page so the options menu offers adding a reminder.
				if (currentUrl.contains("RefreshXMLAusgabe")){
                    needsRefresh = true;
                }

                FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab); //to hide the fab on list view
                fab.setVisibility(View.INVISIBLE);

                // A new adapter per load, so sections from an earlier page or search do not
                // remain.
                adapter = new SectionedRecyclerViewAdapter();
                try {
					// get() waits until doInBackground, and with it parseItems, has finished, so
					// items is complete before the loop reads it. If it is interrupted or fails,
					// the method returns and the list keeps its previous adapter.
					new PageLoadTask().execute().get();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					return;
				} catch (ExecutionException e1) {
					e1.printStackTrace();
					return;
				}
				List<com.nortetra.app.android.GIPS.model.Section> adapters = new ArrayList<>();
				for (com.nortetra.app.android.GIPS.model.Section section : items) {
					adapters.add(section);
					// Copies the section's items into a typed list; the cast relies on each entry
					// being an Item.
					List<com.nortetra.app.android.GIPS.model.Item> someItems = new ArrayList<com.nortetra.app.android.GIPS.model.Item>();
					for (int j = 0; j < section.getItems().size(); j++) {
						someItems.add((com.nortetra.app.android.GIPS.model.Item) section.getItems().get(j));
					}

					// The names are shifted against their getters: skin holds the date format and
					// fontName holds the skin. ItemListAdapter receives them in that order and
					// stores them as dateFormat and itemType.
					String skin = section.getDateFormat();
					String fontName = section.getSkin();
					String viewType = section.getType();
					String headerTitle = section.getTitle();

					// Only a section that has items and no title gets the page title as its
					// header, and only if it is not "TitelVerlinkt", not a banner and the page is
					// not "startseite". For example, parseItems clears the title of a third
					// section whose title equals the page title, and this check then restores the
					// page title as that section's header.
					if (section.getItems().size() > 0 && headerTitle.length() <= 0 && !fontName.equalsIgnoreCase("TitelVerlinkt") && !webpage.getTitle().equalsIgnoreCase("startseite")
							&& !section.getSkin().equalsIgnoreCase("Banner") && !section.getType().equalsIgnoreCase("banner")) {
						headerTitle = webpage.getTitle();
					}

					// Empty sections keep item_view. Otherwise the checks run in order: banner
					// skin or type first, then "produktliste", then the "icon" date format, which
					// splits gallery sections from icon-and-date rows.
					int layoutId = R.layout.item_view;

					if (section.getItems().size() > 0){
						if (section.getSkin().equalsIgnoreCase("Banner") || section.getType().equalsIgnoreCase("banner")) {
							layoutId = R.layout.banner_view;
						} else if (section.getType().equalsIgnoreCase("produktliste")){
							layoutId = R.layout.item_view_product;
						} else if (section.getDateFormat().equals("icon")) {
							if (section.getType().equals("bildergalerie")) {
								layoutId = R.layout.bild_item_view;
							} else {
								layoutId = R.layout.item_view_with_icon_date;
							}
						} else {
							layoutId = R.layout.item_view;
						}
					}

					ItemListAdapter itemAdapter = new ItemListAdapter(headerTitle, someItems, layoutId, skin, fontName, viewType);
					// TitelVerlinkt sections show only their rows, with no header row.
					if (fontName.equalsIgnoreCase("TitelVerlinkt")) {
						itemAdapter.setHasHeader(false);
					}
					adapter.addSection(itemAdapter);
				}

				// Replacing the adapter makes the RecyclerView drop all old rows and bind the new
				// sections.
				recyclerView.setAdapter(adapter); 
				// Stops the refresh spinner; only reached when the whole load succeeded.
				swipeRefreshLayout.setRefreshing(false);		
			}
		});

		// Without a network only a toast appears. The RecyclerView is not set up and no load runs.
		if (!isNetworkAvailable()){
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), "   Keine Netzverbindung.", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

		} else {

			int menuItemNumber = getArguments().getInt("menu_item_number");
			// Restores the URL from a saved state, but a "m_url2" argument read a few lines below
			// takes precedence.
			if (savedInstanceState != null){
				if (savedInstanceState.getString("m_url2") != null){
                currentUrl = savedInstanceState.getString("m_url2");}
			}
			// Only a true argument is copied, so a false argument leaves the current value in
			// place.
			if (getArguments().getBoolean("isHauptMenu")) {
				isMainMenu = getArguments().getBoolean("isHauptMenu");
			}
			
			if (getArguments().getBoolean("isMeldung")) {
				isMessage = getArguments().getBoolean("isMeldung");
			}

			if (getArguments().getString("m_url2") != null){
				currentUrl = getArguments().getString("m_url2");
			}
			if (getArguments().getString("title") != null){
				title = getArguments().getString("title");
			}

            FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab); //to hide the fab on list view
            fab.setVisibility(View.INVISIBLE);


			// Opens the search field expanded and focused so typing can start at once; submits
			// arrive in onQueryTextSubmit.
			searchView = (SearchView) rootView.findViewById(R.id.live_search_view);
			searchView.setOnQueryTextListener(this);
			searchView.requestFocus();  // Give it back it's focus
			searchView.setIconified(false); // Do not iconify the widget; expand it by default

			// recyclerView must be assigned before onRefresh runs, because the listener calls
			// recyclerView.setAdapter at its end.
			adapter = new SectionedRecyclerViewAdapter();
			this.savedInstanceState = savedInstanceState;
			layoutManager = new LinearLayoutManager(getContext());
			recyclerView = (RecyclerView) rootView.findViewById(R.id.live_recyclerview);
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			recyclerView.setLayoutManager(layoutManager);
			// Keeps up to 20 off-screen rows bound so scrolling back does not rebind them.
			recyclerView.setItemViewCacheSize(20);
			recyclerView.setDrawingCacheEnabled(true);
			recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

			recyclerView.setAdapter(adapter);    
			refreshListener.onRefresh(); // load the page of "m_url2" when the list opens
			
		}

		return rootView;
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();

		// The first content field of webpage must exist, because the check reads index 0. The
		// add-reminder menu takes priority over the info menu. Each flag is reset once used, so
		// the next menu rebuild falls back to the field values or the main menu.
		if(needsRefresh || webpage.getContent().getFields().get(0).getAddReminders()){
			inflater.inflate(R.menu.add_termin_button_menu, menu);
			needsRefresh = false;
		}else if (showInfoButton || webpage.getContent().getFields().get(0).getEditReminders()){
			inflater.inflate(R.menu.info_button_menu, menu);
			showInfoButton = false;
		} else {
			inflater.inflate(R.menu.main, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The two ids come from the info menu and the add-termin menu; any other item goes to the
		// default handling.
		int id = item.getItemId();   

        // main, info_button_menu, add_termin_button_menu
		switch (id) {
		case R.id.erinnerungsbutton:
			showReminderDialog();
			return true;
		case R.id.adderinnerungsbutton:
			showReminderForm();
			return true; 
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * One list section per CMS Section. It keeps the full item list and a filtered copy; binding
	 * and item counts use the filtered copy, and onResult rebuilds it from a query.
	 */
	class ItemListAdapter extends StatelessSection implements StringCallback {
		String headerTitle;
		List<com.nortetra.app.android.GIPS.model.Item> filteredItems;
		/**
		 * Full, unfiltered list of the section; onResult always filters from this list.
		 */
		List<com.nortetra.app.android.GIPS.model.Item> items;
		String dateFormat;
		String itemType;
		String viewType;

		public ItemListAdapter(String headerTitle,
				List<com.nortetra.app.android.GIPS.model.Item> items, int layoutId, String skin, String fontName, String viewType) {
            // Every section uses the same header layout; the row layout is chosen by the caller
            // from the section's skin and type.
            super(R.layout.list_header, layoutId);
			this.headerTitle = headerTitle;
			this.items = items;
			// An independent copy, so clearing or refilling the filtered list never changes items.
			filteredItems = new ArrayList<com.nortetra.app.android.GIPS.model.Item>(items);
			this.dateFormat = skin;
			this.itemType = fontName; // titel verlinkt
			this.viewType = viewType;

		}



		public String getHeaderTitle() {
			return headerTitle;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view) {
			// Each row holder receives the section's date format, skin and type so it can find the
			// views of its layout.
			return new ItemViewHolder(view, dateFormat, itemType, viewType);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {

			ListHeaderViewHolder headerHolder = (ListHeaderViewHolder) holder;

			// A titled header is styled from string resources; each style resource is applied only
			// when it is not empty.
			if (getHeaderTitle().length() > 0) {
				headerHolder.headerTitle.setText(getHeaderTitle());
				headerHolder.headerTitle.setVisibility(View.VISIBLE);

				if (LiveSearchFragment.this.getString(R.string.STYLE_FONT_NAME).length() > 0){
					Typeface font = Typeface.createFromAsset(getActivity().getAssets(), LiveSearchFragment.this.getString(R.string.STYLE_FONT_NAME));
					headerHolder.headerTitle.setTypeface(font);
				}

				if (LiveSearchFragment.this.getString(R.string.STYLE_FONT_SIZE).length() > 0){
					headerHolder.headerTitle.setTextSize(Float.valueOf(LiveSearchFragment.this.getString(R.string.STYLE_FONT_SIZE)));
				}

				if (LiveSearchFragment.this.getString(R.string.STYLE_LIST_TITLE_HEIGHT).length() > 0){
					float scale = getContext().getResources().getDisplayMetrics().density;
					// Converts the dp height resource to pixels, rounding by adding 0.5 before
					// truncating. For example, "40" at density 2.0 gives 40 × 2 + 0.5 = 80.5, so
					// 80 px.
					int dpAsPixels = (int) (Integer.valueOf(LiveSearchFragment.this.getString(R.string.STYLE_LIST_TITLE_HEIGHT)) * scale + 0.5f);
					headerHolder.headerTitle.setHeight(dpAsPixels);
				}

			} else {
				// An untitled header is hidden and its layout height set to 1 px, so the section
				// starts almost directly with its rows.
				headerHolder.headerTitle.setVisibility(View.GONE);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, 1);
				headerHolder.headerTitle.setLayoutParams(params);
			}
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

			String titlePrefix = "";
			ItemViewHolder itemHolder = (ItemViewHolder) holder;
			// position indexes the filtered list, which matches getContentItemsTotal.
			final com.nortetra.app.android.GIPS.model.Item item = filteredItems.get(position);

			// itemType holds the section skin, so this branch covers Banner-skinned sections.
			if (itemType.equalsIgnoreCase("Banner")) { // if banner

				// Clearing first leaves the drawable null, so the bitmap and Glide load below run
				// on every bind. Glide shows photo_default while loading and on error.
				itemHolder.bannerImageView.setImageDrawable(null); // a recycled row drops the previous item's banner
				if (itemHolder.bannerImageView.getDrawable() == null) {
					itemHolder.bannerImageView.setImageBitmap(item.getImage());
					String imageUrl = item.getImageUrl();
					com.bumptech.glide.Glide.with(getContext())
							.load(imageUrl)
							.asBitmap()
							.placeholder(R.mipmap.photo_default)
							.error(R.mipmap.photo_default)
							.into(itemHolder.bannerImageView);
				}
				if (item.getImageUrl().length() <= 0) {
					itemHolder.bannerImageView.setVisibility(View.VISIBLE);
				}
				
			} else if (itemHolder.viewTypeTag.equalsIgnoreCase("itemviewproducttag")){ // if item_view_produt
				// An empty location hides its view; a prefix or suffix view is changed only when
				// that text is present.
				if (item.getLocation().length() > 0){
					itemHolder.locationView.setText(item.getLocation());
				} else {
					itemHolder.locationView.setVisibility(View.GONE);
				}
				if (item.getTitlePrefix().length() > 0){
					itemHolder.titlePrefixView.setText(item.getTitlePrefix());
					itemHolder.titlePrefixView.setTextColor(getResources().getColor(R.color.colorPrimary));
					itemHolder.titlePrefixView.setVisibility(View.VISIBLE);
				}
				if (item.getTitleSuffix().length() > 0){
					itemHolder.titleSuffixView.setText(item.getTitleSuffix());
					itemHolder.titleSuffixView.setTextColor(getResources().getColor(R.color.colorPrimary));
					itemHolder.titleSuffixView.setVisibility(View.VISIBLE);
				}
				itemHolder.titleView.setText(item.getTitle());
				itemHolder.titleView.setTextColor(Color.BLACK);
				// TitelVerlinkt rows show only a vertically centred title at a fixed height,
				// hiding the teaser and date.
				if (itemType.equalsIgnoreCase("TitelVerlinkt")) {
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	                            RelativeLayout.LayoutParams.WRAP_CONTENT, 175);
					itemHolder.titleView.setGravity(Gravity.CENTER_VERTICAL);
					itemHolder.titleView.setPadding(40, 0, 0, 0);
					itemHolder.titleView.setLayoutParams(lp); 
					itemHolder.teaserView.setVisibility(View.GONE);
					itemHolder.dateView.setVisibility(View.GONE);

				} else {
					// A teaser containing "</br>" is split into two one-line views. split with
					// limit -1 keeps a trailing empty part, so "Mo 10:00</br>" still yields index
					// 1 (an empty string) and separatedStr[1] exists whenever the marker is
					// present.
					if (!item.getTeaser().contains("</br>")){
					itemHolder.teaserView.setVisibility(View.VISIBLE);
					itemHolder.teaserView.setText(item.getTeaser());
					itemHolder.teaserView.setTextColor(Color.BLACK);
					// With no teaser text the title may use up to four lines.
					if (itemHolder.teaserView.getText().length() <= 0) {
						itemHolder.titleView.setMaxLines(4); 
					  }
					} else {
						String separatedStr[] = item.getTeaser().split("</br>", -1);
						itemHolder.teaserView.setVisibility(View.VISIBLE);
						itemHolder.teaserView.setText(separatedStr[0]);
						itemHolder.teaserView.setMaxLines(1);
						itemHolder.teaserView.setTextColor(Color.BLACK);
						if (itemHolder.teaserView.getText().length() <= 0) {
							itemHolder.titleView.setMaxLines(4); 
						}
						itemHolder.teaser2View.setText(separatedStr[1]);
						itemHolder.teaser2View.setMaxLines(1);
						itemHolder.teaser2View.setTextColor(Color.BLACK);
						itemHolder.teaser2View.setVisibility(View.VISIBLE);
					}
				}
                if (item.getDate() != null) {
                    Calendar c = item.getDate();

                    int day = c.get(Calendar.DAY_OF_MONTH);
                    String d = String.valueOf(day);
                    if (day < 10) {
                        d = "0" + day;   // 5 --> 05
                    }

                    // Calendar.MONTH counts from 0, so 1 is added. For 5 March 2024, d is "05", m
                    // is "03." and mi is "03".
                    int month = c.get(Calendar.MONTH) + 1;
                    String m = String.valueOf(month + ".");
                    if (month < 10) {
                        m = "0" + month + ".";   // 5 --> 05  ("05.")
                    }

                    String mi = String.valueOf(month);  //without dot
                    if (month < 10) {
                        mi = "0" + month;
                    }

                    int year = c.get(Calendar.YEAR);

                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);

                    String eventDate = "";

                    if (this.dateFormat.equals("dd.MMMM.yyyy")) {
                        String pattern1 = "dd.MMMM.yyyy";
                        String replace1 = pattern1.replace("dd", d);
                        String replace2 = replace1.replace("MMMM", m);
                        String replace3 = replace2.replace("yyyy", year + "");
                        eventDate = replace3.replaceAll("\\s+", "");    // no whitespace
                    } else if (this.dateFormat.equals("dd.MM.yyyy")) {
                        String pattern1 = "dd.MM.yyyy";
                        String replace1 = pattern1.replace("dd", d);
                        String replace2 = replace1.replace("MM", mi);
                        String replace3 = replace2.replace("yyyy", year + "");
                        eventDate = replace3.replaceAll("\\s+", "");    // no whitespace
                    } else if (this.dateFormat.equals("dd.MM HH:mm")) {
                        SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM HH:mm");
                        eventDate = sdf2.format(c.getTime());
                    }

                    String url = item.getImageUrl();

                    com.bumptech.glide.Glide.with(getContext())
                            .load(url)
                            .asBitmap()
                            .placeholder(R.mipmap.photo_default)
                            .error(R.mipmap.photo_default)
                            .into(itemHolder.imageView);

                    itemHolder.dateView.setText(eventDate);
                    itemHolder.dateView.setText(eventDate);
                    // The image view is shown only when the item has an image URL.
                    if (item.getImageUrl().length() > 0) {
                        itemHolder.imageView.setVisibility(View.VISIBLE);
                    } else {
                        itemHolder.imageView.setVisibility(View.GONE);
                    }
                }
			}else if (dateFormat.equals("icon")) {
				if (viewType.equals("banner")) {  // icons
					String url = item.getImageUrl();

					com.bumptech.glide.Glide.with(getContext())
							.load(url)
							.asBitmap()
							.placeholder(R.mipmap.photo_default)
							.error(R.mipmap.photo_default)
							.into(itemHolder.imageView);
					if (item.getImageUrl().length() <= 0) {
						itemHolder.imageView.setVisibility(View.VISIBLE);
					}
				}else if (viewType.equals("bildergalerie")) { //thumbnails for  "bildergalerie_item_view"
					// Gallery thumbnails are fixed at 100 by 100 with 5 px padding and cropped to
					// fill, using the item's bitmap.
					itemHolder.galleryImageView.setLayoutParams(new AbsListView.LayoutParams(100, 100));
					itemHolder.galleryImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					itemHolder.galleryImageView.setPadding(5, 5, 5, 5);
					itemHolder.galleryImageView.setImageBitmap(item.getImage());

				}else { // icons for "item_view_with_icon_date"
					itemHolder.titleWithIconView.setText(item.getTitle());
					itemHolder.teaserWithIconView.setText(item.getTeaser());
					itemHolder.monthView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(),R.color.colorPrimary));
					// This branch reads the date without a null check, so icon-and-date items must
					// carry a date.
					Calendar c = item.getDate();
					int day = c.get(Calendar.DAY_OF_MONTH);
					String d = String.valueOf(day);
					if (day < 10) {
						d = "0" + day;   // 5 --> 05
					}

					SimpleDateFormat month_date = new SimpleDateFormat("MMM");
					// Uses the default locale's short month name, keeps its first three characters
					// and removes dots. For example, "Mar" becomes "MAR" after toUpperCase. The
					// name must have at least three characters or substring throws.
					String month_name = month_date.format(c.getTime()).substring(0, 3).replace(".","");

					itemHolder.monthView.setText(month_name.toUpperCase());
					itemHolder.tagView.setText(d);

				}
			} else {
				
				titlePrefix = item.getTitlePrefix();
				itemHolder.titleView.setText(item.getTitle());
				itemHolder.titleView.setTextColor(Color.BLACK);
				
				if (itemType.equalsIgnoreCase("TitelVerlinkt")) {
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	                            RelativeLayout.LayoutParams.WRAP_CONTENT, 175);
					
					itemHolder.titleView.setGravity(Gravity.CENTER_VERTICAL);
					itemHolder.titleView.setPadding(40, 0, 0, 0);
					itemHolder.titleView.setLayoutParams(lp); 
					itemHolder.teaserView.setVisibility(View.GONE);
					itemHolder.dateView.setVisibility(View.GONE);

				} else {
					if (!item.getTeaser().contains("</br>")){
					itemHolder.teaserView.setVisibility(View.VISIBLE);
					itemHolder.teaserView.setText(item.getTeaser());
					itemHolder.teaserView.setTextColor(Color.BLACK);
						if (itemHolder.teaserView.getText().length() <= 0) {
							itemHolder.titleView.setMaxLines(4); 
						  }
					} else {
						String separatedStr[] = item.getTeaser().split("</br>", -1);
						itemHolder.teaserView.setVisibility(View.VISIBLE);
						itemHolder.teaserView.setText(separatedStr[0]);
						itemHolder.teaserView.setMaxLines(1);
						itemHolder.teaserView.setTextColor(Color.BLACK);
						
						if (itemHolder.teaserView.getText().length() <= 0) {
							itemHolder.titleView.setMaxLines(4); 
						  }
						itemHolder.teaser2View.setText(separatedStr[1]);
						itemHolder.teaser2View.setMaxLines(1);
						itemHolder.teaser2View.setTextColor(Color.BLACK);
						itemHolder.teaser2View.setVisibility(View.VISIBLE);
					}
				}
				
				// The date and image are updated only for items with a date, so rows without one
				// keep what the layout defines.
				if (item.getDate() != null) {
					Calendar c = item.getDate();

					int day = c.get(Calendar.DAY_OF_MONTH);
					String d = String.valueOf(day);
					if (day < 10) {
						d = "0" + day;   // 5 --> 05
					}

					int month = c.get(Calendar.MONTH) + 1;
					String m = String.valueOf(month + ".");
					if (month < 10) {
						m = "0" + month + ".";   // 5 --> 05  ("05.")
					}

					String mi = String.valueOf(month);  //without dot
					if (month < 10) {
						mi = "0" + month;
					}

					int year = c.get(Calendar.YEAR);

					int hour = c.get(Calendar.HOUR_OF_DAY);
					int minute = c.get(Calendar.MINUTE);

					String eventDate = "";

					if (dateFormat.equals("dd.MMMM.yyyy")) {
						String pattern1 = "dd.MMMM.yyyy";
						String replace1 = pattern1.replace("dd", d);
						String replace2 = replace1.replace("MMMM", m);
						String replace3 = replace2.replace("yyyy", year + "");
						eventDate = replace3.replaceAll("\\s+", "");    // no whitespace
					} else if (dateFormat.equals("dd.MM.yyyy")) {
						String pattern1 = "dd.MM.yyyy";
						String replace1 = pattern1.replace("dd", d);
						String replace2 = replace1.replace("MM", mi);
						String replace3 = replace2.replace("yyyy", year + "");
						eventDate = replace3.replaceAll("\\s+", "");    // no whitespace
					} else if (dateFormat.equals("dd.MM HH:mm")) {
						SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM HH:mm");
						eventDate  = sdf2.format(c.getTime());
					}

					String url = item.getImageUrl();
					// A URL containing "3x.png" loads the name with "3x" removed, for example
					// "pic3x.png" becomes "pic.png". The visibility check below still uses the
					// unchanged URL.
					url = url.replace("3x.png", ".png");	
					
					com.bumptech.glide.Glide.with(getContext())
							.load(url)
							.asBitmap()
							.placeholder(R.mipmap.photo_default)
							.error(R.mipmap.photo_default)
							.into(itemHolder.imageView);

					itemHolder.dateView.setText(eventDate);

					if (item.getImageUrl().length() > 0) {
						itemHolder.imageView.setVisibility(View.VISIBLE);
					} else {
						itemHolder.imageView.setVisibility(View.GONE);
					}

				}
			}

			itemHolder.rootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

                    // Clears search focus before navigating; the runnable checks again because it
                    // may run later.
                    if (searchView != null && searchView.hasFocus()){
                        searchView.clearFocus();  // Clear the focus
                    }

                    // runOnUiThread runs the runnable at once when called on the UI thread, as
                    // from this click, and otherwise posts it to that thread.
                    Runnable runnable = new Runnable() {

						@Override
						public void run() {

                            // Resets the shared selection index in MainActivity before leaving
                            // this list.
                            MainActivity.selectedPosition = 0;

                            if (searchView != null){
                                if (searchView.hasFocus()){
									searchView.clearFocus();  // Clear the focus before navigation
								}
							}
							
							android.support.v4.app.Fragment newFragment = null;
							final com.nortetra.app.android.GIPS.model.Item theItem = item;									
							FragmentTransaction ft;
							// Random fragment tag from 1 to 1000, used only when adding the new
							// fragment.
							int number = (int) (Math.random() * 1000 + 1);

							String menuTitle = " ";
							TextView titleBarTextView = (TextView) getActivity().findViewById(R.id.title_bar_text);

							// Items whose URL is "ohne" leave the title bar unchanged and, further
							// down, do not navigate.
							if (!theItem.getUrl().equalsIgnoreCase("ohne")){ //Apptitle item selected. Setting apptitle and item type isHauptmenu

								if (theItem.getUrl()!=null ){

									// For a URL without apptitle, a webpage item puts its title in
									// the title bar; other types except "bild" set it to a single
									// space.
									if (!theItem.getUrl().contains("apptitle")){
										if (theItem.getType().equals("webpage")){
											if (theItem.getTitle()!=null) {
												menuTitle = theItem.getTitle();
                                                titleBarTextView.setText(menuTitle);
											}
										}else if (!theItem.getType().equalsIgnoreCase("bild")){
											titleBarTextView.setText(menuTitle);
										}
									}else{
										// Each "&" segment must contain "=", or index 1 throws.
										// Only a segment named exactly apptitle, ignoring case,
										// matches. For example, "/x?a=1&apptitle=Mein%20Titel"
										// yields "Mein Titel", which also sets isMainMenu to true.
										String separatedStr[] = theItem.getUrl().split("&");
										Map<String, String> urlParameters = new HashMap();
										for ( String keyValue : separatedStr) {
											urlParameters.put(keyValue.split("=")[0], keyValue.split("=")[1]);
										}
										for ( String key : urlParameters.keySet()) {
											if(key.equalsIgnoreCase("apptitle")){
												String d = urlParameters.get(key);
												try {
													String returnValue = URLDecoder.decode(d, "ISO-8859-1");
													appTitle = returnValue;
													isMainMenu = true;
												} catch (UnsupportedEncodingException e1) {
													// If the charset is not supported, only "%20" is
													// turned into spaces.
													appTitle = d.replace("%20", " ");
												}

                                                titleBarTextView.setText(appTitle);
											}
										}
									}
								
								} 
							}

							// Checked after the title bar update, so without a network the title
							// may already have changed while no navigation happens.
							if (!isNetworkAvailable()) {
								Toast toast = Toast.makeText(getActivity().getApplicationContext(), "   Keine Netzverbindung.", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();

							} else {
								if (theItem.getUrl().equalsIgnoreCase("ohne")) { //if url is "ohne" do nothing when an item is selected
									
								} else {

									if (theItem.getUrl().equalsIgnoreCase("ohne")) { //if url is "ohne" do nothing when an item is selected
										
									} else {

										Bundle parameters = new Bundle();
										String context;
										// The context path segment comes from the item when set,
										// otherwise from the GIPS_CONTEXT resource.
										if (theItem.getContext().length() > 0){
											context = theItem.getContext();
										} else {
											context = getResources().getString(R.string.GIPS_CONTEXT);
										}
										
										ft = getActivity().getSupportFragmentManager().beginTransaction();
										// Full-text search links open another LiveSearchFragment.
										// A relative URL gets the base URL prefixed, and the new
										// list starts with isHauptMenu false.
										if(theItem.getUrl().contains("CMSVolltextsuche")){
											newFragment = new LiveSearchFragment();
											if (!theItem.getUrl().contains(getString(R.string.GIPS_BASE_URL))){
												bundleUrl = getString(R.string.GIPS_BASE_URL) + theItem.getUrl(); 	
											} else {
												bundleUrl = theItem.getUrl();
											}
											parameters.putString("m_url2", bundleUrl); 
											parameters.putString("title", webpage.getTitle());
											parameters.putString(urlKey, theItem.getUrl()); 
											parameters.putBoolean("isHauptMenu", false);

                                        }else{
                                            // Ticker entries match by substring and the other
                                            // types by case-insensitive equality; each builds a
                                            // ShowXMLAusgabe URL from mandant, context and item
                                            // id.
                                            if(theItem.getType().contains("tickereintrag")) {
                                                newFragment = new WebViewFragment2();
                                                bundleUrl = getString(R.string.GIPS_BASE_URL) + "/" + context + "/Gips?SessionMandant=" + theItem.getMandant() + "&Anwendung=CMSTICKEREINTRAG&Methode=ShowXMLAusgabe&RessourceID=" + theItem.getId() + StartViewAdapter.deviceQuery;
                                                parameters.putString("m_listeItemURL", bundleUrl);
                                                parameters.putBoolean("showActions", true);

											} else if(theItem.getType().equalsIgnoreCase("produkteintrag")) {								
												newFragment = new WebViewFragment2();
												bundleUrl = getString(R.string.GIPS_BASE_URL) + "/" + context + "/Gips?SessionMandant=" + theItem.getMandant() + "&Anwendung=CMSProdukteintrag&Methode=ShowXMLAusgabe&RessourceID=" + theItem.getId() + StartViewAdapter.deviceQuery;
												parameters.putString("m_listeItemURL", bundleUrl);
												parameters.putBoolean("showActions", true);

											} else if(theItem.getType().equalsIgnoreCase("formularpage")) {									
												newFragment = new FormularFragment();
												bundleUrl = getString(R.string.GIPS_BASE_URL) + "/" + context + "/Gips?SessionMandant=" + theItem.getMandant() + "&Anwendung=CMSWebpage&Methode=ShowXMLAusgabe&RessourceID=" + theItem.getId() + StartViewAdapter.deviceQuery;
												parameters.putString("url", bundleUrl);

											} else if(theItem.getType().equalsIgnoreCase("webpage")) {								
												newFragment = new WebViewFragment2();
												bundleUrl = getString(R.string.GIPS_BASE_URL) + "/" + context + "/Gips?SessionMandant=" + theItem.getMandant() + "&Anwendung=CMSWebpage&Methode=ShowXMLAusgabe&RessourceID=" + theItem.getId() + StartViewAdapter.deviceQuery;
												parameters.putString("m_listeItemURL", bundleUrl);
												parameters.putBoolean("showActions", true);

											} else if (theItem.getId() > 0) { // contains an ID
												if (theItem.getParams() != null && theItem.getParams().contains("Container.Children:0")){  
													newFragment = new LiveSearchFragment();
												} else {
													newFragment = new WebViewFragment2();	
													parameters.putBoolean("showActions", true);
												}
												bundleUrl = getString(R.string.GIPS_BASE_URL) + "/" + context + "/Gips?SessionMandant=" + theItem.getMandant() + "&Anwendung=" + theItem.getType() + "&Methode=ShowHTMLAusgabe&RessourceID=" + theItem.getId() + StartViewAdapter.deviceQuery;
												
												// For items with params, the static currentUrl is
												// switched to RefreshXMLAusgabe with the params
												// appended. The new list loads it, and the
												// back-stack naming below sees it too.
												if (theItem.getParams() != null && theItem.getParams().trim().length() > 0) { // Formularanfrage url2 !

													currentUrl = bundleUrl.replace("ShowHTMLAusgabe", "RefreshXMLAusgabe");
													String completeUrlQuerys ="";	
													urlParams = new LinkedHashMap<>();
													String querystringparams = theItem.getParams().trim(); 
														String[] arrparams = querystringparams.split("&");
														
														// Every non-empty pair must contain "=". Name and
														// value are encoded as ISO-8859-1, so
														// "Container.Children:0.BezirkId=12" is stored as
														// "Container.Children%3A0.BezirkId" with value "12",
														// and a space becomes "+".
														for (String nameValuePair : arrparams) { // loop on query string and get each pair of parameter = value
															String name, value;
															if (nameValuePair.length() > 0) {
																int idx = nameValuePair.indexOf("=");
																try {
																	name = URLEncoder.encode(nameValuePair.substring(0, idx), "ISO-8859-1");
																	value = URLEncoder.encode(nameValuePair.substring(idx + 1), "ISO-8859-1");
																	urlParams.put(name, value); // add parameter name and value in urlParameters map
															
																} catch (UnsupportedEncodingException e) {
																	continue;
																}
															}
														}
														
														for ( String key : urlParams.keySet()) {
															String rawKey = key;
															String rawValue = urlParams.get(key);
															completeUrlQuerys  += "&" + rawKey + "=" + rawValue;	
															// Compares against the encoded key, where ":" has
															// become "%3A".
															if(rawKey.contains("Container.Children%3A0.BezirkId")){ // remember the district id
																bezirkId = rawValue;
															}
														}
														
													
													currentUrl = currentUrl + completeUrlQuerys;
													// A new bundle is used, so the new fragment receives
													// only "m_url2" plus the common arguments added
													// below.
													parameters = new Bundle();
													// Publishes the district id so showReminderForm can
													// send it as AbfBezirkID.
													MainActivity.bezirkId = bezirkId;
													parameters.putString("m_url2", currentUrl);

												} else {
													newFragment = new WebViewFragment2();
													// Without params, the page text returned by
													// TextDownloadTask for bundleUrl is handed to a
													// WebViewFragment2 as "url2load".
													loadUrl = new TextDownloadTask().download(bundleUrl);
													parameters.putString("url2load", loadUrl);
													parameters.putBoolean("showActions", true);

												}
											} else { // does not contain ID

												if (theItem.getUrl().length() > 0) {
													String theUrl = theItem.getUrl();
													if (theItem.getUrl().contains("applocation=true")) {
														if (!(theUrl.startsWith("http://")) && !(theUrl.startsWith("https://"))) {
															theUrl = "http://" + theUrl;
														}
														if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
															Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(theUrl));
															LiveSearchFragment.this.startActivity(browserIntent);
														} else {
															if (theUrl.startsWith("/"))
																theUrl = getString(R.string.GIPS_BASE_URL) + theUrl + StartViewAdapter.deviceQuery;
															loadUrl = theUrl;
															bundleUrl = theUrl;
															parameters.putString("url", bundleUrl);
															parameters.putString("title", appTitle);
															parameters.putBoolean("isHauptmenu", isMainMenu);
															newFragment = new WebViewFragment();
														}
													}else {
														// A URL starting with "/" gets the base URL prefixed
														// and the device query appended before it goes to
														// the WebViewFragment.
														if (theUrl.startsWith("/"))
															theUrl = getString(R.string.GIPS_BASE_URL) + theUrl + StartViewAdapter.deviceQuery;
														loadUrl = theUrl;
														bundleUrl = theUrl;
														parameters.putString("url", bundleUrl);
														parameters.putString("title", appTitle);
														parameters.putBoolean("isHauptmenu", isMainMenu);
														newFragment = new WebViewFragment();
													}

												}
											
											}
										}
										
										pageTitle = theItem.getTitle();

										Calendar startDate = theItem.getDate();
										Calendar endDate = theItem.getEndDate();

										// Overwrites any "title" set above, so every destination
										// receives the tapped item's title.
										parameters.putString("title", pageTitle);
										parameters.putString("partner", "false");

										// Dates travel as epoch milliseconds and are included only
										// when the item has them.
										if (startDate != null) parameters.putLong("date", startDate.getTimeInMillis());
										if (endDate != null) parameters.putLong("enddate", endDate.getTimeInMillis());

										newFragment.setArguments(parameters);
										
										// Back-stack names: ticker and product entries use title +
										// "-tickereintragwebview". Others use the item title, or
										// the page title + "-refresh" when the static currentUrl
										// is a RefreshXMLAusgabe URL.
										if(theItem.getType().contains("tickereintrag") || theItem.getType().contains("produkteintrag")){
											 ft.addToBackStack(theItem.getTitle() + "-tickereintragwebview");	
										} else {
											if (!currentUrl.contains("RefreshXMLAusgabe")){
											ft.addToBackStack(theItem.getTitle());	
											} else {
												ft.addToBackStack(webpage.getTitle() + "-refresh"); // Formularanfrage url2 !
											}
										}

										if (currentUrl.contains("RefreshXMLAusgabe")){
                                            titleBarTextView.setText(webpage.getTitle());
										}
										
										// add() keeps this list underneath in content_frame; the
										// back-stack entry above lets back navigation remove the
										// new fragment.
										ft.add(R.id.content_frame, newFragment, String.valueOf(number)).commit();
									}
								}
							}
						}
					};
					getActivity().runOnUiThread(runnable); // it changes views, so it runs on the UI thread
				}
			});
		}

		/**
		 * Filters this section by a query. An empty or null query restores a full copy and shows
		 * the section. Otherwise it keeps items whose title or teaser contains the query, ignoring
		 * case, so "müll" matches "Restmüll". The section is hidden when nothing matches.
		 */
		@Override
		public void onResult(String query) {
			if (TextUtils.isEmpty(query)) {
				filteredItems = new ArrayList<com.nortetra.app.android.GIPS.model.Item>(items);
				setVisible(true);
			} else {
				filteredItems.clear();

				for (com.nortetra.app.android.GIPS.model.Item item : items) {
					if (item.getTitle().toLowerCase().contains(query.toLowerCase()) || item.getTeaser().toLowerCase().contains(query.toLowerCase())) {
						filteredItems.add(item);
					}
				}

				if (filteredItems.isEmpty()) {
					setVisible(false);
				} else {
					setVisible(true);
				}
			}
		}

		@Override
		public int getContentItemsTotal() {
			// Counts the filtered list, so hidden matches never produce row positions.
			return filteredItems.size();
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new ListHeaderViewHolder(view);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		
		// Clearing focus before the request removes the focus from the search field.
		searchView.clearFocus();

		// lastQuery changes before the request, so submitting the same text again is ignored
		// whatever the result of this load.
		if (!lastQuery.equalsIgnoreCase(query)){
			
			lastQuery = query;
			String decodedText = query;;
		
		try {
			// Encodes the query for the URL, for example "Gelbe Tonne" becomes "Gelbe+Tonne"; if
			// encoding fails the raw text is used.
			decodedText = URLEncoder.encode(query, "ISO-8859-1");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		this.adapter = new SectionedRecyclerViewAdapter();
		try {
			// The static currentUrl becomes the search URL, so a later swipe refresh repeats this
			// search. The suche_template resource is inserted before the search term.
			currentUrl = getString(R.string.GIPS_BASE_URL) + "/" + this.getResources().getString(R.string.GIPS_CONTEXT) + "/" + this.getResources().getString(R.string.GIPS_SERVLET) + "?SessionMandant=" + this.getResources().getString(R.string.GIPS_MANDANT) + "&Anwendung=CMSVolltextsuche&Methode=Suchen&RessourceID=0" + this.getResources().getString(R.string.suche_template) + "&Suchkriterium1=" + decodedText + StartViewAdapter.deviceQuery;
			URL url = new URL(currentUrl);
			DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

			this.document = dBuilder.parse(new InputSource(url.openStream()));
			this.document.getDocumentElement().normalize();
			Node node = XmlNodes.findNode("cms:webpage", document.getElementsByTagName("cms:webpage"));
			webpage = new com.nortetra.app.android.GIPS.model.Screen(node);	
		} catch (Exception e) {
			// on failure, go back to the start view
			Intent intent = new Intent(getActivity().getApplicationContext(), StartViewAdapter.class);
			startActivity(intent);
			return true;
			
		}
		
		if (currentUrl.contains("RefreshXMLAusgabe")){
            needsRefresh = true;
        }
		try {
			// As in the refresh listener, get() makes sure parseItems has filled items before the
			// sections are built.
			new PageLoadTask().execute().get();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			return true;
		} catch (ExecutionException e1) {
			e1.printStackTrace();
			return true;
		}
		
		List<com.nortetra.app.android.GIPS.model.Section> adapters = new ArrayList<com.nortetra.app.android.GIPS.model.Section>();	
			
		// Builds sections with the same header and layout rules as the refresh listener; a change
		// to those rules has to be made in both places.
		for (com.nortetra.app.android.GIPS.model.Section section : items) {
			
			adapters.add(section);

					List<com.nortetra.app.android.GIPS.model.Item> someItems = new ArrayList<com.nortetra.app.android.GIPS.model.Item>();
					for (int j = 0; j < section.getItems().size(); j++) {
						someItems.add((com.nortetra.app.android.GIPS.model.Item) section.getItems().get(j));
					}
					
					String skin = section.getDateFormat();
					String fontName = section.getSkin();
					String viewType = section.getType();
					String headerTitle = section.getTitle();
					
					if (section.getItems().size() > 0 && headerTitle.length() <= 0 && !fontName.equalsIgnoreCase("TitelVerlinkt") && !webpage.getTitle().equalsIgnoreCase("startseite")  
							&& !section.getSkin().equalsIgnoreCase("Banner") && !section.getType().equalsIgnoreCase("banner") ) {
						headerTitle = webpage.getTitle();
					}

					int layoutId = R.layout.item_view;
					
					if (section.getItems().size() > 0){
						if (section.getSkin().equalsIgnoreCase("Banner") || section.getType().equalsIgnoreCase("banner")) {
							layoutId = R.layout.banner_view;
						} else if (section.getType().equalsIgnoreCase("produktliste")){
							layoutId = R.layout.item_view_product;
						} else if  (section.getDateFormat().equals("icon")) {  
								if (section.getType().equals("bildergalerie")) {
									layoutId = R.layout.bild_item_view;
								} else { 
									layoutId = R.layout.item_view_with_icon_date; 
								}
						} else {
							layoutId = R.layout.item_view;
						}
					}

					ItemListAdapter itemAdapter = new ItemListAdapter(headerTitle, someItems, layoutId, skin, fontName, viewType);

					if (fontName.equalsIgnoreCase("TitelVerlinkt")) {
						itemAdapter.setHasHeader(false);
					}
					adapter.addSection(itemAdapter);
		}
		
		// Rebinds the RecyclerView with a new layout manager and the new adapter, so the results
		// start at the top.
		layoutManager = new LinearLayoutManager(getContext());
		RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.live_recyclerview);
		rv.setItemAnimator(new DefaultItemAnimator());
		rv.setLayoutManager(layoutManager);
		rv.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
		rv.setAdapter(adapter);
		
		}
		
		// Returning true marks the submit as handled by this fragment.
		return true;

	}


	@Override
	public boolean onQueryTextChange(String s) {
		// Text changes do nothing; a search runs only on submit.
		return true;
	}
	

	/**
	 * Runs parseItems in doInBackground. Callers wait for it with get(), so items and the flags
	 * set by parseItems are complete once get() returns. onPreExecute and onLoaded do nothing.
	 */
	private class PageLoadTask extends AsyncTask {
		protected Void pageLoader(Object... args) {
			parseItems();
			return null;
		}

		protected void onLoaded(Void result) {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			return pageLoader(arg0);
		}

		@Override
		protected void onPostExecute(Object result1) {
			Void result = (Void) result1;
			onLoaded(result);
		}
	}
	

	

	/**
	 * Requires document and webpage from the same load. It fills items with one Section per
	 * cms:wpe element, sets header titles, and sets the reminder flags that the options menu
	 * reads.
	 */
	protected void parseItems() {


		pageName = webpage.getTitle();

		NodeList wpes = document.getElementsByTagName("cms:wpe");
		items = new com.nortetra.app.android.GIPS.model.Section[wpes.getLength()];
		listItems = new ArticleListAdapter[wpes.getLength()];


		for (int i = 0; i < wpes.getLength(); i++) {
			Node node = wpes.item(i);
			try {
				// A ParseException from the Section constructor is only printed, and the loop
				// continues with the next statements.
				items[i] = new com.nortetra.app.android.GIPS.model.Section(node);
			} catch (ParseException e) {
				System.out.println("XML Pasing Exception = " + e);
			}

			 // Untitled sections take the page title, except Banner-skinned ones, which stay
			 // untitled.
			 if (items[i].getTitle().length() <= 0 && !items[i].getSkin().equalsIgnoreCase("Banner")){
				// if the section has no title, use the webpage title
				items[i].setTitle(webpage.getTitle());
			 }

			// Checks the first section on every pass. Each flag is cleared once handled, so
			// showInfoButton or bezirkId is set only once per load, and the options menu is
			// enabled every time.
			if (items[0].getEditReminders()){
                items[0].setEditReminders(false);
				showInfoButton = true;
                setHasOptionsMenu(true);
			} else if (items[0].getAddReminders()){
				items[0].setAddReminders(false);
                setHasOptionsMenu(true);
                // A first section that adds reminders provides the district id.
                bezirkId = String.valueOf(items[0].getId());
			} else {
                setHasOptionsMenu(true);
            }

			if (items[i].getItems().size() > 0) { 
				// A section whose first item is titled "Weitere Veranstaltungen" loses its own
				// title.
				if (((com.nortetra.app.android.GIPS.model.Item) items[i].getItems().get(0)).getTitle().equalsIgnoreCase("Weitere Veranstaltungen")) {
					items[i].setTitle("");
				}
			}
			// Sections at index 0 and 1 keep a title equal to the page title.
			if (i > 1) { // drop a section title that repeats the page title
				if (items[i].getItems().size() > 0) { 
					if (items[i].getTitle().equalsIgnoreCase(webpage.getTitle())) {
					items[i].setTitle("");
				}
			}
		      }
		}
	}
	
	
	private void showReminderForm(){
		// Opens the form only when UAirship has a non-empty channel id and notifications are
		// enabled; otherwise an explanatory dialog is shown.
		if (UAirship.shared().getPushManager().getChannelId()!= null && UAirship.shared().getPushManager().getChannelId().length() > 0 && UAirship.shared().getPushManager().getUserNotificationsEnabled()){	
			try {
				String baseurl = getString(R.string.GIPS_BASE_URL);
				String bezirkid = MainActivity.bezirkId;
				// The form URL carries the district id from MainActivity and the push channel id
				// as PushToken.
				String url = baseurl 
						+ "/" + getResources().getString(R.string.GIPS_CONTEXT) + "/" + getResources().getString(R.string.GIPS_SERVLET) + "?SessionMandant=" + getResources().getString(R.string.GIPS_MANDANT)
						+ "&Anwendung=AbfuhrkalenderErinnerung&Methode=ShowXMLAusgabe"
						+ "&AbfBezirkID=" + bezirkid
						+ "&PushToken=" + UAirship.shared().getPushManager().getChannelId() + StartViewAdapter.deviceQuery; 

				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				android.support.v4.app.Fragment newFormFragment = new FormView();
				Bundle args = new Bundle();

				args.putString("url", url);
				args.putString("id", String.valueOf(webpage.getId()));
				// put Bundle in fragment
				newFormFragment.setArguments(args);
				// The back-stack entry lets back navigation remove the form fragment, which is
				// tagged with the page title.
				ft.addToBackStack(webpage.getTitle() + "-erinnerungsformular");
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

				ft.add(R.id.content_frame, newFormFragment, webpage.getTitle());
				ft.commit();
			} catch (NullPointerException e) {  }
		} else {
			
			// Shown when no push channel is available or notifications are off; its button only
			// closes it.
			final Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.erinnerungen_nicht_moglich);
		
			Button dialogButtonClose = (Button) dialog.findViewById(R.id.keinAPIDdialogButtonClose);
			dialogButtonClose.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}	
	}
	
	/**
	 * With a push channel and notifications enabled, builds the reminder dialog whose buttons show
	 * or delete the reminders registered for this channel. Otherwise it builds the same
	 * explanatory dialog as showReminderForm. Either way the dialog is shown at the end.
	 */
	private void showReminderDialog(){
		
		final Dialog dialog;
		if (UAirship.shared().getPushManager().getChannelId() != null && UAirship.shared().getPushManager().getChannelId().length() > 0 && UAirship.shared().getPushManager().getUserNotificationsEnabled()){
		 dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.erinnerungen_layout);
		
		Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
		dialogButtonOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				String baseurl = getString(R.string.GIPS_BASE_URL);
			
				String url = baseurl 
						+ "/" + getResources().getString(R.string.GIPS_CONTEXT) + "/" + getResources().getString(R.string.GIPS_SERVLET) + "?SessionMandant=" + getResources().getString(R.string.GIPS_MANDANT)
							+ "&Anwendung=AbfuhrkalenderErinnerung&Methode=ErinnerungAnzeigenXML"
							+ "&PushToken=" + UAirship.shared().getPushManager().getChannelId() + StartViewAdapter.deviceQuery;
				
				// Fetches the reminders registered for the push channel; the response must contain
				// "infomessage", which is read below.
				responseMap = WebpageXmlParser.parseWebpage(url);
				
				// Dismisses the outer dialog; the local declared on the next line shadows it only
				// from that point on.
				dialog.dismiss();
				
				final Dialog dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.erinnerungen_antwort);
			
				Button dialogButtonClose = (Button) dialog.findViewById(R.id.responsedialogButtonClose);
				dialogButtonClose.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				TextView textview = (TextView) dialog.findViewById(R.id.erinnerung_response_title);
				textview.setText(responseMap.get("infotitle"));
				
				TextView textviewMessage = (TextView) dialog.findViewById(R.id.erinnerung_response_message);
				// Starts a new line before a district after a comma, for example "Restmüll, Bezirk
				// Nord" becomes "Restmüll,\nBezirk Nord".
				String responseMessage = responseMap.get("infomessage").replaceAll(",\\sBezirk", ",\nBezirk");	
				textviewMessage.setText(responseMessage);
				
				dialog.show();
			}
		});
		
		Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
		dialogButtonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				String baseurl = getString(R.string.GIPS_BASE_URL);

				String url = baseurl + "/" + getResources().getString(R.string.GIPS_CONTEXT) + "/" + getResources().getString(R.string.GIPS_SERVLET) + "?SessionMandant=" + getResources().getString(R.string.GIPS_MANDANT)
						+ "&Anwendung=AbfuhrkalenderErinnerung&Methode=ErinnerungLoeschenXML"
						+ "&PushToken=" + UAirship.shared().getPushManager().getChannelId() + StartViewAdapter.deviceQuery;
				
				// Sends the delete request for this channel and shows the server's answer in a
				// separate dialog before closing the first one.
				responseMap = WebpageXmlParser.parseWebpage(url);
				
				final Dialog responseDialog = new Dialog(getActivity());
				responseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				responseDialog.setContentView(R.layout.erinnerungen_antwort);
			
				Button dialogButtonClose = (Button) responseDialog.findViewById(R.id.responsedialogButtonClose);
				dialogButtonClose.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						responseDialog.dismiss();
					}
				});
				
				TextView textview = (TextView) responseDialog.findViewById(R.id.erinnerung_response_title);
				textview.setText(responseMap.get("infotitle"));
				
				TextView textviewMessage = (TextView) responseDialog.findViewById(R.id.erinnerung_response_message);
				String responseMessage = responseMap.get("infomessage");
				textviewMessage.setText(responseMessage);
				
				responseDialog.show();
				Log.i("url", url);
				dialog.dismiss();
			}
		});
		
		// The close button only dismisses the dialog without sending a request.
		Button dialogButtonClose = (Button) dialog.findViewById(R.id.dialogButtonClose);
		dialogButtonClose.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	} else {
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.erinnerungen_nicht_moglich);
	
		Button dialogButtonClose = (Button) dialog.findViewById(R.id.keinAPIDdialogButtonClose);
		dialogButtonClose.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
		// Shows whichever dialog the branch above built.
		dialog.show();	
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
	}
	
}
