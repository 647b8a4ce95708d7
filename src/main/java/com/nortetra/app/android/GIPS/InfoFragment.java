package com.nortetra.app.android.GIPS;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortetra.app.android.gips.twl.R;

/**
 * Opened inside an activity that has a content_frame container; the link handlers cast that
 * activity to MainActivity when a URL is app-internal.
 */
public class InfoFragment extends Fragment {

    protected static String appTitle;
    protected String appCopyright;
    protected String appDeveloper;
    protected static String websiteUrl;
    protected String contactEmail;
    protected String contactPhone;
    protected String legalUrl;
    protected static String imprintUrl;
    protected static String privacyUrl;

    /**
     * Holds no state of its own; all fields are filled in onCreateView from resources.
     */
    public InfoFragment() {

    }

    // Opens a chooser to send an e-mail to the given address
    public static void sendEmail(Context c, String email) {
        // EXTRA_EMAIL takes a String array even for one recipient; the subject is fixed, and the
        // chooser lets the user pick the mail app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        intent.putExtra(Intent.EXTRA_SUBJECT, "Ihre Android App");
        c.startActivity(Intent.createChooser(intent, "Sende E-Mail mit..."));
    }

    /**
     * Returns true only when an active network exists and reports connected. Any null along the
     * way (detached fragment so getActivity() is null, or no active network) yields false instead
     * of throwing.
     */
    private boolean isNetworkAvailable() {
        boolean gIPSAvailable = false;
        try {
            ConnectivityManager connectivityManager=		(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) gIPSAvailable = true;
        } catch (NullPointerException e) {
        }

        return gIPSAvailable;
    }

