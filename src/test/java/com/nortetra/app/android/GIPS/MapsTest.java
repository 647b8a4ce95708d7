/*
 * Drives the app's two map screens under Robolectric: an address map with one geocoded marker, and
 * a list map with one marker per location loaded from the local server. Before each test, a
 * geocoder shadow is installed whose answers the test chooses. A proxy selector is also installed
 * that lets only localhost through and records every other request, so a geocoding or web-service
 * lookup appears in outside instead of reaching the network. Tests open a page from the side menu
 * or a notification, wait for the GoogleMap and its markers, and dispatch touches at screen points
 * computed from the map projection. They then check started intents, shown fragments and the
 * camera.
 */
package com.nortetra.app.android.GIPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.nortetra.app.android.gips.twl.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Job 7: a map of one address (LocationMapFragment) and a map of partner markers (MapListFragment). */
@Config(shadows = MapsTest.DeviceGeocoder.class)
public class MapsTest extends AppTest {

    /** The device's geocoder: Robolectric's ShadowGeocoder serves only the listener form the app does not call. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Addresses every lookup returns, in the order knows added them. The list is static
         * because Robolectric, not the test, creates the shadow instance. It is cleared before
         * each test, so by default the device geocoder finds nothing.
         */
        static final List<Address> answer = new ArrayList<Address>();
        /**
         * Every name the app asked the device geocoder for, in call order. Tests compare it with
         * the exact query string, such as the address and its coordinates joined by a bar.
         */
        static final List<String> asked = new ArrayList<String>();

