/*
 * Drives the scanner screen under Robolectric. Each test opens the scanner from the side menu and
 * writes barcode PNGs to temporary files. It hands their paths to the camera through the
 * camera.frames system property, then fires the surface callbacks. It then checks the fragment in
 * the content frame and the requests logged in cms.requests. scan() is the one way to feed frames,
 * and the property must be set before surface(main, true) runs; content() and requested() read the
 * outcome.
 */
package com.nortetra.app.android.GIPS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.nortetra.app.android.gips.twl.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Barcode scanner (QrScannerFragment) on page 600: codes from camera frames open their pages. */
public class ScannerTest extends AppTest {

    /** The barcodescanner field's url on page 600. */
    private static final String FIELD_URL = "/gips/Gips?SessionMandant=twl&Anwendung=CMSWebpage&Methode=ShowXMLAusgabe&RessourceID=";

    /**
     * requested() searches the whole shared request log, so the log is emptied before every test
     * to keep an earlier test's requests out of this test's assertions.
     */
    @Before
    public void noRequestsYet() {
        cms.requests.clear();
    }

    @Test
    public void urlCodeOpensWebPageAndOnlyFirstCodeActs() throws Exception {
        MainActivity main = scannerWithPermission();
        String url = main.getBaseUrl() + FIELD_URL + "100";
        // The back-stack depth is recorded first: the URL code must add exactly one entry, which
        // shows that the second frame pushed no further screen.
        int backStack = main.getSupportFragmentManager().getBackStackEntryCount();

        // Both frames arrive in one camera run. The URL code comes first, so the WebViewFragment
        // it opens is expected and the GIPSCODE frame after it must be ignored.
        Fragment shown = scan(main, qr(url), qr("GIPSCODE:1500"));

        assertTrue(shown instanceof WebViewFragment);
        assertEquals(url, shadowOf(WebViewFragment.webView).getLastLoadedUrl());
        assertEquals(backStack + 1, main.getSupportFragmentManager().getBackStackEntryCount());
        // RessourceID=1500 would only appear in the log if the second frame had been acted on.
        assertFalse(requested("RessourceID=1500"));
    }

    @Test
    public void passCodeOpensPageUrlWithDeviceHash() throws Exception {
        MainActivity main = scannerWithPermission();

        Fragment shown = scan(main, qr("GIPSCODE:123-45"));

        // The device hash is not known to the test, so it is read back from
        // StartViewAdapter.deviceQuery; the pattern accepts only lowercase hex digits after
        // __deviceid__=.
        Matcher hash = Pattern.compile("__deviceid__=([0-9a-f]+)").matcher(StartViewAdapter.deviceQuery);
        assertTrue(hash.find());
        assertTrue(shown instanceof WebViewFragment);
        // A code such as 123-45 opens a WebViewFragment with the device, minify, call-type and
        // language parameters appended, while 1500 in the next test opens a WebViewFragment2.
        assertEquals(main.getBaseUrl() + FIELD_URL + "123-45&__deviceid__=" + hash.group(1) + "&__minify__=true"
                        + "&__AufrufArt__=Android&__language__=" + Locale.getDefault().getLanguage(),
                shadowOf(WebViewFragment.webView).getLastLoadedUrl());
    }

    @Test
    public void tokenCodeOpensContentPageOnBaseUrl() throws Exception {
        MainActivity main = scannerWithPermission();

        Fragment shown = scan(main, qr("GIPSCODE:1500"));

        assertTrue(shown instanceof WebViewFragment2);
        // The code's text after GIPSCODE: is appended to RessourceID=, prefixed with the base URL;
        // for example 1500 gives base + FIELD_URL + 1500.
        assertEquals(main.getBaseUrl() + FIELD_URL + "1500", shown.getArguments().getString("m_listeItemURL"));
        assertEquals("Gutschein", ((WebViewFragment2) shown).webpage.getTitle());
    }

    @Test
    public void framesWithoutCodeOfPageFormatOpenNothing() throws Exception {
        MainActivity main = scannerWithPermission();

        // a blank frame, then a Code 128 code, a format page 600 does not allow (it allows QR only)
        Fragment shown = scan(main, image(null, BarcodeFormat.QR_CODE), image("1500", BarcodeFormat.CODE_128));

        // The scanner stays in the content frame because the blank frame holds no code and Code
        // 128 is not allowed by this field.
        assertTrue(shown instanceof QrScannerFragment);
        assertFalse(requested("RessourceID=1500"));
    }

