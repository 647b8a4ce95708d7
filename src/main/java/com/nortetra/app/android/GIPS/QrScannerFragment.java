/*
 * Scans barcodes with the device camera and opens the first result in a web view fragment.
 * onCreateView reads the text to strip, the URL template and the enabled formats from the
 * arguments. onResume builds the detector and camera source, and the camera starts once the
 * preview surface exists and camera permission is held. The detector's processor hands the first
 * detection to handleBarcodes, which picks a target page from the scanned text and replaces the
 * content frame. The flags cameraStarted and qrFound, shared with the detector callback, limit
 * handling to one scan per camera session.
 */
package com.nortetra.app.android.GIPS;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nortetra.app.android.gips.twl.R;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.urbanairship.UAirship;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class QrScannerFragment extends Fragment {
    private final String logTag = "QRScanner";
    private boolean cameraStarted = false;
    private boolean qrFound = false;
    private SurfaceView cameraView;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    public static View scannerView;
    /**
     * Bit mask of Barcode formats built from the boolean arguments.
     */
    private int barcodeFormats;
    private boolean scanActive = false;
    private String fragmentTag;
    /**
     * Text removed from every scanned value before it is classified.
     */
    private String replacement;
    /**
     * Template whose TOKEN placeholder is replaced by the scanned code.
     */
    private String url;

    /**
     * Metohde, die den QR Code behandelt
     */
    private void handleBarcodes(SparseArray<Barcode> barcodes) {
        FragmentTransaction fragTrans = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment;
        Bundle bundle = new Bundle();

        // Only the first detected barcode is used. A value containing http is opened directly; a
        // pass code goes into the template together with a device hash; anything else goes into
        // the template and opens in WebViewFragment2.
        String decodedValue = barcodes.valueAt(0).rawValue;
        String qrCode = decodedValue.replace(replacement, "");
        if (qrCode.contains("http")) {
            fragment = new WebViewFragment();
            bundle.putString("url", qrCode);
            bundle.putBoolean("showActions", true);
            bundle.putString("partner", "false");
        } else if (isPassCode(qrCode)) {
            fragment = new WebViewFragment();
            // The device identifier is joined with the package name and hashed; the hash, not the
            // raw id, is sent as the __deviceid__ parameter.
            String secretFactor = Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "_" + getActivity().getApplicationContext().getPackageName();
            String hash = md5(secretFactor);

            String urlParams = "&__deviceid__=" + hash + "&__minify__=true" + "&__AufrufArt__=Android" + "&__language__=" + Locale.getDefault().getLanguage();

            String passUrl = url.replace("TOKEN", qrCode) + urlParams;

            // Templates without GIPS_BASE_URL are prefixed with it; those that already contain it
            // are kept as they are.
            if (!passUrl.contains(getString(R.string.GIPS_BASE_URL))) {
                passUrl = getString(R.string.GIPS_BASE_URL) + passUrl;
            }

            bundle.putString("url", passUrl);

        } else {
            fragment = new WebViewFragment2();
            url = url.replace("TOKEN", qrCode);
            if (!url.contains(getString(R.string.GIPS_BASE_URL))) {
                url = getString(R.string.GIPS_BASE_URL) + url;
            }

            try {
                URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("Wallet Passes Encoding", "Wallet Passes Encoding des Links zum Pkpass Fehlgeschlagen", e);
            }

            bundle.putString("m_listeItemURL", url);
        }

        bundle.putBoolean("showActions", true);
        fragment.setArguments(bundle);
        // Replaces the scanner in content_frame and adds the change to the back stack, so Back
        // returns to the scanner.
        fragTrans.replace(R.id.content_frame, fragment, fragmentTag).addToBackStack(null).commit();
    }


    private boolean isPassCode(String qrCode) {
        // Matches the whole string: three digits, a dash, two digits, so "123-45" is a pass code
        // and "1234-5" or "123-456" is not.
        return (qrCode.matches("\\d\\d\\d-\\d\\d")) ;
    }

    /**
     * Hashmethode für das Wallet Pass
     * erzeugt den MD5-Hash des Strings als Hex-String
     * @return hash -> String
     */
    public String md5(String s) {
        String hash = "";

        try {
            // Each digest byte is masked to 0..255 before hex conversion, so a byte of -85 (0xAB)
            // becomes "ab" rather than a sign-extended value; if MD5 is unavailable the empty
            // string is returned.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
                hash = hexString.toString();
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hash;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        MainActivity.selectedPosition = 0;
        scannerView = inflater.inflate(R.layout.qrscanner_main, container, false);
        setHasOptionsMenu(true);
        cameraView = (SurfaceView) scannerView.findViewById(R.id.cameraView);
        replacement = getArguments().getString("replacement");
        url = getArguments().getString("url");

        // Supported barcode formats
        if (getArguments().getBoolean("formatqr")) barcodeFormats |= Barcode.QR_CODE;
        // Each flag ORs in its format bit, e.g. formatqr plus formatcode128 gives QR_CODE |
        // CODE_128; formats left false are not scanned.
        if (getArguments().getBoolean("formatpdf417")) barcodeFormats |= Barcode.PDF417;
        if (getArguments().getBoolean("formataztec")) barcodeFormats |= Barcode.AZTEC;
        if (getArguments().getBoolean("formatcode128")) barcodeFormats |= Barcode.CODE_128;


        return scannerView;
    }

    @Override
    public void onResume() {
        // Start camera
        if (!cameraStarted) {
            // Built only while the camera is stopped; after surfaceDestroyed has released both,
            // the next onResume builds fresh ones.
            barcodeDetector = new BarcodeDetector.Builder(UAirship.getApplicationContext())
                    .setBarcodeFormats(barcodeFormats)
                    .build();

            cameraSource = new CameraSource.Builder(UAirship.getApplicationContext(), barcodeDetector)
                    .setAutoFocusEnabled(true)
                    .build();

            cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                @SuppressLint("MissingPermission")
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        // Without camera permission a request is made and the camera is not
                        // started; starting waits for the next surfaceCreated.
                        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                            Log.e(logTag, "CAMERA PERMISSION DENIED!");
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[] {android.Manifest.permission.CAMERA},
                                    1);
                            return;
                        }

                        // Keeps a repeated surfaceCreated from starting a source that is already
                        // running.
                        if (!cameraStarted) {
                            cameraSource.start(cameraView.getHolder());
                            cameraStarted = true;
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "Camera start failed", e);
                        Toast.makeText(getActivity(), "Die Kamera konnte nicht gestartet werden.", Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // Do nothing
                }
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Releases the detector and camera and resets both flags, so a later onResume
                    // rebuilds them and scanning can succeed again.
                    if (cameraStarted) {
                        barcodeDetector.release();
                        cameraSource.release();

                        cameraStarted = false;
                        qrFound = false;
                    }
                }
            });

            barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
                @Override
                public void release() {
                    // Do nothing
                }
                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections) {
                    // Runs on the detector's thread; qrFound makes only the first non-empty
                    // detection per camera session open a page.
                    SparseArray<Barcode> barcodes = detections.getDetectedItems();
                    if (barcodes.size() != 0 && !qrFound && cameraStarted) {
                        // qr found only executed once
                        handleBarcodes(barcodes);
                        qrFound = true;
                    }
                }
            });
        }

        super.onResume();
    }
}