        static void knows(double latitude, double longitude) {
            // The locale only labels the address; the tests read nothing from it but latitude and
            // longitude.
            Address address = new Address(Locale.GERMANY);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            answer.add(address);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            asked.add(name);
            // Returns a copy of at most maxResults leading answers. With one known address and
            // maxResults 5, min(5, 1) = 1 gives a one-element list, and with none known the result
            // is empty. The copy keeps the app from changing answer through the returned list.
            return new ArrayList<Address>(answer.subList(0, Math.min(maxResults, answer.size())));
        }
    }

    /** Requests to hosts other than the local CMS stand-in: noted, and refused (an IOException, as offline). */
    private static final List<String> outside = new ArrayList<String>();
    /** The connection is lost: the local CMS stand-in is refused as well. */
    private static boolean connectionLost;
    private ProxySelector proxySelector;

    @Before
    public void refuseOutsideHosts() {
        // Static state outlives a test within one JVM, so whatever the previous test recorded or
        // switched on is reset before the app starts again.
        DeviceGeocoder.answer.clear();
        DeviceGeocoder.asked.clear();
        outside.clear();
        connectionLost = false;
        // location granted: the maps show the own position instead of asking for it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Kept so that restoreProxySelector can put the JVM's own selector back; otherwise later
        // test classes would still run with the refusing one.
        proxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Any host but localhost is refused, and once connectionLost is set localhost is
                // refused as well. The URI is recorded before the throw, so the test can assert on
                // requests that never got through.
                if (connectionLost || !"localhost".equals(uri.getHost())) {
                    outside.add(uri.toString());
                    throw new IllegalArgumentException("no outside host in tests: " + uri);
                }
                // Localhost goes direct, so no system proxy setting can interfere with the local
                // server.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void restoreProxySelector() {
        // As an @After method, this runs even when the test failed, so a failed test never leaves
        // the refusing selector installed.
        ProxySelector.setDefault(proxySelector);
        // a static of the app: a start from a notification must not leave its message to the next start
        StartViewAdapter.messageUrl = "meldungURL";
    }

    /** Taps the side-menu row with this title and returns the fragment it shows. */
    private static Fragment open(MainActivity main, String title) {
        select(main, title);
        // The menu tap only starts the page load; idling lets it finish before the content frame
        // is read.
        idle();
        return shown(main);
    }

    /** Taps the side-menu row with this title: the page is loaded, its screen not yet shown. */
    private static void select(MainActivity main, String title) {
        ListView list = main.findViewById(R.id.left_drawer);
        // The row is found by its title, so the tests do not depend on menu order; the title must
        // be one of the menu rows.
        int position = StartTest.menuRows(main).indexOf(title);
        // Calls the activity's click handler directly with the row's own view, as the ListView
        // would on a tap, passing the position as the id too.
        main.onItemClick(list, list.getAdapter().getView(position, null, list), position, position);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Starts the app as a notification that links this page does. */
    private static MainActivity startAppAt(String id) {
        // The "id" extra names the page that a notification links; PushTest checks that an opened
        // notification carries it the same way.
        return startApp(new Intent().putExtra("id", id));
    }

    private static GoogleMap mapOf(Fragment fragment) {
        // A one-element array lets the callback lambda assign the map. getMapAsync answers later,
        // so waitFor polls until it has.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static Marker markerOf(LocationMapFragment fragment) throws Exception {
        // marker is private in LocationMapFragment and is read by reflection, so renaming that
        // field breaks these tests at run time, not at compile time.
        java.lang.reflect.Field field = LocationMapFragment.class.getDeclaredField("marker");
        field.setAccessible(true);
        return (Marker) field.get(fragment);
    }

    /**
     * A finger on the map screen at the middle of a view of the marker's shown info window, placed
     * as MapWrapperLayout places the window (its bottom centre 59 dp above the marker's point).
     */
    private static float[] onInfoWindow(GoogleMap map, Marker marker, int viewId) {
        View window = map.getInfoWindowView();
        View view = window.findViewById(viewId);
        // Example: marker at screen (240, 400), window 200 x 100, offset 59 px, and button at left
        // 120, top 40, size 60 x 40. Then x = 240 - 100 + 120 + 30 = 290 and y = 400 - 100 - 59 +
        // 40 + 20 = 301.
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        // Converted with the window's context, so the offset follows the display density just as
        // the app's own placement does.
        int offset = MapListFragment.dpToPx(window.getContext(), 59);
        return new float[] {point.x - window.getWidth() / 2 + view.getLeft() + view.getWidth() / 2,
                point.y - window.getHeight() - offset + view.getTop() + view.getHeight() / 2};
    }

    /** A finger on the marker's icon. */
    private static float[] onMarker(GoogleMap map, Marker marker) {
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        // The point is 10 px above the anchor, because the default marker anchor is the icon's
        // bottom centre and the anchor itself sits on the icon's edge.
        return new float[] {point.x, point.y - 10};
    }

    private static void touch(MainActivity main, int action, float[] at) {
        // Events go to the layout that holds the map, not to the map view, so the layout's own
        // dispatch decides whether an info window button or the map receives them. Times and meta
        // state are zero.
        main.findViewById(R.id.map_relative_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0], at[1], 0));
    }

    /** Press and release in one place, then the 150 ms the button waits before it acts. */
    private static void tap(MainActivity main, float[] at) {
        touch(main, MotionEvent.ACTION_DOWN, at);
        touch(main, MotionEvent.ACTION_UP, at);
        // In paused looper mode, a delayed task runs only once the clock advances; 200 ms covers
        // the 150 ms wait with a margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Each marker of the list lies on the map, 150 px inside its edges. */
    private static void assertFitted(MapListFragment fragment, GoogleMap map) {
        View view = fragment.getView();
        for (Marker marker : fragment.markers) {
            Point point = map.getProjection().toScreenLocation(marker.getPosition());
            // 149 rather than 150 allows one pixel of rounding in the projection.
            assertTrue(point + " in " + view.getWidth() + "x" + view.getHeight(), point.x >= 149 && point.x <= view.getWidth() - 149
                    && point.y >= 149 && point.y <= view.getHeight() - 149);
        }
    }

    private static String text(GoogleMap map, int id) {
        return ((TextView) map.getInfoWindowView().findViewById(id)).getText().toString();
    }

    private static void assertNavigation(MainActivity main, String latLng) {
        // getNextStartedActivity consumes the intent, so two calls in a row check two separate
        // starts. If nothing was started, the next line fails with a NullPointerException rather
        // than an assertion.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://maps.google.com/maps?daddr=" + latLng, intent.getDataString());
        assertEquals("com.google.android.maps.MapsActivity", intent.getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addressMapShowsGeocodedMarkerAndNavigates() throws Exception {
        DeviceGeocoder.knows(52.5201, 13.4049);
        MainActivity main = startApp(new Intent());

        LocationMapFragment fragment = (LocationMapFragment) open(main, "Standort");
        GoogleMap map = mapOf(fragment);
        Marker marker = markerOf(fragment);

        // One query holds the whole stored address string, coordinates after the bar included,
        // exactly as the page delivers it.
        assertEquals(Arrays.asList("Marktplatz 1, Musterstadt|52.52,13.40"), DeviceGeocoder.asked);
        assertEquals(52.5201, marker.getPosition().latitude, 1e-9);
        assertEquals(13.4049, marker.getPosition().longitude, 1e-9);
        assertEquals("Rathaus|Bürgerbüro|Marktplatz 1, Musterstadt", marker.getTitle());
        assertEquals("Marktplatz 1, Musterstadt|52.52,13.40", marker.getSnippet());
        // markerColor CC0000 filters the icon: its red D32F2F becomes A90000
        assertEquals(0xFFA90000, marker.getIcon().getBitmap().getPixel(35, 60));
        assertEquals(marker.getPosition(), map.getCameraPosition().target);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        // route="true": the info window shows the title's first and third part, and only navigation
        assertEquals("Rathaus", text(map, R.id.title));
        assertEquals("Marktplatz 1, Musterstadt", text(map, R.id.snippet));
        assertNull(map.getInfoWindowView().findViewById(R.id.b_mapDetail));

        // The navigation button starts directions to the geocoded point, not to the rounded
        // coordinates after the bar, and the process stays alive.
        tap(main, onInfoWindow(map, marker, R.id.b_mapNavigation));
        assertNavigation(main, "52.5201,13.4049");
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // A tap on the title navigates to the same point, but this time ShadowProcess records that
        // the process was killed.
        tap(main, onInfoWindow(map, marker, R.id.title));
        assertNavigation(main, "52.5201,13.4049");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The device geocoder knew the address, so no outside host was asked for anything.
        assertEquals(Collections.emptyList(), outside);
    }

    @Test
    public void addressUnknownToGeocodingUsesCoordinatesAfterBar() throws Exception {
        MainActivity main = startApp(new Intent());

        LocationMapFragment fragment = (LocationMapFragment) open(main, "Standort");
        GoogleMap map = mapOf(fragment);
        Marker marker = markerOf(fragment);

        // the geocoder knows nothing, so the app asks the geocoding web service, which is out of reach
        assertEquals(1, DeviceGeocoder.asked.size());
        // The single outside request is the web geocoding service with the form-encoded query: ",
        // " becomes "%2C+" and "|" becomes "%7C".
        assertEquals(Arrays.asList("https://maps.googleapis.com/maps/api/geocode/json?address="
                + "Marktplatz+1%2C+Musterstadt%7C52.52%2C13.40"), outside);
        // With both geocoders failing, the marker sits at the coordinates after the bar,
        // 52.52,13.40.
        assertEquals(52.52, marker.getPosition().latitude, 1e-9);
        assertEquals(13.40, marker.getPosition().longitude, 1e-9);
        assertEquals(marker.getPosition(), map.getCameraPosition().target);
    }

    @Test
    public void markerListShowsPartnersAndOpensDetailOrNavigation() {
        MainActivity main = startApp(new Intent());

        MapListFragment fragment = (MapListFragment) open(main, "Partner");
        GoogleMap map = mapOf(fragment);
        // Markers are added only after the map is ready and the locations have loaded, so the test
        // waits for them separately from mapOf.
        waitFor(() -> fragment.markers != null);
        Marker korn = fragment.markers.get(0);
        Marker cafe = fragment.markers.get(1);

        assertEquals(2, fragment.markers.size());
        assertEquals("Bäckerei Korn|10 % auf Brot|Marktplatz 3", korn.getTitle());
        // The snippet joins the resource id and the application with a bar; both reappear in the
        // detail URL checked below.
        assertEquals("1400|Webpage", korn.getSnippet());
        assertEquals("Café Mitte| |Hauptstraße 7", cafe.getTitle());
        assertEquals("1401|Webpage", cafe.getSnippet());
        assertTrue(korn.getIcon() != null);
        // Only the first location brings its own icon; the second marker keeps the default one.
        assertNull(cafe.getIcon());
        // two markers: the camera fits both, no info window open
        assertFitted(fragment, map);
        assertFalse(korn.isInfoWindowShown());
        tap(main, onMarker(map, korn));
        assertTrue(korn.isInfoWindowShown());
        assertEquals("Bäckerei Korn", text(map, R.id.title));
        assertEquals("Marktplatz 3", text(map, R.id.snippet));

        tap(main, onMarker(map, cafe));
        // Tapping a marker moves the camera onto it as well as opening its window.
        assertEquals(cafe.getPosition(), map.getCameraPosition().target);
        assertTrue(cafe.isInfoWindowShown());
        assertEquals("Café Mitte", text(map, R.id.title));

        tap(main, onInfoWindow(map, cafe, R.id.b_mapNavigation));
        assertNavigation(main, "52.525,13.408");

        // The first marker's window is opened again first, because a button only counts while its
        // window is shown.
        tap(main, onMarker(map, korn));
        tap(main, onInfoWindow(map, korn, R.id.b_mapDetail));
        idle();
        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(detail instanceof WebViewFragment2);
        assertEquals("Bäckerei Korn", detail.getArguments().getString("title"));
        // Application "Webpage" becomes Anwendung=CMSWebpage and id 1400 becomes RessourceID=1400
        // in the detail URL.
        assertTrue(detail.getArguments().getString("m_listeItemURL").startsWith(main.getBaseUrl()
                + "/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowXMLAusgabe&RessourceID=1400&"));
        // The detail page was actually fetched from the local server, not only built as a URL.
        assertTrue(cms.requests.toString().contains("Methode=ShowXMLAusgabe&RessourceID=1400&"));
    }

    @Test
    public void infoWindowButtonTapsOnlyOnPressAndReleaseInsideWhileShown() throws Exception {
        DeviceGeocoder.knows(52.5201, 13.4049);
        MainActivity main = startApp(new Intent());
        LocationMapFragment fragment = (LocationMapFragment) open(main, "Standort");
        GoogleMap map = mapOf(fragment);
        Marker marker = markerOf(fragment);
        float[] button = onInfoWindow(map, marker, R.id.b_mapNavigation);
        // A point one button height straight below the button's centre: close by, but outside the
        // button.
        float[] beside = {button[0], button[1] + map.getInfoWindowView().findViewById(R.id.b_mapNavigation).getHeight()};

        // pressed, then the finger leaves the button before it lifts: no tap
        touch(main, MotionEvent.ACTION_DOWN, button);
        touch(main, MotionEvent.ACTION_UP, beside);
        idle();
        // pressed, then the gesture is cancelled: no tap
        touch(main, MotionEvent.ACTION_DOWN, button);
        touch(main, MotionEvent.ACTION_CANCEL, button);
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        // pressed and released inside: the tap comes 150 ms later
        touch(main, MotionEvent.ACTION_DOWN, button);
        touch(main, MotionEvent.ACTION_UP, button);
        // After 100 ms, nothing has started yet; after another 100 ms the 150 ms delay has passed
        // and navigation starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNavigation(main, "52.5201,13.4049");

        // a tap beside the marker closes the window; then the button's place belongs to the map
        tap(main, new float[] {5, 5});
        assertFalse(marker.isInfoWindowShown());
        // With the window closed, a tap at the button's old place must start nothing.
        tap(main, button);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void locationWithoutCoordinatesGetsNoMarkerAndCameraFitsTheOthers() {
        MainActivity main = startApp(new Intent());
        MapListFragment partners = (MapListFragment) open(main, "Partner");
        GoogleMap partnerMap = mapOf(partners);
        waitFor(() -> partners.markers != null);
        Marker cafe = partners.markers.get(1);
        tap(main, onMarker(partnerMap, cafe));

        // Café Mitte's detail page is a map of its branches; its first branch has no fixed place
        tap(main, onInfoWindow(partnerMap, cafe, R.id.b_mapDetail));
        // The old fragment is a MapListFragment too, so the wait also requires a different
        // instance in the content frame.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) != partners
                && main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MapListFragment);
        MapListFragment branches = (MapListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        GoogleMap map = mapOf(branches);
        waitFor(() -> branches.markers != null);

        List<String> titles = new ArrayList<String>();
        for (Marker marker : branches.markers) {
            titles.add(marker.getTitle());
            assertNull(marker.getIcon());
        }
        // The location without coordinates is missing from these titles: no marker was created for
        // it.
        assertEquals(Arrays.asList("Café Mitte| |Hauptstraße 7", "Café Mitte am Bahnhof| |Bahnhofstraße 2",
                "Café Mitte im Park| |Parkweg 1"), titles);
        // three markers: the camera fits them all
        assertFitted(branches, map);
    }

    @Test
    public void markerLinksToItsOwnLocationsItemEvenWithoutApplication() {
        // a notification links the market map: the office has no item, the fruit stand one without application
        MainActivity main = startAppAt("2000");
        waitFor(() -> shown(main) instanceof MapListFragment);
        MapListFragment fragment = (MapListFragment) shown(main);
        GoogleMap map = mapOf(fragment);
        waitFor(() -> fragment.markers != null);
        Marker office = fragment.markers.get(0);
        Marker fruit = fragment.markers.get(1);

        // A location with no item has a blank second title part and no snippet, so its marker
        // links nowhere.
        assertEquals("Marktaufsicht| ", office.getTitle());
        assertNull(office.getSnippet());
        assertEquals("Obststand Beer|Äpfel aus der Region|Marktplatz 5", fruit.getTitle());
        // The snippet "2001|" has an empty application part, which yields Anwendung=CMS in the
        // detail URL below.
        assertEquals("2001|", fruit.getSnippet());

        tap(main, onMarker(map, fruit));
        tap(main, onInfoWindow(map, fruit, R.id.b_mapDetail));
        idle();
        Fragment detail = shown(main);
        assertTrue(detail instanceof WebViewFragment2);
        assertEquals("Obststand Beer", detail.getArguments().getString("title"));
        assertTrue(detail.getArguments().getString("m_listeItemURL").startsWith(main.getBaseUrl()
                + "/gips/Gips?SessionMandant=twl&Anwendung=CMS&Methode=ShowXMLAusgabe&RessourceID=2001&"));
    }

    @Test
    public void markerListWithoutAnyPlaceShowsAnEmptyMap() {
        // a notification links the flea market map, whose only location has no fixed place
        MainActivity main = startAppAt("2002");
        waitFor(() -> shown(main) instanceof MapListFragment);
        MapListFragment fragment = (MapListFragment) shown(main);
        mapOf(fragment);
        waitFor(() -> fragment.markers != null);

        // An empty list, not null: the load succeeded, but no location could be placed.
        assertEquals(Collections.emptyList(), fragment.markers);
    }

    @Test
    public void markerListWhoseLoadFailsShowsAnEmptyMap() {
        MainActivity main = startApp(new Intent());
        // the markers are parsed as soon as the map is ready, not on another thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // the page is known as a marker list, then the connection is lost before its locations load
        select(main, "Partner");
        // Set after the menu tap, so the page itself loaded but the later request for its
        // locations is refused.
        connectionLost = true;
        idle();
        MapListFragment fragment = (MapListFragment) shown(main);
        mapOf(fragment);
        idle();

        // markers stays null after a failed load, which tells it apart from the empty list of a
        // successful one.
        assertNull(fragment.markers);
    }

    @Test
    public void mapsOpenedAfterTheNetworkIsGoneShowNothing() {
        MainActivity main = startApp(new Intent());
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be given back for the second half of the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // the page is known as a map, then the network goes before the map opens
        select(main, "Standort");
        // The network is removed after the menu tap but before idling, so the map screen opens
        // while offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        idle();
        // Offline, the activity finishes, the map fragment gets no view, and the geocoder is never
        // asked.
        assertTrue(main.isFinishing());
        assertNull(shown(main).getView());
        assertEquals(Collections.emptyList(), DeviceGeocoder.asked);

        // The network is restored so that the menu tap can load the partner page, then removed
        // again before its map opens.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        select(main, "Partner");
        shadowOf(connectivity).setActiveNetworkInfo(null);
        idle();
        MapListFragment partners = (MapListFragment) shown(main);
        assertNull(partners.getView());
        // The partner map gets no view, and its markers are never set.
        assertNull(partners.markers);
    }
}
