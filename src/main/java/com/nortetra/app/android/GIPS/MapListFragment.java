/*
 * Shows the locations from a CMS XML feed as coloured pins on a map, each with an info window that
 * can open a detail page or start navigation in an external maps app. onCreateView checks the
 * network, loads and parses the XML named by the "url" argument into document, and requests the
 * map asynchronously. onMapReady then starts MarkerLoadTask, which parses the document off the UI
 * thread into parallel lists indexed by location. On completion the task posts marker building,
 * info window wiring and camera fitting to the UI thread. The lists, markers and info window views
 * are fields shared between these steps, so marker building must follow parsing.
 */
package com.nortetra.app.android.GIPS;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nortetra.app.android.GIPS.model.Event;
import com.nortetra.app.android.GIPS.model.ImageTeaser;
import com.nortetra.app.android.GIPS.utils.MapWrapperLayout;
import com.nortetra.app.android.GIPS.utils.TouchFeedbackListener;
import com.nortetra.app.android.GIPS.utils.XmlParser;
import com.nortetra.app.android.gips.twl.R;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MapListFragment extends Fragment  implements OnMapReadyCallback {
	/**
	 * XML source taken from the "url" argument; it is parsed in onCreateView and logged again when
	 * markers are built.
	 */
	private String url;
	private Document document;
    /**
     * Parallel lists filled by parseLocations; index i in each list belongs to the i-th
     * cms:location node, and showMarkers reads them all by that same index.
     */
    private List<String> addresses;
    private List<String> coordinates;
	private List<String> offers;
	private List<String> partners;
    private List<String> titles;
    private List<String> subtitles;
    private List<String> colors;
    /**
     * Holds the marker most recently added, so the colouring step right after creation can set its
     * icon.
     */
    private Marker selectedMarker;
    protected View rootView;
	/**
	 * Looked up from the activity when markers are built, then given the map and, for each shown
	 * window, the marker and the shared info window view.
	 */
	MapWrapperLayout mapWrapper;
    /**
     * One info window view, inflated once and refilled for whichever marker is shown; the two
     * listeners below are re-bound to that marker each time.
     */
    private ViewGroup infoWindow;
    private TextView titleView;
    private TextView snippetView;
    private Button detailButton;
    private Button navigationButton;
    private TouchFeedbackListener detailListener;
    private TouchFeedbackListener navigationListener;
    /**
     * All refs of all locations, appended in location order.
     */
    protected List<ImageTeaser> offerItems;
	/**
	 * One Event per cms:location node, at the same index as the parallel lists.
	 */
	protected Event[] locations;
    protected Handler handler;

	/**
	 * Returns true only when an active network exists and reports itself connected; no network or
	 * a detached activity gives false.
	 */
	private boolean isNetworkAvailable() {
        boolean isAvailable = false;
        try {
		    ConnectivityManager conManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		    if (networkInfo != null && networkInfo.isConnected()) {
		    	isAvailable = true;
		    }
        } catch (NullPointerException e) {
            // Activity not attached
        }
		return isAvailable;
	}

	/**
	 * Converts density-independent pixels to pixels, rounding to nearest by adding 0.5 before the
	 * cast truncates; e.g. at density 2.0, 59 dp gives 59*2+0.5 = 118.5, cast to 118.
	 */
	public static int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

    SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     *  Marker being loaded and displayed onto the map
     */
    protected List<Marker> markers;

    /**
     * Builds a pin icon tinted to color: the marker drawable is scaled to 70x125 px and drawn onto
     * itself through a LightingColorFilter with zero add, so each channel is multiplied by the
     * colour's channel; white areas take the colour exactly and black stays black.
     */
    private Bitmap createMarkerBitmap(int color){
        Bitmap markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_marker);
        markerBitmap = Bitmap.createScaledBitmap(markerBitmap, 70, 125, true);

        Paint p = new Paint();
        ColorFilter filter = new LightingColorFilter(color, 0);
        p.setColorFilter(filter);

        Canvas canvas = new Canvas(markerBitmap);
        canvas.drawBitmap(markerBitmap, 0, 0, p);

        return markerBitmap;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 300: {
                Log.i("Permission Request: ",  (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ?
                        "Permission granted": "Permission denied");
                break;
            }
            case 400: {
                Log.i("Permission Request: ", (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ?
                        "Permission granted" :  "Permission denied");
                break;
            }
            default: break;
        }
    }

    /**
     * Metohde, die Einstellungen und Favoriten im Menü ausblendet
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // If any of the three items is missing from the inflated menu, the resulting
        // NullPointerException turns the options menu off for this fragment.
        try {
            MenuItem settingsItem = menu.findItem(R.id.action_settings);
            settingsItem.setVisible(false);
            MenuItem actionFavoriteItem = menu.findItem(R.id.action_favorite);
            MenuItem actionEmptyItem = menu.findItem(R.id.action_empty);
            settingsItem.setVisible(false);
            actionFavoriteItem.setVisible(false);
            actionEmptyItem.setVisible(true);
        } catch(NullPointerException e) {
            setHasOptionsMenu(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means only the items of R.menu.main are shown, whatever the menu held
        // before.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main, menu);
    }

    /**
     * Startet das Laden der Marker und zeigt die eigene Position an
     * @param map die geladene Karte
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap map) {
        // Stored before the task starts, because the marker code that runs after parsing draws on
        // this map.
        googleMap = map;

        // Parse locations from document
        MarkerLoadTask loader = new MarkerLoadTask();
        loader.setFragment(this);
        // Parsing runs in doInBackground; markers are added after onPostExecute only when a
        // document was loaded.
        loader.execute(new String[0]);

        // Show user's position
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Reached only when neither fine nor coarse location is granted; both are requested,
            // with codes that onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    300);
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    400);
        } else googleMap.setMyLocationEnabled(true);
    }


    /**
     * Returning true suppresses the map's default click handling; instead the info window is shown
     * and the camera jumps, without animation, to centre the marker.
     */
    GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            marker.showInfoWindow();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(marker.getPosition());
            googleMap.moveCamera(cameraUpdate);
            return true;
        }
    };

    /**
     * Reads every cms:location element of document into locations and the parallel lists. Title,
     * subtitle, colour and coordinates come from Event getters. Partner, address and offer come
     * from fields whose label contains Partner, Adresse or Angebot, and are inserted at index i.
     * The refs of all locations are collected into offerItems in order.
     */
    public void parseLocations() {
        NodeList nodes = document.getElementsByTagName("cms:location");

        titles = new ArrayList<>();
        subtitles = new ArrayList<>();
        locations = new Event[nodes.getLength()];
        partners = new ArrayList<>(nodes.getLength());
        titles = new ArrayList<>(nodes.getLength());
        addresses = new ArrayList<>(nodes.getLength());
        offers = new ArrayList<>(nodes.getLength());
        coordinates = new ArrayList<>(nodes.getLength());
        colors = new ArrayList<>(nodes.getLength());
        offerItems = new ArrayList<>(nodes.getLength());


        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            locations[i] = new Event(node);

            titles.add(locations[i].getListLabel());
            subtitles.add(locations[i].getLocation());
            colors.add(locations[i].getColor());
            coordinates.add(locations[i].getCoordinates());

            // Get fields of the current node
            for (int j = 0; j < locations[i].getFields().size(); j++) {

                // Labels are matched by substring, so any label containing Partner counts as
                // partner; only the first matching test applies to a field.
                if (locations[i].getFields().get(j).getLabel().contains("Partner")) {
                    partners.add(i, locations[i].getFields().get(j).getValue());
                } else if (locations[i].getFields().get(j).getLabel().contains("Adresse")) {
                    addresses.add(i, locations[i].getFields().get(j).getValue());
                } else if (locations[i].getFields().get(j).getLabel().contains("Angebot")) {
                    offers.add(i, locations[i].getFields().get(j).getValue());
                }

                // In Case there is no offer for this partner
                if (this.partners.size() > offers.size()) {
                    // Checked after every field, so as soon as partners runs ahead of offers, a
                    // blank placeholder keeps offers.get(i) paired with partners.get(i) for the
                    // marker title built later.
                    offers.add(i, " ");
                }
            }

            // Every ref is collected here, but a marker uses only the first ref's id and type.
            for (int j = 0; j < locations[i].getRefs().size(); j++) {
                offerItems.add(locations[i].getRefs().get(j));
            }
        }
    }

    /**
     * doInBackground calls loadLocations, which parses the document off the UI thread, and
     * onPostExecute passes the Boolean result to onLoadFinished on the UI thread.
     */
    private class MarkerLoadTask extends AsyncTask {
        Fragment fragment;

        protected Boolean loadLocations(String... params) {
            // No document means the XML failed to load; false stops onLoadFinished before any
            // marker work.
            if (document == null) return false;
            parseLocations();
            return true;
        }

        /**
         * Builds all markers, the info window views, their listeners and the camera position in
         * one Runnable posted to uiHandler, because map and view calls belong on the UI thread.
         */
        public void showMarkers(Handler uiHandler) {
            // Load the markers async
            final String gipsContext = getResources().getString(R.string.GIPS_CONTEXT);
            Thread loadMarkers = new Thread(){
                public void run(){
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            markers = new ArrayList<>();
                            mapWrapper = (MapWrapperLayout) getActivity().findViewById(R.id.map_relative_layout);
                            Log.i("MapListView", url);
                            // Set when exactly one marker is placed, so the camera is zoomed in
                            // after fitting the bounds.
                            boolean single = false;

                            // Iterates by addresses.size(), so every index below that must also
                            // exist in coordinates, colors, partners, offers and locations.
                            for (int i = 0; i < addresses.size(); i++) {
                                // Coordinates are "lat,lng", e.g. "48.1,11.5" becomes
                                // ["48.1","11.5"]; an empty part skips the location.
                                String[] latlng = coordinates.get(i).split(",");

                                // Create a marker for this pin
                                if (latlng[0].length() > 0 && latlng[1].length() > 0) {
                                    // Markers with refs carry partner|offer|address as title and
                                    // refId|refType as snippet. Others get partner|offer and no
                                    // snippet, which later makes the detail button do nothing.
                                    if (locations[i].getRefs().size() > 0) {
                                        selectedMarker = googleMap.addMarker(new MarkerOptions()
                                                .position(new LatLng(Double.valueOf(latlng[0]), Double.valueOf(latlng[1])))
                                                .title(partners.get(i)+"|"+offers.get(i)+"|"+addresses.get(i))
                                                .draggable(true)
                                                .snippet(locations[i].getRefs().get(0).getId()+"|"+locations[i].getRefs().get(0).getType())
                                        );

                                    } else {
                                        selectedMarker = googleMap.addMarker(new MarkerOptions()
                                                .position(new LatLng(Double.valueOf(latlng[0]), Double.valueOf(latlng[1])))
                                                .title(partners.get(i)+"|"+offers.get(i))
                                                .draggable(true)
                                        );
                                    }
                                }
                                else continue; // no coordinates: no marker, so none to colour or list

                                // Colours are stored as hex digits without '#', e.g. "FF8800" is
                                // parsed as #FF8800; an empty colour keeps the default pin.
                                if (colors.get(i).length() > 0) {
                                    int selectedColor = Color.parseColor("#" + colors.get(i));
                                    Bitmap markerBitmap = createMarkerBitmap(selectedColor);
                                    selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                                }

                                // Only placed markers are listed, so the camera bounds below cover
                                // just those.
                                markers.add(selectedMarker);
                            }
                            // Let the wrapper layout route touches on the map to the info window buttons
                            mapWrapper.setMap(googleMap, dpToPx(getActivity(), 59));

                            // Set the map markers listener
                            infoWindow = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.map_infowindow, null);
                            // Views inside the shared info window; getInfoContents rewrites their
                            // text for each marker.
                            titleView = (TextView)infoWindow.findViewById(R.id.title);
                            snippetView = (TextView)infoWindow.findViewById(R.id.snippet);
                            detailButton = ((Button)infoWindow.findViewById(R.id.b_mapDetail));
                            navigationButton = ((Button)infoWindow.findViewById(R.id.b_mapNavigation));
                            // Acts only for markers that have a snippet, i.e. those built with a
                            // ref, and opens WebViewFragment2 on top of content_frame.
                            detailListener = new TouchFeedbackListener(detailButton, getResources().getDrawable(R.drawable.icon_about), getResources().getDrawable(R.drawable.icon_about)) {
                                @Override
                                protected void onTap(View v, Marker marker) {
                                    if (marker.getSnippet() != null && marker.getSnippet().length() > 0) {
                                        // Hide the info window
                                        marker.hideInfoWindow();

                                        // Show web view fragment
                                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                        Fragment fragment = new WebViewFragment2();
                                        Bundle fragBundle = new Bundle();
                                        String partner = "";
                                        String resourceID = "";

                                        // The -1 limit keeps trailing empty parts. The snippet is
                                        // refId|refType, so [0] becomes RessourceID and [1] is
                                        // appended to the Anwendung=CMS parameter; e.g. type X
                                        // gives Anwendung=CMSX.
                                        String[] mediaIDString = marker.getSnippet().split("\\|", -1);
                                        if (mediaIDString.length > 0) {
                                            resourceID = mediaIDString[0];
                                            partner = mediaIDString[1];
                                        }

                                        fragBundle.putString("m_listeItemURL", getString(R.string.GIPS_BASE_URL) + "/" + gipsContext + "/Gips?" + "SessionMandant=" + getResources().getString(R.string.GIPS_MANDANT) + "&Anwendung=CMS" + partner + "&Methode=ShowXMLAusgabe&RessourceID=" + resourceID + StartViewAdapter.deviceQuery);

                                        // The first part of the title is the partner name, used as
                                        // the screen title and in the back-stack name.
                                        String[] titleSplit = marker.getTitle().split("\\|");
                                        String title = titleSplit[0];

                                        fragBundle.putString("title", title);
                                        fragBundle.putString("partner", "false");
                                        fragment.setArguments(fragBundle);

                                        // The fragment is added rather than replaced, with a
                                        // random tag from 1 to 1000, so the map stays underneath
                                        // and Back returns to it.
                                        ft.addToBackStack(title+"-tickereintrag");
                                        ft.add(R.id.content_frame, fragment,
                                                String.valueOf((int) (Math.random() * 1000)+1)).commit();
                                    }
                                }
                            };
                            detailButton.setOnTouchListener(detailListener);

                            // Opens an ACTION_VIEW intent with the marker's latitude and longitude
                            // as destination, addressed by class name to the maps app's activity;
                            // a NullPointerException is reported with the ERROR_NAV toast.
                            navigationListener = new TouchFeedbackListener(navigationButton, getResources().getDrawable(R.drawable.icon_about), getResources().getDrawable(R.drawable.icon_about)) {
                                @Override
                                protected void onTap(View v, Marker marker) {
                                    // Trigger native Maps navigation to this marker

                                    try {
                                        // Hide the info window
                                        marker.hideInfoWindow();
                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                                Uri.parse("http://maps.google.com/maps?daddr=" + marker.getPosition().latitude + "," + marker.getPosition().longitude));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                                        startActivity(intent);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.ERROR_NAV), Toast.LENGTH_LONG).show();
                                    }
                                }
                            };
                            navigationButton.setOnTouchListener(navigationListener);

                            // HACK: Use customized info window, forwarding touch events to buttons
                            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                // Called when a marker's window is shown. It fills the shared
                                // views from the title, binds both listeners and the wrapper to
                                // this marker, and returns the shared view as the window content.
                                @Override
                                public View getInfoContents(Marker marker) {
                                    // Title holds partner, offer and, if present, address separated by '|'
                                    String[] info = marker.getTitle().split("\\|");
                                    titleView.setText(info[0]);
                                    titleView.setTextColor(Color.BLACK);
                                    // split without a limit drops trailing empty parts. Two parts
                                    // show the offer under "Aktion:"; three parts show the address
                                    // instead, e.g. "Shop|10% off|Main St 1" shows Main St 1.
                                    if (info.length == 2) {
                                        snippetView.setText("Aktion: \n"+info[1]);
                                    } else if (info.length == 3) {
                                        snippetView.setText(info[2]);
                                    }
                                    navigationListener.setMarker(marker);
                                    detailListener.setMarker(marker);
                                    mapWrapper.setMarker(marker, infoWindow);
                                    marker.hideInfoWindow();
                                    return infoWindow;
                                }
                                // Returning null keeps the default window frame and places the
                                // view from getInfoContents inside it.
                                @Override
                                public View getInfoWindow(Marker marker) {
                                    // No custom content for the info window
                                    return null;
                                }
                            });

                            // Set camera
                            if (markers.size() == 0) return;
                            // The early return above matters, because building bounds from no
                            // points fails.
                            LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder() ;
                            for (Marker marker : markers) {
                                boundBuilder.include(marker.getPosition());
                            }

                            // Bounds are fitted with 150 px padding. A single marker is re-fitted
                            // alone with 300 px padding and then zoomed to 13.5, since the bounds
                            // of one point would zoom to the closest level.
                            int padding = 150;
                            LatLngBounds bounds = boundBuilder.build();
                            double zoom_level = 13.5;
                            if (markers.size() == 1) {
                                boundBuilder = new LatLngBounds.Builder() ;
                                boundBuilder.include(markers.get(0).getPosition());
                                bounds = boundBuilder.build();
                                // With only one marker, its window is opened straight away.
                                markers.get(0).showInfoWindow();
                                single = true;
                                padding = 300;
                            }

                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                            googleMap.moveCamera(cameraUpdate);

                            if (single) {
                                googleMap.animateCamera(CameraUpdateFactory.zoomTo((float) zoom_level));
                            }

                            // Registered last, after all markers and the info window adapter
                            // exist.
                            googleMap.setOnMarkerClickListener(markerClickListener);
                        }
                    });
                }
            };
            // run() is called directly rather than start(), so no new thread is created; the body
            // only posts the Runnable to uiHandler.
            loadMarkers.run();
        }

        void setFragment(Fragment fragment) {this.fragment = fragment;}

        /**
         * Runs on the UI thread from onPostExecute, so the Handler created here belongs to the
         * main looper.
         */
        protected void onLoadFinished(Boolean done) {
            if (!done) return;
            Handler uiHandler =  new Handler();
            showMarkers(uiHandler);
        }

        @Override
        protected Object doInBackground(Object[] params) {return loadLocations((String[]) params);}

        @Override
        protected void onPostExecute(Object result) {onLoadFinished((Boolean) result);}

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler();

        // Without a connection the hosting activity is finished and no view is returned.
        if (!isNetworkAvailable()) {
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "   Keine Netzverbindung.",  Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            getActivity().finish();
            return null;
        }

        try {
            // If inflation fails, rootView keeps the view from an earlier call, and that view is
            // returned.
            rootView = inflater.inflate(R.layout.map_fragment_activity, container, false);
        } catch (InflateException e) {
            /* Map is already there, just return view as it is */
        }

        setHasOptionsMenu(true);
        MainActivity.selectedPosition = 0;
        // Requires an arguments bundle; without one this line throws.
        url = getArguments().getString("url");

        // Parse the document
        try {
            // Any failure here is only printed and leaves document null, which later makes
            // MarkerLoadTask skip marker creation.
            XmlParser parser = new XmlParser();
            parser.load(url);
            InputSource inputSource = new InputSource(url);
            document = parser.parse(inputSource);
        } catch (Exception e) {
            System.out.println("XML Pasing Excpetion at MapList = " + e);
        }

        // Find the floating action button and hide it
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        // Get a handle on SupportManager to get the mapFragment
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()
                .getApplicationContext());
        // A non-zero status means Play services are unusable: an error dialog is shown and the map
        // is never requested, so no markers load.
        if (status != 0) { // Google Play Services are not available
            int requestCode = 10;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), requestCode);
            dialog.show();
        } else { // Google Play Services are available
            // Initialising Map Fragment
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            // Getting Map for specific location and getting marker data
            mapFragment.getMapAsync(this);
        }
        return rootView;
    }
}