    @Test
    public void withoutPermissionCameraIsAskedAndScannerOpensOnceGranted() throws Exception {
        // CAMERA is not granted here, unlike in scannerWithPermission().
        MainActivity main = startApp(new Intent());
        QrScannerFragment asked = openScanner(main);
        // Frames are offered while permission is missing; they must not be read, so nothing is
        // requested and the same scanner instance stays shown.
        Fragment shown = scan(main, qr("GIPSCODE:1500"));

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The request code and permissions captured here are replayed into
        // onRequestPermissionsResult below.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertSame(asked, shown);
        assertFalse(requested("RessourceID=1500"));

        // denied: back to the page before
        main.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(content(main) instanceof WebViewFragment2);

        // asked again and granted: the scanner opens anew and scans
        QrScannerFragment askedAgain = openScanner(main);
        surface(main, true);
        // The shadow application must also grant CAMERA, because delivering PERMISSION_GRANTED to
        // the callback does not change what later permission checks report.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(content(main) instanceof QrScannerFragment);
        // Granting shows a new scanner instance rather than reusing the one that asked.
        assertNotSame(askedAgain, content(main));
        assertTrue(scan(main, qr("GIPSCODE:1500")) instanceof WebViewFragment2);
    }

    @Test
    public void stoppingSurfaceReleasesDetectorAndCamera() throws Exception {
        MainActivity main = scannerWithPermission();
        Fragment scanner = content(main);
        // The 1500 frame is queued before the surface exists, but the surface is destroyed and the
        // fragment is detached and reattached before it can act, so 1500 must never be requested.
        System.setProperty("camera.frames", qr("GIPSCODE:1500"));
        surface(main, true);

        // the scanner's view, and its surface, go before the camera's frames reach the detector, and come back
        surface(main, false);
        // Detaching and then attaching with commitNow rebuilds the fragment's view synchronously,
        // giving a fresh SurfaceView whose callbacks scan() fires next.
        main.getSupportFragmentManager().beginTransaction().detach(scanner).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(scanner).commitNow();
        String url = main.getBaseUrl() + FIELD_URL + "100";
        Fragment shown = scan(main, qr(url));

        assertTrue(shown instanceof WebViewFragment);
        assertEquals(url, shadowOf(WebViewFragment.webView).getLastLoadedUrl());
        assertFalse(requested("RessourceID=1500"));
    }

    private MainActivity scannerWithPermission() {
        // CAMERA is granted before startApp so the scanner starts scanning at once instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = startApp(new Intent());
        openScanner(main);
        return main;
    }

    /** Taps "Scanner" in the side menu. */
    private static QrScannerFragment openScanner(MainActivity main) {
        ListView list = main.findViewById(R.id.left_drawer);
        // The row is looked up by its caption, so the test does not depend on where the Scanner
        // row sits.
        int row = StartTest.menuRows(main).indexOf("Scanner");
        // onItemClick is called as the list would call it, with the adapter's row view and the row
        // index passed as both position and id.
        main.onItemClick(list, list.getAdapter().getView(row, null, list), row, row);
        idle();
        return (QrScannerFragment) content(main);
    }

    /** The camera shows these frames once the scanner's surface is created; returns what is shown then. */
    static Fragment scan(FragmentActivity main, String... frames) {
        // Frames are kept in order, joined with File.pathSeparator into one system property.
        System.setProperty("camera.frames", String.join(File.pathSeparator, frames));
        surface(main, true);
        idle();
        return content(main);
    }

    /** What the system does when the scanner's surface is created or destroyed. */
    private static void surface(FragmentActivity main, boolean created) {
        SurfaceView view = content(main).getView().findViewById(R.id.cameraView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that registers or unregisters during the
        // loop does not disturb the iteration over the holder's own list.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    private static Fragment content(FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static boolean requested(String part) {
        // This is a substring match over every logged request, so RessourceID=1500 also matches an
        // id such as 15001.
        return cms.requests.stream().anyMatch(r -> r.contains(part));
    }

    static String qr(String text) throws Exception {
        return image(text, BarcodeFormat.QR_CODE);
    }

    /** A PNG of the code (white only for text null), as the camera sees it. */
    private static String image(String text, BarcodeFormat format) throws Exception {
        // A new BitMatrix has every bit clear, so null text gives an all-white 300x300 frame;
        // otherwise the writer encodes the text at 300x300 in the given format.
        BitMatrix matrix = text == null ? new BitMatrix(300, 300) : new MultiFormatWriter().encode(text, format, 300, 300);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Set bits become black pixels and clear bits white ones.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("frame", ".png");
        // The file is only removed when the JVM exits, so its path stays valid for the rest of the
        // run.
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }
}
