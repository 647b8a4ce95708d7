package com.nortetra.app.android.GIPS;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.s;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.nortetra.app.android.gips.twl.R;
import com.urbanairship.v;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class QrScannerFragment extends android.support.v4.app.i {
    private final String logTag = "QRScanner";
    private boolean cameraStarted = false;
    private boolean qrFound = false;
    private SurfaceView cameraView;
    private com.google.android.gms.f.a_2 cameraSource;
    private com.google.android.gms.f.a.b barcodeDetector;
    public static View scannerView;
    private int barcodeFormats;
    private boolean scanActive = false;
    private String fragmentTag;
    private String replacement;
    private String url;

    /**
     * Metohde, die den QR Code behandelt
     */
    private void handleBarcodes(SparseArray<com.google.android.gms.f.a.a_2> barcodes) {
        s fragTrans = l().g().a();
        android.support.v4.app.i fragment;
        Bundle bundle = new Bundle();

        String decodedValue = barcodes.valueAt(0).c;
        String qrCode = decodedValue.replace(replacement, "");
        if (qrCode.contains("http")) {
            fragment = new WebViewFragment();
            bundle.putString("url", qrCode);
            bundle.putBoolean("showActions", true);
            bundle.putString("partner", "false");
        } else if (isPassCode(qrCode)) {
            fragment = new WebViewFragment();
            String secretFactor = Settings.Secure.getString(l().getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "_" + l().getApplicationContext().getPackageName();
            String hash = md5(secretFactor);

            String urlParams = "&__deviceid__=" + hash + "&__minify__=true" + "&__AufrufArt__=Android" + "&__language__=" + Locale.getDefault().getLanguage();

            String passUrl = url.replace("TOKEN", qrCode) + urlParams;

            if (!passUrl.contains(((MainActivity)l()).getBaseUrl())) {
                passUrl = ((MainActivity)l()).getBaseUrl() + passUrl;
            }

            bundle.putString("url", passUrl);

        } else {
            fragment = new WebViewFragment2();
            url = url.replace("TOKEN", qrCode);
            if (!url.contains(((MainActivity)l()).getBaseUrl())) {
                url = ((MainActivity)l()).getBaseUrl() + url;
            }

            try {
                URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("Wallet Passes Encoding", "Wallet Passes Encoding des Links zum Pkpass Fehlgeschlagen", e);
            }

            bundle.putString("m_listeItemURL", url);
        }

        bundle.putBoolean("showActions", true);
        fragment.g(bundle);
        fragTrans.b(R.id.content_frame, fragment, fragmentTag).a((String) null).c();
    }


    private boolean isPassCode(String qrCode) {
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
        d(true);
        cameraView = (SurfaceView) scannerView.findViewById(R.id.cameraView);
        replacement = h().getString("replacement");
        url = h().getString("url");

        // Supported barcode formats
        if (h().getBoolean("formatqr")) barcodeFormats |= 0x100; // QR code
        if (h().getBoolean("formatpdf417")) barcodeFormats |= 0x800; // PDF417
        if (h().getBoolean("formataztec")) barcodeFormats |= 0x1000; // Aztec
        if (h().getBoolean("formatcode128")) barcodeFormats |= 1; // Code 128


        return scannerView;
    }

    @Override
    public void w() {
        // Start camera
        if (!cameraStarted) {
            barcodeDetector = new com.google.android.gms.f.a.b.a_2(v.i())
                    .a(barcodeFormats)
                    .a();

            cameraSource = new com.google.android.gms.f.a_2.a_3(v.i(), barcodeDetector)
                    .a(true)
                    .a();

            cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                @SuppressLint("MissingPermission")
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        if (android.support.v4.content.b.b(l(), android.Manifest.permission.CAMERA) == -1) {
                            Log.e(logTag, "CAMERA PERMISSION DENIED!");
                            android.support.v4.app.a_2.a(l(),
                                    new String[] {android.Manifest.permission.CAMERA},
                                    1);
                            return;
                        }

                        if (!cameraStarted) {
                            cameraSource.a(cameraView.getHolder());
                            cameraStarted = true;
                        }
                    } catch (Exception e) {
                        // Nothing
                    }
                }
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // Do nothing
                }
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (cameraStarted) {
                        barcodeDetector.a();
                        cameraSource.a();

                        cameraStarted = false;
                        qrFound = false;
                    }
                }
            });

            barcodeDetector.a(new com.google.android.gms.f.b.b_2<com.google.android.gms.f.a.a_2>() {
                @Override
                public void a() {
                    // Do nothing
                }
                @Override
                public void a(com.google.android.gms.f.b.a_2<com.google.android.gms.f.a.a_2> detections) {
                    SparseArray<com.google.android.gms.f.a.a_2> barcodes = detections.a();
                    if (barcodes.size() != 0 && !qrFound && cameraStarted) {
                        // qr found only executed once
                        handleBarcodes(barcodes);
                        qrFound = true;
                    }
                }
            });
        }

        super.w();
    }
}