    /**
     * Runs after onCreateOptionsMenu has inflated R.menu.main, so the three items are normally
     * present here.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        try {
            MenuItem i1 = menu.findItem(R.id.action_settings);
            MenuItem i2 = menu.findItem(R.id.action_favorite);
            MenuItem i3 = menu.findItem(R.id.action_empty);

            // hide settings & favorite
            // show empty action
            i1.setVisible(false);
            i2.setVisible(false);
            i3.setVisible(true);

            // Returning here keeps setHasOptionsMenu(false) from running when all three items exist. A missing
            // item throws at its setVisible call, and any items already handled stay changed.
            return;
        } catch (NullPointerException e) {}

        // Reached only when one of the items is missing. It withdraws this fragment's menu
        // contribution; onCreateView turns it back on with setHasOptionsMenu(true) on the next
        // creation.
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first removes items added by the activity or other fragments, so only
        // R.menu.main's items remain before visibility is adjusted.
        menu.clear();
        menuInflater.inflate(R.menu.main, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The offline toast is only a notice; the view is still built and returned, and each
        // button re-checks connectivity on click.
        if(!isNetworkAvailable()) {
            Toast toastError = Toast.makeText(getActivity().getApplicationContext(), "   Keine Netzverbindung.", Toast.LENGTH_LONG);
            toastError.setGravity(Gravity.CENTER, 0, 0);
            toastError.show();
        }
        setHasOptionsMenu(true);

        appTitle = getResources().getString(R.string.APP_TITLE);
        appCopyright = getResources().getString(R.string.APP_COPYRIGHT);
        appDeveloper = getResources().getString(R.string.APP_DEVELOPER);
        websiteUrl = getResources().getString(R.string.CONTACT_WEBSITE);
        contactEmail = getResources().getString(R.string.CONTACT_EMAIL);
        contactPhone = getResources().getString(R.string.CONTACT_PHONE);
        legalUrl = getResources().getString(R.string.CONTACT_LEGAL_URL);
        imprintUrl = getResources().getString(R.string.CONTACT_IMPRINT_URL);
        privacyUrl = getResources().getString(R.string.CONTACT_PRIVACY_URL);

        LinearLayout lLayout;
        PackageManager pm = getActivity().getPackageManager();
        final View rootView = inflater.inflate(R.layout.info_view,container, false);

        ScrollView scrollPane = (ScrollView) rootView.findViewById(R.id.infoscrollview);
        scrollPane.setBackgroundColor(Color.parseColor("#EBEBEB"));

        lLayout = (LinearLayout) rootView.findViewById(R.id.infolinear);
        lLayout.setOrientation(LinearLayout.VERTICAL);
        lLayout.setGravity(Gravity.CENTER);

        // name layout
        LinearLayout nLayout = (LinearLayout) rootView.findViewById(R.id.nameLayout);
        nLayout.setPadding(0, 20, 0, 10);
        nLayout.setGravity(Gravity.CENTER);

        LinearLayout nameText = (LinearLayout) rootView.findViewById(R.id.nameText);
        nameText.setPadding(5, 0, 5, 0);

        // text of the app title
        TextView appName = (TextView) rootView.findViewById(R.id.appTitle);
        appName.setText(appTitle);
        appName.setTextColor(Color.BLACK);

        // version name with build number
        TextView appVersionTextView = (TextView) rootView.findViewById(R.id.appVersion);
        appVersionTextView.setTextColor(Color.BLACK);
        try {
            // Builds a label such as "Version 1.2 (12)" from versionName and versionCode. If the
            // package lookup fails, the TextView keeps whatever text the layout gave it.
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            int buildrelease = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            appVersionTextView.setText("Version " + version + " (" + buildrelease + ")");
        }
        catch (PackageManager.NameNotFoundException e) {
            e.getCause();
        }

        // copyrightRelated Layout
        LinearLayout cpLayout = (LinearLayout) rootView.findViewById(R.id.copyright);
        cpLayout.setOrientation(LinearLayout.VERTICAL);
        cpLayout.setGravity(Gravity.CENTER);
        cpLayout.setPadding(0, 10, 0, 10);

        // legal Button
        String link = getResources().getString(R.string.CONTACT_LEGAL_URL);
        // The legal button is made visible only when the legal URL resource is non-empty;
        // otherwise its visibility stays as the layout defines it and no click handler is
        // attached.
        if(link.length()>0) {
            Button legalButton = (Button) rootView.findViewById(R.id.termsBtn);
            legalButton.setVisibility(View.VISIBLE);
            legalButton.setPadding(5, 5, 5, 5);
            // Alpha 64 of 255 makes the button background about a quarter opaque; the same styling
            // is applied to every contact button below.
            legalButton.getBackground().setAlpha(64);
            legalButton.setTextColor(Color.BLACK);
            final String hTitle = "  " + getResources().getString(R.string.CONTACT_LEGAL_TITLE) + " ";
            legalButton.setText(hTitle);

            legalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(!isNetworkAvailable()) {
                        Toast toastError = Toast.makeText(getActivity().getApplicationContext(), "   Keine Netzverbindung.", Toast.LENGTH_LONG);
                        toastError.setGravity(Gravity.CENTER, 0, 0);
                        toastError.show();
                    } else {

                        // The transaction is started before the branch so both target fragments go
                        // through the same back-stack and add steps.
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        String link = getResources().getString(R.string.CONTACT_LEGAL_URL);
                        Fragment nFragment;
                        Bundle bundle = new Bundle();
                        String strHref;

                        // app-internal paths are shown as XML output, resolved against the base URL
                        if (link.startsWith("/" + getResources().getString(R.string.GIPS_CONTEXT))) {
                            // For example, a path ending in ShowHTMLAusgabe?id=5 becomes the same
                            // path ending in RefreshXMLAusgabe?id=5. It is then prefixed with the
                            // activity's base URL and suffixed with StartViewAdapter.deviceQuery.
                            strHref = link.replace("ShowHTMLAusgabe", "RefreshXMLAusgabe");
                            // This cast throws ClassCastException unless getActivity() returns a
                            // MainActivity.
                            String strURL = ((MainActivity) getActivity()).getBaseUrl().concat(strHref).concat(StartViewAdapter.deviceQuery);
                            // WebViewFragment2 expects its URL under m_listeItemURL, while
                            // WebViewFragment expects it under url. The key must match the
                            // fragment chosen.
                            nFragment = new WebViewFragment2();
                            bundle.putString("m_listeItemURL", strURL);
                        } else {
                            nFragment = new WebViewFragment();
                            bundle.putString("url", link);
                        }

                        nFragment.setArguments(bundle);
                        // back stack entry named by the terms title
                        ft.addToBackStack(getResources().getString(R.string.CONTACT_TERMS_TITLE_URL));
                        // add, not replace, puts the web fragment on top of this one in
                        // content_frame. Pressing back pops it and shows the info screen again.
                        ft.add(R.id.content_frame, nFragment).commit();
                    }
                }
            });
        }

        // copyright Button
        Button copyrightButton = (Button) rootView.findViewById(R.id.copyrightBtn);
        copyrightButton.setPadding(5, 5, 5, 5);
        copyrightButton.getBackground().setAlpha(64);
        copyrightButton.setTextColor(Color.BLACK);
        // Unlike the legal button, the imprint button is always shown, whether or not its URL
        // resource is empty.
        copyrightButton.setText("  Impressum ");

        copyrightButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!isNetworkAvailable()) {
                Toast toastError = Toast.makeText(getActivity().getApplicationContext(), "   Keine Netzverbindung.", Toast.LENGTH_LONG);
                toastError.setGravity(Gravity.CENTER, 0, 0);
                toastError.show();
            } else {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // The URL is read from resources at click time rather than from the imprintUrl
                // field; routing follows the same internal-path rule as the legal button.
                String link = getResources().getString(R.string.CONTACT_IMPRINT_URL);
                Fragment nFragment;
                Bundle bundle = new Bundle();
                String strHref;

                if (link.startsWith("/" + getResources().getString(R.string.GIPS_CONTEXT))) {
                    strHref = link.replace("ShowHTMLAusgabe", "RefreshXMLAusgabe");
                    String strURL = ((MainActivity) getActivity()).getBaseUrl().concat(strHref).concat(StartViewAdapter.deviceQuery);
                    nFragment = new WebViewFragment2();
                    bundle.putString("m_listeItemURL", strURL);
                } else {
                    nFragment = new WebViewFragment();
                    bundle.putString("url", link);
                }
                nFragment.setArguments(bundle);
                ft.addToBackStack("Impressum");
                ft.add(R.id.content_frame, nFragment).commit();
            }
            }
        });

        // datenschutz Button
        Button datenschutzButton = (Button) rootView.findViewById(R.id.datenschutzBtn);
        datenschutzButton.setPadding(5, 5, 5, 5);
        datenschutzButton.setText("  Datenschutz ");
        datenschutzButton.getBackground().setAlpha(64);
        datenschutzButton.setTextColor(Color.BLACK);

        datenschutzButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!isNetworkAvailable()) {
                Toast toastError = Toast.makeText(getActivity().getApplicationContext(), "   Keine Netzverbindung.", Toast.LENGTH_LONG);
                toastError.setGravity(Gravity.CENTER, 0, 0);
                toastError.show();
            } else {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment nFragment;
                String strHref;
                // Reads the static privacyUrl field, so the value comes from the last onCreateView
                // of any instance.
                String tku = privacyUrl;

                if (tku.startsWith("/" + getResources().getString(R.string.GIPS_CONTEXT))) {
                    strHref = tku.replace("ShowHTMLAusgabe", "RefreshXMLAusgabe");
                    String strURL = ((MainActivity) getActivity()).getBaseUrl().concat(strHref).concat(StartViewAdapter.deviceQuery);
                    nFragment = new WebViewFragment2();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("m_listeItemURL", strURL);
                    nFragment.setArguments(bundle2);
                    // The back-stack name differs by branch: internal links are stored as
                    // "datenschutz", external ones as "Datenschutz".
                    ft.addToBackStack("datenschutz");
                } else {
                    nFragment = new WebViewFragment();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("url", tku);
                    nFragment.setArguments(bundle2);
                    ft.addToBackStack("Datenschutz");
                }

                ft.add(R.id.content_frame, nFragment).commit();
            }
            }
        });

        // contact label
        TextView contLabel = (TextView) rootView.findViewById(R.id.kontaklabel);
        // Text, color and weight are set in code, so any values in the layout for this label are
        // replaced.
        contLabel.setGravity(Gravity.LEFT);
        contLabel.setPadding(5, 5, 5, 5);
        contLabel.setText("Kontakt");
        contLabel.setTextColor(Color.BLACK);
        contLabel.setTypeface(null, Typeface.BOLD);


        final Button website = (Button) rootView.findViewById(R.id.internetBtn);
        website.setText(Html.fromHtml("&nbsp&nbsp<font color=\"blue\">Internet: </font><font color=\"black\">" + websiteUrl.replace("http://", "") + "</font>&nbsp"));
        website.setPadding(5,5,5,5);
        website.getBackground().setAlpha(64);

        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isNetworkAvailable()) {
                    Toast toastError = Toast.makeText(getActivity().getApplicationContext(), "   Keine Netzverbindung.", Toast.LENGTH_LONG);
                    toastError.setGravity(Gravity.CENTER, 0, 0);
                    toastError.show();
                } else {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // The website always opens in WebViewFragment with the full URL; it never
                    // takes the internal-path route used by the legal, imprint and privacy
                    // buttons.
                    Fragment nFragment = new WebViewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", websiteUrl);
                    nFragment.setArguments(bundle);
                    ft.addToBackStack("Kontakt");
                    ft.add(R.id.content_frame, nFragment).commit();
                }
                }
        });


        final Button email = (Button) rootView.findViewById(R.id.emailBtn);
        email.setText(Html.fromHtml("&nbsp&nbsp<font color=\"blue\">E-Mail: </font><font color=\"black\">" + contactEmail + "</font>&nbsp"));
        email.setPadding(5,5,5,5);
        email.getBackground().setAlpha(64);

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isNetworkAvailable()) {
                    Toast toastError = Toast.makeText(getActivity().getApplicationContext(), "   Keine Netzverbindung.", Toast.LENGTH_LONG);
                    toastError.setGravity(Gravity.CENTER, 0, 0);
                    toastError.show();
                } else {
                    // The view's context is used to launch the chooser; the connectivity check
                    // only gates the intent and does not affect the mail app.
                    sendEmail(v.getContext(), contactEmail);
                }
            }
        });

        final Button telefon = (Button) rootView.findViewById(R.id.telefonBtn);
        telefon.setText(Html.fromHtml("&nbsp&nbsp<font color=\"blue\">Telefon: </font><font color=\"black\">" + contactPhone + " </font>&nbsp"));
        telefon.setPadding(5,5,5,5);
        telefon.getBackground().setAlpha(64);
        // On devices without telephony no click listener is attached, so the phone button only
        // displays the number.
        boolean isTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        if(isTelephony) {
            telefon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is needed. This handler, unlike the others,
                    // does no network check.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactPhone)));
                }
            });
        }

        // layout of the icons
        LinearLayout picLayout = (LinearLayout) rootView.findViewById(R.id.imageLayout);
        picLayout.setOrientation(LinearLayout.VERTICAL);
        picLayout.setGravity(Gravity.CENTER);

        // company icon, opens the website
        ImageView firmaicon = (ImageView) rootView.findViewById(R.id.firmaicon);
        firmaicon.setPadding(10, 30, 10, 20);

        // The company icon opens the same page as the website button, but its back-stack entry is
        // named by the URL itself.
        firmaicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isNetworkAvailable()) {
                    Toast toastError = Toast.makeText(getActivity().getApplicationContext(), "   Keine Netzverbindung.", Toast.LENGTH_LONG);
                    toastError.setGravity(Gravity.CENTER, 0, 0);
                    toastError.show();
                } else {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment nFragment = new WebViewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", websiteUrl);
                    nFragment.setArguments(bundle);
                    ft.addToBackStack(websiteUrl);
                    ft.add(R.id.content_frame, nFragment).commit();
                }
                }
        });

        // copyright
        LinearLayout cLayout = (LinearLayout) rootView.findViewById(R.id.copyrightlayout);
        cLayout.setGravity(Gravity.CENTER);

        TextView copyrightText = (TextView) rootView.findViewById(R.id.copyrighttext);
        copyrightText.setPadding(10,20,10,20);
        copyrightText.setGravity(Gravity.CENTER);
        copyrightText.setTextColor(Color.BLACK);
        // appCopyright comes from the APP_COPYRIGHT resource and is shown as plain text.
        copyrightText.setText(appCopyright);

        // An empty developer string leaves the developer layout, icon and text at their
        // layout-defined visibility; a non-empty one makes all three visible and fills the text.
        if(appDeveloper.length()>0) {
            // developer credit info

            LinearLayout hrLayout = (LinearLayout) rootView.findViewById(R.id.hrimagelayout);
            hrLayout.setVisibility(View.VISIBLE);
            picLayout.setOrientation(LinearLayout.VERTICAL);
            hrLayout.setGravity(Gravity.CENTER);

            // developer icon
            ImageView imagehr = (ImageView) rootView.findViewById(R.id.hricon);
            imagehr.setVisibility(View.VISIBLE);
            imagehr.setPadding(10, 30, 10, 20);
            imagehr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isNetworkAvailable()) {
                        Toast toastError = Toast.makeText(getActivity().getApplicationContext(), "   Keine Netzverbindung.", Toast.LENGTH_LONG);
                        toastError.setGravity(Gravity.CENTER, 0, 0);
                        toastError.show();
                    } else {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        Fragment nFragment = new WebViewFragment();
                        Bundle bundle = new Bundle();
                        // The developer page URL is fixed here rather than read from resources,
                        // and the same string names the back-stack entry.
                        bundle.putString("url", "http://www.developer.example");
                        nFragment.setArguments(bundle);
                        ft.addToBackStack("http://www.developer.example");
                        ft.add(R.id.content_frame, nFragment).commit();
                    }
                    }
            });

            // developer's copyright
            LinearLayout acLayout = (LinearLayout) rootView.findViewById(R.id.appcopyrightlayout);
            acLayout.setVisibility(View.VISIBLE);
            acLayout.setGravity(Gravity.CENTER);

            // developer text
            TextView appCopyrightText = (TextView) rootView.findViewById(R.id.appcopyrighttext);
            appCopyrightText.setVisibility(View.VISIBLE);
            appCopyrightText.setPadding(10,20,10,20);
            appCopyrightText.setGravity(Gravity.CENTER);
            appCopyrightText.setText(appDeveloper);
            appCopyrightText.setTextColor(Color.BLACK);
        }

        // The root is inflated with attachToRoot false, so the fragment framework attaches it to
        // the container.
        return rootView;
    }

}
