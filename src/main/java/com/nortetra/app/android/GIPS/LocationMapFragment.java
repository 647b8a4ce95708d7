/*
 * Shows one place on a Google map and, in route mode, lets the user start navigation to it in the
 * Maps app. onCreateView first checks for a network and for Google Play Services. It then copies
 * the fragment arguments (title, address, marker colour, route flag) into fields and asks the
 * child SupportMapFragment for the map. onMapReady reads those fields to turn the address into
 * coordinates, first with the platform Geocoder, then with the web geocoding service, then from a
 * "lat,lng" part after a "|" in the address. It then places one marker, optionally tints it, and
 * moves the camera. Tapping the info window, or its navigation button in route mode, hands the
 * marker position to Google Maps as a destination.
 */
package com.nortetra.app.android.GIPS;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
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

import com.nortetra.app.android.GIPS.utils.MapWrapperLayout;
import com.nortetra.app.android.GIPS.utils.TouchFeedbackListener;
import com.nortetra.app.android.gips.twl.R;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class shows a map from a given string (used for location, listed by supports) or
 * creates a route to the given address.
 */
public class LocationMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Assigned only in route mode inside onMapReady; the info window adapter gives it the current
     * marker together with the shared infoWindowView.
     */
    MapWrapperLayout mapWrapper;

    /**
     * Null until onMapReady runs, so nothing that touches the map may run before that callback.
     */
    private GoogleMap map;

    /**
     * The single marker this fragment adds; infoWindowClickListener only reacts to clicks on this
     * exact marker.
     */
    private Marker marker;

    View rootView;
    SupportMapFragment mapFragment;
    /**
     * Geocoder results, of which only the first entry is read; when already non-null, onMapReady
     * skips the Geocoder lookup.
     */
    private List<Address> addresses;

    private String locationTitle;
    private String locationAddress;
    /**
     * Hex colour digits without the leading "#", which onMapReady adds; an empty string keeps the
     * default marker icon.
     */
    private String markerColor;
    /**
     * Stays 0.0 until onMapReady resolves a position, then holds the marker's coordinates.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    /**
     * Boxed copy of the "route" argument; it decides whether the custom info window with the
     * navigation button is built.
     */
    private Boolean showRoute;

    /**
     * These info-window views are created only in route mode and are shared by the adapter, which
     * fills them, and the touch listener, which reads the marker.
     */
    private TextView titleView;
    private TextView snippetView;
    private Button navigationButton;
    private TouchFeedbackListener navigationTouchListener;
    private ViewGroup infoWindowView;

    /**
     * Checks if the device is connected to a MobileNetwork or WIFI network.
     *
     * @return Boolean value. True => Device is connected to a network, False => Device is not
     * connected to a network.
     */
    private boolean isNetworkAvailable() {

        // Starts as false, so any failure below reports "no network".
        boolean isNetAvailable = false;

        try {

            // If the fragment has no activity yet, or the lookup yields null, the
            // NullPointerException is caught and the default false is returned.
            ConnectivityManager connectivityMgr = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, which also
            // counts as unavailable.
            isNetAvailable = networkInfo != null && networkInfo.isConnected();

        } catch (NullPointerException e) {
        }

        return isNetAvailable;
    }

    /**
     * Creates a resized (width = 70; height = 125) custom icon (location marker) and colors it.
     *
     * @param color An Integer, which represents a color, for the custom marker.
     *
     * @return The new location marker (Bitmap).
     */
    private Bitmap createMarkerIcon(int color) {

        Bitmap mapMarker = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maps_marker);

        // Scales to exactly 70 x 125 pixels with filtering, whatever the drawable's own size.
        mapMarker = Bitmap.createScaledBitmap(mapMarker, 70, 125, true);

        Paint paint = new Paint();
        // LightingColorFilter multiplies each RGB channel by the colour's channel/255 and adds
        // nothing. A white pixel therefore becomes the given colour and black stays black; with
        // #FF0000 the green and blue channels drop to zero.
        paint.setColorFilter(new LightingColorFilter(color, 0));

        Canvas canvas = new Canvas(mapMarker);
        // Draws the bitmap onto itself through the filter, so the tint is applied in place.
        canvas.drawBitmap(mapMarker, 0, 0, paint);

        return mapMarker;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        try {

            // If any of these ids is missing from the menu, findItem returns null and the
            // NullPointerException switches the options menu off for this fragment.
            MenuItem item1 = menu.findItem(R.id.action_settings);
            MenuItem item2 = menu.findItem(R.id.action_favorite);
            MenuItem item3 = menu.findItem(R.id.action_empty);
            item1.setVisible(false);
            item2.setVisible(false);
            item3.setVisible(true);

        } catch (NullPointerException e) {
            setHasOptionsMenu(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first keeps items added by the activity from showing twice next to the freshly
        // inflated main menu.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
    }

    /**
     * Called when the map is ready: resolves the address, places the marker and moves the camera.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;
        // The application context is used so the Geocoder does not hold on to the activity.
        Geocoder geoCoder = new Geocoder(getActivity().getApplicationContext());

        // Removes every backslash character from the address before it is parsed or geocoded.
        locationAddress = locationAddress.replace("\\" ,
                "");

        String parts = locationAddress;
        String lat = "";
        String longi = "";

        // the address may carry coordinates after a "|" as "lat,lng"
        String[] l = parts.split("[|]");
        if (l.length > 1) {

            String a = l[1];
            String[] pos = a.split(",");

            if (pos.length > 1) {
                lat = pos[0];
                longi = pos[1];
            }
        }

        // Enabling the menu here makes onCreateOptionsMenu and onPrepareOptionsMenu run for this
        // fragment.
        setHasOptionsMenu(true);

        if (addresses == null) {

            try {
                // Asks for at most one match; the full string, including any "|lat,lng" suffix, is
                // sent. An IOException leaves addresses null.
                addresses = geoCoder.getFromLocationName(locationAddress, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Web fallback used when the Geocoder found nothing; the list is created first so the
        // later size() checks never see null.
        if (addresses == null || addresses.size() == 0) {

            if (addresses == null) {
                addresses = new ArrayList<>();
            }

            try {
                // UTF-8 form encoding, so spaces become "+" and "|" becomes "%7C".
                String dataEncoded = URLEncoder.encode(locationAddress, "UTF-8");

                StringBuffer response;
                StringBuffer responseStr = new StringBuffer();

                URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" + dataEncoded);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // For any status other than 200, responseStr stays empty. new JSONObject("") then
                // throws a JSONException, which is caught, and nothing is added.
                if (connection.getResponseCode() == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()), 8192);
                    String strLine = null;
                    while ((strLine = in.readLine()) != null) {
                        responseStr.append(strLine);
                    }
                    in.close();
                }

                response = responseStr;

                String data = response.toString();
                JSONObject jsonObj = new JSONObject(data);
                // Takes results[0].geometry.location; an empty results array throws a
                // JSONException from getJSONObject(0) and adds nothing.
                JSONObject geometry = jsonObj.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location");

                // lon holds the "lat" value and lt the "lng" value, and they are passed to
                // setLatitude and setLongitude in that order.
                String lon = geometry.getString("lat");
                String lt = geometry.getString("lng");

                // Only the coordinates of this Address are ever read; the locale has no effect on
                // the map.
                Address a = new Address(Locale.GERMANY);
                a.setLatitude(Double.parseDouble(lon));
                a.setLongitude(Double.parseDouble(lt));
                addresses.add(a);

                connection.disconnect();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A geocoded result wins over coordinates embedded after "|". If neither exists, no
        // marker, camera move or permission request happens.
        if (addresses.size() > 0 || (lat.length() > 0 && longi.length() > 0)) {

            if (addresses.size() > 0) {
                Address location = addresses.get(0);

                latitude = location.getLatitude();
                longitude = location.getLongitude();

            } else {
                // A non-numeric embedded part throws NumberFormatException here.
                latitude = Double.valueOf(lat);
                longitude = Double.valueOf(longi);
            }

            // When the title repeats the address (the first five characters match), the marker
            // title becomes the text before the first comma and the snippet becomes the rest. For
            // "Hauptstr. 5, 12345 Ort" with title "Hauptstr. 5", the title is "Hauptstr. 5" and
            // the snippet is ", 12345 Ort".
            if (locationTitle.length() > 0) {

                String adressLong = locationAddress;
                String[] splits = adressLong.split(",");
                String adress = splits[0];

                if (adressLong.length() >= 5 && locationTitle.length() >= 5
                        && adressLong.subSequence(0, 5).equals(locationTitle.subSequence(0, 5))) {
                    marker = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                            .title(adress.replace("\\", "")).draggable(true)
                            .snippet(adressLong.replace(adress, "")));

                } else
                    marker = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                            .title(locationTitle).draggable(true).snippet(locationAddress));

            } else
                marker = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                        .title(" ").draggable(true).snippet(locationAddress));

            if (showRoute) {

                // The wrapper is looked up in the activity's layout, not in rootView; 59.0f goes
                // through MapListFragment.dpToPx before being passed on.
                mapWrapper = (MapWrapperLayout) getActivity().findViewById(R.id.map_relative_layout);
                mapWrapper.setMap(map, MapListFragment.dpToPx(getActivity(), 59.0f));

                // Inflated once with no parent and reused for every info window; the detail button
                // is removed so only the navigation button remains.
                infoWindowView = (ViewGroup) getActivity().getLayoutInflater().inflate(
                        R.layout.map_infowindow, null);
                Button detailButton = (Button) infoWindowView.findViewById(
                        R.id.b_mapDetail);
                ((ViewGroup) detailButton.getParent()).removeView(detailButton);

                titleView = (TextView) infoWindowView.findViewById(R.id.title);
                snippetView = (TextView) infoWindowView.findViewById(R.id.snippet);

                navigationButton = (Button) infoWindowView.findViewById(
                        R.id.b_mapNavigation);

                // onTap receives the marker that the adapter set through setMarker. It opens
                // Google Maps with the marker position as destination (daddr=lat,lng), naming the
                // Maps activity explicitly.
                navigationTouchListener = new TouchFeedbackListener(
                        navigationButton, getResources().getDrawable(R.drawable.icon_about),
                        getResources().getDrawable(R.drawable.icon_about)) {

                    @Override
                    protected void onTap(View v, Marker m) {
                        try {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse("http://maps.google.com/maps?daddr=" +
                                            m.getPosition().latitude + "," + m.getPosition().longitude));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setClassName("com.google.android.apps.maps",
                                    "com.google.android.maps.MapsActivity");
                            startActivity(intent);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                    getString(R.string.ERROR_NAV), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                };
                navigationButton.setOnTouchListener(navigationTouchListener);

                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker marker) {
                        // Returning null keeps the default window frame, so only the contents
                        // below come from getInfoContents.
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {

                        String content = marker.getTitle();

                        // The title is split on "|". "Depot|Pickup" shows "Depot" with the snippet
                        // "Aktion: \nPickup", and a three-part title shows its third part as the
                        // snippet. A one-part title leaves the snippet text from the previous
                        // call, because the same view is reused.
                        String[] splitArray = content.split("\\|");

                        titleView.setText(splitArray[0]);
                        titleView.setTextColor(Color.BLACK);

                        if (splitArray.length == 2) {
                            snippetView.setText("Aktion: \n" + splitArray[1]);
                        } else if (splitArray.length == 3) {
                            snippetView.setText(splitArray[2]);
                        }

                        // Both collaborators must get the current marker before the view is
                        // returned, so the navigation tap and the wrapper act on the marker being
                        // shown.
                        navigationTouchListener.setMarker(marker);
                        mapWrapper.setMarker(marker, infoWindowView);

                        return infoWindowView;

                    }
                });
            }

            // Opens the info window right away; in route mode this calls the adapter above.
            marker.showInfoWindow();

            if (markerColor.length() > 0) {

                // For markerColor "FF0000" this parses "#FF0000"; the tinted bitmap replaces the
                // default marker icon.
                int color = Color.parseColor("#" + markerColor);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(color)));
            }

            map.setOnInfoWindowClickListener(infoWindowClickListener);

            // Zooms out five steps from the map's maximum; with a maximum of 21 the camera starts
            // at 16.
            float maxZoomLevel = map.getMaxZoomLevel();

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude),
                    maxZoomLevel - 5.0f));

            // Either location permission is enough to show the my-location layer. Otherwise both
            // are requested separately, with codes 30 and 40, which arrive in the activity's
            // permission callback.
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                map.setMyLocationEnabled(true);

            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 30);
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 40);
            }
        }
    }

    /**
     * The runtimes equivalent to the constructor.
     * Sets the view and gets the parameters which are needed for map creation.
     *
     * @param inflater The layoutinflater, which is used to inflate the view.
     * @param container The ViewGroup.
     * @param savedInstanceState If this is a instance reopening, null otherwise.
     *
     * @return The view which should be opened, after this fragment is created etc.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // nur wenn Netzverbindung vorhanden ist
        if (!isNetworkAvailable()) {
            // Without a network no map is attempted; the toast is centred, and the activity is
            // closed below.
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "   Keine Netzverbindung.",
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // finish() does not leave this method, so it returns here without a view.
            getActivity().finish();
            return null;
        }

        // FAB wird ausgeblendet - es ändert sich der Inhalt der View
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        try {
            // If inflation fails, rootView keeps whatever it held before, which is null on the
            // first call.
            rootView = inflater.inflate(
                    R.layout.map_fragment_activity,
                    container, false);

        } catch (InflateException e) {
        }

        MainActivity.selectedPosition = 0;

        // Title and address are read before the Play Services check, so they are set even when the
        // map is never requested.
        String locationTitleFromFragment = getArguments().getString("locationTitle");
        String locationAddressFromFragment = getArguments().getString("locationAddress");

        locationTitle = locationTitleFromFragment;
        locationAddress = locationAddressFromFragment;

        // Getting status
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                getActivity().getApplicationContext());

        // Status 0 means Play Services are usable; otherwise the error dialog is shown with
        // request code 10, getMapAsync is never called and onMapReady never runs.
        if (status != 0) { // Google Play Services are not
            // available

            int requestCode = 10;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(),
                    requestCode);
            dialog.show();

        } else { // Google Play Services are available

            String locationTitleFromFragment1 = getArguments().getString("locationTitle");
            String locationAddressFromFragment1 = getArguments().getString("locationAddress");
            String markerColorFromFragment = getArguments().getString("markerColor");
            // getBoolean yields false when the "route" argument is absent.
            Boolean showRouteFromFragment = getArguments().getBoolean("route");

            locationTitle = locationTitleFromFragment1;
            locationAddress = locationAddressFromFragment1;
            markerColor = markerColorFromFragment;
            showRoute = showRouteFromFragment;

            // The map fragment is a child of this fragment and is found by id in the layout just
            // inflated.
            mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);

            // Every field onMapReady reads is assigned above this call, so they must stay before
            // it.
            mapFragment.getMapAsync(this);

            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            }
        }

        return rootView;
    }

    /**
     * Starts the navigation in Google Maps when the info window of the marker is clicked and
     * then ends the app's process.
     */
    GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {

        @Override
        public void onInfoWindowClick(Marker m) {
            // Clicks on any other marker are ignored.
            if (m.equals(marker)) {

                try {
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + m.getPosition().latitude
                                    + "," + m.getPosition().longitude));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    i.setClassName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity");
                    startActivity(i);

                    // Ends this app's own process right after the intent is handed to the system,
                    // unlike the route-mode navigation button, which leaves the app running.
                    android.os.Process.killProcess(android.os.Process.myPid());


                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(
                            getActivity().getApplicationContext(),
                            getString(R.string.ERROR_NAV),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    };

    @Override
    public void onResume() {
        // Only passes through to the base class; all map set-up happens in onCreateView and
        // onMapReady.
        super.onResume();
    }

}
