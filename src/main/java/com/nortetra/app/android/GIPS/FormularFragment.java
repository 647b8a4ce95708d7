/*
 * Builds a form screen at runtime from page XML, sends the entered values to the server and shows
 * the outcome. onCreateView parses the page into formPage, turns each field into labels, inputs,
 * spinners, photo buttons and submit buttons inside formLayout, and records required and
 * remembered field names. A submit button's onClick gathers the tagged values into formValues,
 * builds a request URL, calls sendFormular and sorts the reply into an error dialog or success
 * handling. Photo and meter-reading results return through onActivityResult, which uses the static
 * slot tables. A Timer calls keepSessionAlive until it is cancelled.
 */
package com.nortetra.app.android.GIPS;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nortetra.app.android.GIPS.utils.DropDownAdapter;
import com.nortetra.app.android.GIPS.utils.MultipartUploader;
import com.nortetra.app.android.GIPS.utils.XmlNodes;
import com.nortetra.app.android.GIPS.utils.XmlParser;
import com.nortetra.app.android.gips.twl.R;
import com.urbanairship.UAirship;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FormularFragment extends Fragment implements
		OnClickListener {
    /**
     * Root view inflated by onCreateView and returned as the fragment's view; being static, it is
     * shared by every instance, and showFormSentDialog scrolls it back to the top after a send.
     */
    public static View formView;
    /**
     * The R.id.formularLayout container that onCreateView fills; onClick reads values from its
     * children, and showFormSentDialog finds fields in it by their name tags.
     */
    LinearLayout formLayout;
    /**
     * Path of the latest photo file: createPhotoFile stores it with a "file:" prefix,
     * createCachePhotoFile stores the bare absolute path.
     */
    String currentPhotoPath;
    /**
     * EditText of the last meter-reading field built while the meter reader is enabled;
     * onActivityResult writes the reading into it.
     */
    TextView meterReadingField;
    /**
     * formUrl is the page address, taken from the "url" argument or from saved state; savedUrlKey
     * is the Bundle key used for that saved state.
     */
    private String formUrl,savedUrlKey;
    /**
     * Parsed page document; loadFormPage reads the cms:webpage node from it.
     */
    private Document pageDocument;
    /**
     * Reply document parsed in onClick when the server answers with a failed cms:status, used to
     * collect its cms:error messages.
     */
    private Document errorDocument;
    /**
     * Field name to entered value, rebuilt from the views on every click. sendFormular walks its
     * keys in HashMap order, so the parameters reach the server in hash order, not layout order.
     */
    protected HashMap<String,String> formValues;
    /**
     * Names of required fields, each mapped to "true"; only the keys matter to the completeness
     * checks in sendFormular.
     */
    protected HashMap<String, String> requiredFields;
    /**
     * Names of fields whose page definition asks to save the value, mapped to "true". sendFormular
     * stores their values in preferences under the field name, and onCreateView reads them back as
     * defaults, so the last entry is prefilled next time.
     */
    protected HashMap<String, String> rememberedFields;
    /**
     * Field position of the photo field whose capture or pick is in progress; onActivityResult
     * looks it up in binaryFieldIndices to find the slot. Static, so it is shared by every
     * instance.
     */
    private static int pendingImageId;
    /**
     * Screen model of the page; its content field list drives both building the views and
     * resetting them after a send.
     */
    private com.nortetra.app.android.GIPS.model.Screen formPage;
    /**
     * Static parallel slot tables for photo fields: slot k holds the name and the field-list
     * position of the k-th binary field, in page order. There are five slots; slots not yet filled
     * hold null and 0.
     */
    private static String binaryFieldNames[] = new String[5];
    private static int binaryFieldIndices[] = new int[5];
    protected ImageView headerImage;
    private ImageView photoView1, photoView2, photoView3, photoView4, photoView5,photoView6,photoView7;
    /**
     * The named ImageView fields are still null when this array is built, so every slot starts
     * null; onCreateView puts a new ImageView into slot binaryFieldId for each photo field, and
     * the same slot number indexes photoFilePaths.
     */
    private ImageView photoViews[] = {photoView1, photoView2, photoView3, photoView4, photoView5,photoView6,photoView7};
    protected ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_CENTER;
    private EditText inputField1,inputField2,inputField3,inputField4,inputField5,inputField6,inputField7;
    /**
     * Same pattern for date fields: the slots start null and onCreateView fills one per date field
     * in page order, counted by dateID; setDateText writes into a slot.
     */
    EditText inputFields[] = {inputField1,inputField2,inputField3,inputField4,inputField5,inputField6,inputField7};
    /**
     * Set in onCreateView when a form button of mode login, registrierung or passwortvergessen is
     * built, and not reset afterwards; they choose the request URL in onClick, the branch in
     * sendFormular and the success handling.
     */
    private boolean isLoginForm=false;
    private boolean isRegistrationForm=false;
    private boolean isPasswordResetForm=false;
    private final String logTag = "FormularFragment";
    private boolean enabled = true;
    /**
     * Keep-alive timer started in onCreateView; cancelled when the view is destroyed, after a
     * confirmed send, and when login or registration cookies are saved.
     */
    private Timer refreshTimer;
    /**
     * Only cleared here, when a required field of a login or registration form is missing.
     */
    List<Boolean> termsAccepted = new ArrayList<>();
    /**
     * One calendar shared by all date fields. Each date field built replaces it, and the listeners
     * read the field when they run, so every date picker starts from and writes to the latest
     * instance.
     */
    Calendar myCalendar;
    /**
     * Wait dialog from showSendingDialog; dismissed at the end of onClick's reply handling.
     */
    AlertDialog waitDialog;
    /**
     * Default shared preferences, assigned in onCreateView; they hold remembered field values and
     * the "Login", "Cssclass" and "GIPS-Albt" entries.
     */
    SharedPreferences preferences;
    /**
     * Absolute photo file path per slot, written when a camera file is created. A null or empty
     * entry makes sendFormular upload the bitmap held by the slot's ImageView instead of reading a
     * file.
     */
    String photoFilePaths[] = new String[5];
    /**
     * Request codes 2, 3 and 4 passed to ActivityCompat.requestPermissions in
     * requestPhotoPermissions, one per permission.
     */
    int cameraPermissionRequest = 2;
    int writePermissionRequest = 3;
    int readPermissionRequest=4;
    // Keeps the field selectable while no soft keyboard is requested for it
    public static void configureTextInput(EditText Admin_login) {
	      // From API 11 the field keeps a text input class and is made selectable; before that
	      // TYPE_NULL stops text input while setFocusable keeps it able to gain focus, which the
	      // date field's focus listener needs to open its picker.
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	  Admin_login.setRawInputType(InputType.TYPE_CLASS_TEXT);
	    	  Admin_login.setTextIsSelectable(true);
	      } else {
	    	  Admin_login.setRawInputType(InputType.TYPE_NULL);
	    	  Admin_login.setFocusable(true);
	      }
  	}
    /**
     * Makes a click on the given view start the meter-reading activity. Its classes and constants
     * are looked up by name through reflection, so nothing here refers to them at compile time;
     * integer digits, fraction digits and number of counters are all passed as that library's
     * AUTOMATIC value.
     */
    private void   setupMeterReaderButton(final TextView editText){
        final String logTag = "MeterReader";
        editText.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try{
                    // If either class is missing from the app, ClassNotFoundException is logged
                    // and nothing starts; a missing constant is handled the same way.
                    final Class<?> meterReaderClass = Class.forName("com.pixolus.meterreading.MeterReadingActivity");
                    final Class<?> meterReaderFragmentClass = Class.forName("com.pixolus.meterreading.MeterReadingFragment");
                    Intent intent = new Intent(v.getContext(), meterReaderClass)

                            .putExtra((String) meterReaderClass.getField("EXTRA_INTEGER_DIGITS").get(null),(int) meterReaderFragmentClass.getField("AUTOMATIC").getInt(null))
                            .putExtra((String) meterReaderClass.getField("EXTRA_FRACTION_DIGITS").get(null), (int) meterReaderFragmentClass.getField("AUTOMATIC").getInt(null))
                            .putExtra((String) meterReaderClass.getField("EXTRA_NUMBER_OF_COUNTERS").get(null), (int) meterReaderFragmentClass.getField("AUTOMATIC").getInt(null));
                    // Request code 0 matches neither photo code, so onActivityResult treats any
                    // successful result for it as a meter reading.
                    startActivityForResult(intent,0);
                }catch(ClassNotFoundException e){
                    Log.e("MeterLog", e.getMessage());
                }catch(NoSuchFieldException f){
                    Log.e(logTag, f.getMessage());
                }catch(IllegalAccessException g){
                    Log.e(logTag, g.getMessage());
                }
            } // onClick
        }); // setOnClickListener
    } //SetupMeterReader
    /**
     * Cancelable wait dialog kept in waitDialog so onClick can dismiss it once the reply has been
     * handled; sendFormular opens it before sending.
     */
    private void  showSendingDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Abschicken");
        builder.setMessage("Bitte warten...");
        builder.setCancelable(true);
        waitDialog = builder.create();
        waitDialog.show();
    }//showSendingDialog
    /**
     * Confirms a successful send, then empties the fields that should not keep a value, scrolls to
     * the top and stops the keep-alive timer. The dialog is shown before the reset, so the fields
     * change while it is open.
     */
    private void showFormSentDialog(){
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setContentView(R.layout.abfrage_allgemein);
        dialog.setTitle(R.string.FORMULAR_SENT_MSG_TITLE);
        dialog.setMessage(getResources().getString(R.string.FORMULAR_SENT_MSG));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL,getResources().getString(R.string.schliessen), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        dialog.show();

        // Reset fields that have neither a remembered nor a default value
        for(int i = 0; i< formPage.getContent().getFields().size();i++){
            String defaultKeyword = formPage.getContent().getFields().get(i).getName();
            String defaultSavedPreferenceValue = preferences.getString( formPage.getContent().getFields().get(i).getName(),"");
            String defaultRememberedValue ="";
            if(rememberedFields.get(defaultKeyword)!=null){
               defaultRememberedValue = String.valueOf(rememberedFields.get(defaultKeyword));
            }
          String defaultValue = formPage.getContent().getFields().get(i).getValue();
            // A field is cleared only when it is not remembered, has no page default and its
            // stored preference does not equal its own name. For example, a field with page
            // default "1" keeps the user's entry, while an unremembered field without a default is
            // emptied.
            if(!(defaultRememberedValue.length()>0 )&&!(defaultValue.length()>0) && !(defaultSavedPreferenceValue.length()>0 && defaultSavedPreferenceValue.equals(defaultKeyword))){

              // The view is found by its field-name tag. Fields in option mode are cast to Spinner
              // and set back to position 0, which holds the page value or the placeholder entry;
              // EditTexts are emptied and any other view is left alone.
              View defaultView = formLayout.findViewWithTag(formPage.getContent().getFields().get(i).getName());
              if(formPage.getContent().getFields().get(i).getMode().contains("option")){
                  Spinner s = (Spinner) defaultView;
                  s.setSelection(0);
              }else if(defaultView instanceof EditText){
                  ((EditText) defaultView).setText("");

              }
          }
        }
        //Formular nach erfolgreicher Versendung scrollen.
        formView.scrollTo(0,0);
        // Stopping the timer here ends keep-alive requests after a confirmed send.
        if(refreshTimer!=null){
        refreshTimer.cancel();
         }
    }//showFormSentDialog
    /**
     * Shows a login toast, stops the keep-alive timer and stores the GIPS-Albt cookie from
     * AppMain.cookieManager in the default preferences under the same name, as the full cookie
     * string. Nothing is stored when no such cookie exists; with several, the last one wins.
     */
    private void  saveLoginCookie(){
        // Aufbauen und anlegen des login cookies
        Toast loginfooter = Toast.makeText(getActivity().getApplicationContext(),"Login...",Toast.LENGTH_LONG);
        loginfooter.setGravity(Gravity.CENTER,0,0);
        loginfooter.show();

        if(refreshTimer!=null){
            refreshTimer.cancel();
        }

		final List<HttpCookie> cookies = AppMain.cookieManager.getCookieStore().getCookies();
        if( !cookies.isEmpty() ){
           for(int i = 0; i < cookies.size(); i++)
            {
            	String cookieName = cookies.get(i).getName();
            	if ( (cookieName.equals("GIPS-Albt") ) )
            	{
  				// commit writes synchronously, so the cookie is stored before onClick goes on to
  				// open the start view.
  				PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putString("GIPS-Albt", cookies.get(i).toString()).commit();
            }
           }
        }
    }//saveLoginCookie
    /**
     * Same steps as saveLoginCookie with a registration toast; used after a successful
     * registration.
     */
    private void  saveRegistrationCookie(){
        // Aufbauen und anlegen des registration cookies
        Toast registrationFooter = Toast.makeText(getActivity().getApplicationContext(),"Registrierung...",Toast.LENGTH_LONG);
        registrationFooter.setGravity(Gravity.CENTER,0,0);
        registrationFooter.show();
        if(refreshTimer!=null){
            refreshTimer.cancel();
        }

        final List<HttpCookie> cookies = AppMain.cookieManager.getCookieStore().getCookies();
        if( !cookies.isEmpty() ){
            for(int i = 0; i < cookies.size(); i++)
            {
                String cookieName = cookies.get(i).getName();
                if ( (cookieName.equals("GIPS-Albt") ) )
                {
                    PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putString("GIPS-Albt", cookies.get(i).toString()).commit();
                }
            }
        }
    }//saveRegistrationCookie
    /**
     * Sends a HoldSession request to keep the server session open; it runs on the Timer's
     * background thread through SessionKeepAliveTask. The URL is base URL, context and servlet
     * joined by "/", then "?SessionMandant=" with the mandant, the fixed Anwendung and Methode
     * parameters, and StartViewAdapter.deviceQuery appended as it is.
     */
    private void keepSessionAlive(){
        final String baseURL = getString(R.string.GIPS_BASE_URL);
        final String GIPS_CONTEXT = getResources().getString(R.string.GIPS_CONTEXT);
        final String GIPS_SERVLET = getResources().getString(R.string.GIPS_SERVLET);
        final String GIPS_MANDANT = getResources().getString(R.string.GIPS_MANDANT);
        String requestUrl  = "";
        requestUrl = baseURL
                + "/" + GIPS_CONTEXT
                + "/" + GIPS_SERVLET +"?";
        requestUrl = requestUrl + "SessionMandant=" + GIPS_MANDANT
                + "&Anwendung=CMSFormularpage"
                + "&Methode=HoldSession"
                + StartViewAdapter.deviceQuery;

        URL urlObject = null;
        try {
            urlObject = new URL(requestUrl);
            HttpURLConnection connection = (HttpURLConnection) urlObject.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "*/*");
            // Only the GIPS-Albt cookie is attached; setRequestProperty replaces an earlier value,
            // so with several such cookies the last one is sent.
            final List<HttpCookie> cookies = AppMain.cookieManager.getCookieStore().getCookies();

            if( !cookies.isEmpty() ){
                for(int i = 0; i < cookies.size(); i++)
                {
                    String cookieName = cookies.get(i).getName();
                    if ( (cookieName.equals("GIPS-Albt") ) )
                    {
                        connection.setRequestProperty("Cookie", cookies.get(i).toString());
                    }
                }
            }// if(!cookies.isEmpty())
            // setDoOutput together with getOutputStream makes this a POST with an empty body;
            // reading the input stream below waits for the server's reply.
            connection.setDoOutput(true);
            connection.getOutputStream();

            // receive the response
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
            String inLine;
            StringBuilder result = new StringBuilder();
            while ((inLine = in.readLine()) != null) {
                result.append(inLine + "\n");
            }
            in.close();
            connection.disconnect();
            return;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch(IOException e){
            e.printStackTrace();
        }
    }// KeepSessionAlive


    /**
     * Timer task for keepSessionAlive; onCreateView schedules it first after two minutes and then
     * every four minutes.
     */
    class SessionKeepAliveTask extends TimerTask {

        public void run() {
           keepSessionAlive();
        }//Run

    }// SessionKeepAliveTask

    /**
     * True only when an active network exists and reports itself connected. A
     * NullPointerException, for example when getActivity() returns null because the fragment is
     * detached, gives false.
     */
    private boolean isNetworkAvailable() {
        boolean networkAvaible =false;
        try {
            ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            networkAvaible = (networkInfo != null && networkInfo.isConnected());

        } catch (NullPointerException npe) {

        }
        return networkAvaible;
    }//IsNetworkAvailable
    /**
     * Returns the raw reading string of the first result in the meter reader's result list. The
     * extra's key is read by reflection from a static field, where the object passed to Field.get
     * is ignored, and rawReadingString is called reflectively on the first element. Any reflection
     * failure is logged and yields an empty string.
     */
    private String readMeterReading(final Intent data) {
        final String logTag = "MeterReader";
        try{
            final Class<?> meterReaderClass = Class.forName("com.pixolus.meterreading.MeterReadingActivity");
            final String extraReadings = (String) meterReaderClass.getField("RESULT_EXTRA_READINGS").get(0);
            ArrayList<?> readings = data.getParcelableArrayListExtra(extraReadings);
            final Method rawReading = readings.get(0).getClass().getMethod("rawReadingString");
            return (String) rawReading.invoke(readings.get(0));
        }catch(ClassNotFoundException e){
            Log.e(logTag, e.getMessage());
        }catch(NoSuchMethodException e){
            Log.e(logTag, e.getMessage());
        }catch(IllegalAccessException e){
            Log.e(logTag, e.getMessage());
        }catch(InvocationTargetException e){
            Log.e(logTag, e.getMessage());
        }catch(NoSuchFieldException e){
            Log.e(logTag, e.getMessage());
        }
        return "";
    }//ReadMeterReading
    /**
     * Shows a cancelable dialog with a single Ok button. Only login forms get a title: "Fehler"
     * when the message contains "*", as onClick's required-field message does, otherwise "Fehler
     * beim Anmelden".
     */
    private void showErrorDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        if(isLoginForm){
            String header;
            if(message.contains("*")){
                header ="Fehler";
            }else{
                header = "Fehler beim Anmelden";
            }

            builder.setTitle(header);
        }


        builder.setCancelable(true).setNegativeButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }

        });
        builder.create().show();
    }//showErrorDialog
	/**
	 * Asks whether to take or pick a photo for the field at imageId, its position in the field
	 * list; used below Android M, where no runtime permissions are requested.
	 */
	private void showPhotoChoiceDialog(final int imageId){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Bild");
		builder.setCancelable(true)
		.setPositiveButton("Foto aufnehmen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	    FormularFragment.this.capturePhoto(imageId);
                    dialog.cancel();
                }
            })
            .setNegativeButton("Foto ausw\u00e4hlen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FormularFragment.this.pickPhotoFromGallery(imageId);
                dialog.cancel();
            }
        });
		builder.create().show();
    }//showPhotoChoice
    /**
     * Opens the gallery picker with request code 20. pendingImageId changes only when imageId is
     * one of the recorded photo field positions, so onActivityResult can find the slot.
     */
    private void pickPhotoFromGallery(int imageId){
        Intent getPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        for(int i = 0; i< binaryFieldIndices.length;i++){
            if(binaryFieldIndices[i]==imageId){
                pendingImageId = imageId;
            }
        }
        startActivityForResult(getPhotoIntent, 20);


    }//PickPhotoFromGallery
    //Benutzt getExternal Pictures Directory
    private File createPhotoFile(int imageId) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Creates the target file for a camera photo and records its path for slot imageId, the
        // slot number rather than the field position. The name is "JPEG_", a timestamp, "_", the
        // slot and ".jpg".
        String imageFileName = "JPEG_" + timeStamp + "_" + imageId +".jpg";
        File storageDir =
                Environment.getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_PICTURES);

        File image;
        // Below Android M, createTempFile uses that name as a prefix and adds random characters
        // plus ".jpg", creating an empty file in Pictures; from M on, the exact name in DCIM is
        // only referenced and not created here.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){

        image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        }else{
            image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/"+imageFileName);
        }



        // currentPhotoPath gets a "file:" prefix, while photoFilePaths keeps the plain path that
        // BitmapFactory.decodeFile needs.
        currentPhotoPath = "file:" + image.getAbsolutePath();
        photoFilePaths[imageId] = image.getAbsolutePath();
        return image;
    }// createPhotoFile(int imageId)
    // Uses the app's external pictures directory
    private File createCachePhotoFile(int imageId) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Like createPhotoFile, but the temp file is created in the app's own external Pictures
        // folder returned by getExternalFilesDir, and both recorded paths are plain.
        String imageFileName = "JPEG_" + timeStamp + "_" + imageId +".jpg";
        File storageDir =getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        photoFilePaths[imageId] = image.getAbsolutePath();
        return image;
    }// createCachePhotoFile(int imageId)
    /**
     * Starts the camera with a content URI from FileProvider, which Android N and later require
     * instead of file URIs. The field position is mapped to its slot; if it is not found, slot 0
     * is used and pendingImageId keeps its old value. Nothing happens when no camera app resolves
     * the intent or the file cannot be created.
     */
    private void capturePhotoWithFileProvider(int imageId) {
        int imageIdIndex = 0;
        for (int i = 0; i < binaryFieldIndices.length; i++) {
            if (binaryFieldIndices[i] == imageId) {
                pendingImageId = imageId;
                imageIdIndex = i;
                break;

            }
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createCachePhotoFile(imageIdIndex);
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                   // The authority is the package name plus ".fileprovider" and must match a
                   // provider declared in the app manifest, or getUriForFile throws.
                   Uri photoURI = FileProvider.getUriForFile(getContext(),getActivity().getPackageName()+".fileprovider",photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request code 101 is the camera case in onActivityResult, which decodes the file
                // at the slot's photoFilePaths entry.
                startActivityForResult(takePictureIntent, 101);
            } // If {photoFile !=null)
        } // if(takePictureIntent)



    }// capturePhotoWithFileProvider(int imageId)
    /**
     * Camera start that passes a file URI; requestPhotoPermissions uses it below Android N and
     * showPhotoChoiceDialog below M. It maps the field position to a slot like
     * capturePhotoWithFileProvider and creates the file with createPhotoFile.
     */
    private void capturePhoto(int imageId){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        int imageIdIndex = 0;
        for(int i = 0; i< binaryFieldIndices.length;i++){
            if(binaryFieldIndices[i]==imageId){
                pendingImageId = imageId;
                imageIdIndex = i;
                break;

            }
        }
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createPhotoFile(imageIdIndex);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.i("foto not created", ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                try {
                // Below API 24 the photo file is passed as a file URI in EXTRA_OUTPUT; from 24 on,
                // a file URI leaving the app raises FileUriExposedException, and a plain capture
                // intent is started instead.
                if(Build.VERSION.SDK_INT <24){
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photoFile));
                        startActivityForResult(takePictureIntent, 101);
                }else{
                    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(i,101);
                    }

                }
                }catch(Exception e){
                    // Any exception while starting the camera is logged and shown as a long toast.
                    Log.i("foto",e.getMessage());
                    Toast.makeText(getActivity()
                                    .getApplicationContext(),
                            "Fehler. Bitte w\u00c3\u00a4hlen Sie ein Foto aus Ihren ",
                            Toast.LENGTH_LONG).show();
                }
            } // If {photoFile !=null)


        }
    }// capturePhoto(int imageId)

    /**
     * Writes myCalendar into the date field at slot dateId as two-digit day, two-digit month and
     * four-digit year separated by dots, then clears focus so the next tap gains focus again and
     * reopens the picker.
     */
    private void setDateText(final int dateId){
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        inputFields[dateId].setText(sdf.format(myCalendar.getTime()));
        inputFields[dateId].clearFocus();
    }
    /**
     * Checks camera, write and read storage permissions; a non-zero result means not granted, as
     * PERMISSION_GRANTED is 0. If any is missing, one request per missing permission is made and
     * no dialog appears, so the user taps the photo button again after granting. With all three
     * granted, the take-or-pick dialog is shown.
     */
    private void requestPhotoPermissions(final int imageId){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int writePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int readPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if(writePermission!=0||cameraPermission!=0 ||readPermission!=0){

            if(cameraPermission!=0){
            ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.CAMERA);
            ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.CAMERA},cameraPermissionRequest);
            }
            if(writePermission!=0){
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE);
                ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},writePermissionRequest);
            }
            if(readPermission !=0){
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE);
                ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},readPermissionRequest);
            }
        } else {


        builder.setTitle("Bild");
        builder.setCancelable(true)
                .setPositiveButton("Foto aufnehmen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Below Android N the file URI path is used; from N on, the FileProvider
                        // path.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            FormularFragment.this.capturePhoto(imageId);
                        }else{
                        FormularFragment.this.capturePhotoWithFileProvider(imageId);
                        }
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Foto ausw\u00c3\u00a4hlen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FormularFragment.this.pickPhotoFromGallery(imageId);
                        dialog.cancel();
                    }
                });
        builder.create().show();
        }

    }
    // After a photo was taken or picked: show it; otherwise take over the meter reading
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Maps the pending field position back to its slot; if it is not found, slot 0 is used.
        int index = 0;
        int imageId = pendingImageId;
        for(int i =0;i<binaryFieldIndices.length;i++){
            if(binaryFieldIndices[i]==imageId){
                index=i;
                break;
            }
        }
        // Bounds-only decoding is switched off again, so the image is decoded fully but with
        // inSampleSize 8, an eighth of each side: a 4000 by 3000 photo becomes a 500 by 375
        // preview using about 1/64 of the memory.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inJustDecodeBounds = false;
        options.inSampleSize=8;
        options.inPurgeable=true;

        // Code 101 is a camera result: the file recorded for the slot is decoded and its ImageView
        // is made visible, which marks the slot for upload in sendFormular.
        if (requestCode == 101&&getActivity()
                .RESULT_OK == resultCode) {
            if(Build.VERSION.SDK_INT>=24){
                Log.i("xml",String.valueOf(requestCode));
                Bitmap photoBitmap =
                        BitmapFactory.decodeFile(photoFilePaths[index],options);
                photoViews[index].setImageBitmap(photoBitmap);
                photoViews[index].setVisibility(View.VISIBLE);
            }else{

                Bitmap photoBitmap =
                        BitmapFactory.decodeFile(photoFilePaths[index],options);
                photoViews[index].setImageBitmap(photoBitmap);
                photoViews[index].setVisibility(View.VISIBLE);
            }

        }else if (requestCode == 20 && getActivity()
                .RESULT_OK == resultCode) {
            // Code 20 is a gallery pick: the content URI is opened and decoded with the same
            // eighth-size options. No file path is recorded here, so sendFormular takes this
            // preview bitmap from the ImageView when the slot's path is empty.
            Uri imageUri = data.getData();
            InputStream imageStream = null;
            try {
                imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                Bitmap selectedImage = BitmapFactory.decodeStream(imageStream,null,options);
                photoViews[index].setImageBitmap(selectedImage);
                photoViews[index].setVisibility(View.VISIBLE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }else {
            // Every other successful result, such as the meter reader's code 0, is read as a meter
            // reading when the USES_METER_READER string is "true".
            if (resultCode == getActivity().RESULT_OK) {
                if (getResources().getString(R.string.USES_METER_READER).equals("true")) {
                    Log.i("MeterLog","setText!");
                    String reading = readMeterReading(data);
                    meterReadingField.setText(reading);
                }
            }
        } // else
    }// RequestCode

	 /**
	  * Hides the settings and favorite items and shows the empty item. If any item is missing, the
	  * lookup throws and setHasOptionsMenu(false) is called instead.
	  */
	 @Override
	    public void onPrepareOptionsMenu(Menu menu)
	    {
		 try{
	    	MenuItem settings = menu.findItem(R.id.action_settings);
	    	MenuItem favorite = menu.findItem(R.id.action_favorite);
	    	MenuItem empty = menu.findItem(R.id.action_empty);
	    	settings.setVisible(false);
		   	favorite.setVisible(false);
		   	empty.setVisible(true);
		 }catch(NullPointerException n){
		   setHasOptionsMenu(false);
	   }
	}//prepareOptionMenu
	 @Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		 
		 // Inflate the menu items for use in the action bar
			menu.clear();
			// Clearing first removes items already in the menu, so inflating R.menu.main does not
			// add them twice.
			inflater.inflate(R.menu.main, menu);
	 }//onCreateOptionsMenu

     /**
      * Sends formValues to the server and returns the reply text, or "Bedingungen nicht
      * akzeptiert" when a login or registration form misses a required value. Login, registration
      * and password reset send all values as query parameters with a GET; every other form goes as
      * a multipart POST. A registration form with an empty GIPS_REGISTRATION_APPLICATION and no
      * login or password-reset button matches no branch and returns an empty string. IOException
      * propagates to onClick.
      */
     public String sendFormular(final String aUrl) throws IOException{
			// The wait dialog opens before any network work; onClick dismisses it after handling
			// the reply.
			showSendingDialog();
			ArrayList<String> keySet = new ArrayList<String>(formValues.keySet());
			MultipartUploader uploader = null;
			String requestUrl = aUrl;
            String response = "";
			if(isLoginForm||isRegistrationForm||isPasswordResetForm){
				if(isLoginForm){
                    ArrayList<String> keySetRequired =  new ArrayList<String>(requiredFields.keySet());
                    boolean Form_Nok = false;
                    // Completeness check: for each required name, the entry with the same key,
                    // ignoring case, fails when it is empty, "N", "Nein" or the placeholder
                    // R.string.auswaehlen. For example, a required yes/no spinner left on "Nein"
                    // blocks sending.
                    for(int r = 0;r<keySetRequired.size();r++){

                        String requiredKey = keySetRequired.get(r).toString();
                        for(int p =0 ; p< keySet.size();p++){

                            Object formularkey = keySet.get(p);
                            String ArrayKey = formularkey.toString();

                            Object formularValue=formValues.get(formularkey);
                            String arrayValue = formularValue.toString();

                            //Key des Requiered Fieldset gefunden
                            if(ArrayKey.equalsIgnoreCase(requiredKey)){

                                if(arrayValue.length()<=0||arrayValue.equalsIgnoreCase("N")||arrayValue.equalsIgnoreCase("Nein")||arrayValue.equalsIgnoreCase(getResources().getString(R.string.auswaehlen))){
                                    Form_Nok=true;


                                }
                            }//if (arrayValueName)
                        } //for
                    }// form Valid Check
                    if(!Form_Nok){
                        // Each value is appended to the GET URL; remembered fields are stored in
                        // preferences first, so they are kept even if the request then fails.
                        for(int i =0 ; i< keySet.size();i++){

                            Object Formularkey = keySet.get(i);
                            String keyString = Formularkey.toString();

                            Object Formularvalue=formValues.get(Formularkey);
                            String value = Formularvalue.toString();

                            if(rememberedFields.containsKey(keyString)){
                                preferences.edit().putString(keyString,value).commit();
                            }
                            // Turn the "Formular." prefix into a query separator
                            keyString = keyString.replace("Formular.","&");

                            // Values equal to "ja" in any case, as the yes/no spinners show, are
                            // sent as "J"; "Nein" is sent unchanged.
                            if(value.equalsIgnoreCase("ja")){
                                value="J";
                            }


                            // ISO-8859-1 encoding turns a space into "+" and ä into "%E4".
                            // Example: key "Formular.Email" with value "a b" appends "&Email=a+b";
                            // a key without that prefix is appended with no separator in front.
                            String encodedValue = URLEncoder.encode(value,"ISO-8859-1");
                            requestUrl += keyString+"="+encodedValue;
                        }// Formularfelder hinzufuegen
                        Log.i(logTag,"sendFormular: ");
                        // Login requests always ask the server to keep the user signed in.
                        requestUrl += "&Autologin.AngemeldetBleiben=J";
                        uploader = new MultipartUploader(requestUrl);
                        uploader.openGet();
                        response = uploader.readResponse();
                    }//If(!FormNOK)
                    else{
                        termsAccepted.clear();
                        response = "Bedingungen nicht akzeptiert";
                    }

			}else if(isRegistrationForm && !getString(R.string.GIPS_REGISTRATION_APPLICATION).equals("")){
                // Registration form: requiredFields decide whether the form is complete
                String GIPS_REGISTRATION_APPLICATION = getString(R.string.GIPS_REGISTRATION_APPLICATION);

                  ArrayList<String> requiredList = new ArrayList<String>(requiredFields.keySet());
                    boolean Form_Nok =false;
                    for(int p =0; p<requiredList.size();p++){
                        String requiredKey = requiredList.get(p).toString();
                        for(int r =0 ; r < keySet.size();r++){
                            Object arrayKey = keySet.get(r);
                            String arrayKeyValue = arrayKey.toString();
                            Object arrayValue = formValues.get(arrayKey);
                            String arrayValueName = arrayValue.toString();


                        if(arrayKeyValue.equalsIgnoreCase(requiredKey)){
                            if(arrayValueName.length()<=0||arrayValueName.equalsIgnoreCase("N")||arrayValueName.equalsIgnoreCase("Nein")||arrayValueName.equalsIgnoreCase(getResources().getString(R.string.auswaehlen))){
                               Form_Nok = true;
                            }
                        }
                    }

                }


                    if(!Form_Nok){
                        for(int i =0 ; i< keySet.size();i++){

                            Object formularkey = keySet.get(i);
                            String ArrayKey = formularkey.toString();

                            Object formularValue=formValues.get(formularkey);
                            String arrayValue = formularValue.toString();

                            if(rememberedFields.containsKey(ArrayKey)){
                                preferences.edit().putString(ArrayKey,arrayValue).commit();
                            }
                            // Turn the "Formular." prefix into a query separator
                            ArrayKey = ArrayKey.replace("Formular.","&");

                            if(arrayValue.equalsIgnoreCase("ja")){
                                arrayValue="J";
                            }

                            String encodedValue = URLEncoder.encode(arrayValue,"ISO-8859-1");
                            requestUrl += ArrayKey+"="+encodedValue;


                        } // formvalues inserted

                        // The URL that onClick builds for non-login forms is redirected:
                        // "Anwendung=CMSFormularpage" becomes the registration application and
                        // "Methode=AbschickenXML" becomes "Methode=Registrieren"; where the text
                        // is not found, replace leaves the URL unchanged.
                        requestUrl = requestUrl.replace("Anwendung=CMSFormularpage","Anwendung="+GIPS_REGISTRATION_APPLICATION);
                        requestUrl = requestUrl.replace("Methode=AbschickenXML","Methode=Registrieren");
                        requestUrl +="&Autologin.AngemeldetBleiben=J";
                        uploader = new MultipartUploader(requestUrl);
                        uploader.openGet();
                        response = uploader.readResponse();
                    }else{
                        termsAccepted.clear();
                        response = "Bedingungen nicht akzeptiert";
                    }

			}else if(isPasswordResetForm){
                  //PasswortVergessen Formular
                for(int i =0 ; i< keySet.size();i++){

                    Object formularkey = keySet.get(i);
                    String ArrayKey = formularkey.toString();

                    Object formularValue=formValues.get(formularkey);
                    String arrayValue = formularValue.toString();

                    if(rememberedFields.containsKey(ArrayKey)){
                        preferences.edit().putString(ArrayKey,arrayValue).commit();
                    }
                    // Turn the "Formular." prefix into a query separator
                    ArrayKey = ArrayKey.replace("Formular.","&");

                    String encodedValue = URLEncoder.encode(arrayValue,"ISO-8859-1");
                    requestUrl += ArrayKey+"="+encodedValue;
                }

                // Password reset sends every value without a completeness check, without the "ja"
                // to "J" mapping and without the stay-signed-in parameter, and is redirected to
                // Anwendung=Registrierung with Methode=CheckEingabenPasswortVergessen.
                requestUrl = requestUrl.replace("Anwendung=CMSFormularpage","Anwendung=Registrierung");
                requestUrl = requestUrl.replace("Methode=AbschickenXML","Methode=CheckEingabenPasswortVergessen");
                uploader = new MultipartUploader(requestUrl);
                uploader.openGet();
                response = uploader.readResponse();

            }// IsPasswortResetForm End

			}else{
                //keine loginForumlar
            uploader = new MultipartUploader(requestUrl);
            // Normal forms: the uploader is opened for POST, each value becomes one multipart
            // part, writeEnd finishes the body and readResponse returns the reply. There is no
            // completeness check on this path.
            uploader.openPost();
            int currentIndex = 0;
			for(int i =0 ; i< keySet.size();i++){
				
				Object Formularkey = keySet.get(i);
                String keyString = Formularkey.toString();

                Object formularValue=formValues.get(Formularkey);
                String value = formularValue.toString();
			
			if(rememberedFields.containsKey(keyString)){	

				preferences.edit().putString(keyString,value).commit();				
			}
            // Keys containing "FOTO" are photo fields. The slot is the one whose recorded name
            // equals the key; if none matches, currentIndex keeps its previous value, which starts
            // at 0 and rises by one after each upload.
            if(keyString.contains("FOTO")){
              for(int j =0; j< binaryFieldNames.length;j ++){
                    if(keyString.equals(binaryFieldNames[j])){
                      currentIndex = j;
                      break;
                    } // if
                } // for ( bindary Field Names)
                // Only slots whose ImageView is visible, meaning a photo was shown there, are
                // sent; a photo field without a photo adds no part at all.
                if (photoViews[currentIndex].getVisibility() == View.VISIBLE){
                    Bitmap picture;
                    ByteArrayOutputStream stream =  new ByteArrayOutputStream();
                    if(photoFilePaths[currentIndex]!=null &&photoFilePaths[currentIndex].length()>0){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // With inJustDecodeBounds only outWidth and outHeight are read, without
                    // allocating pixels.
                    BitmapFactory.decodeFile(photoFilePaths[currentIndex],options);
                    int imageWidth = options.outWidth;
                    int imageHeight = options.outHeight;
                     // Width and height are swapped when needed so width is the shorter side,
                     // which gives portrait and landscape the same limits: 4000 by 3000 becomes
                     // 3000 by 4000.
                     if(imageWidth>=imageHeight){
                         int tmp = imageHeight;
                         imageHeight=imageWidth;
                         imageWidth=tmp;
                     }
                    Log.i("width, height",imageWidth+":"+imageHeight);
                    options.inJustDecodeBounds = false;
                    // Downscales so the short side lands near 480 and the long side near 680. For
                    // 3000 by 4000: min(3000/480, 4000/680) = min(6, 5) = 5, which the decoder
                    // rounds down to the power of two 4, a quarter of each side. Images with a
                    // short side under 480 give 0, which the decoder treats as 1.
                    options.inSampleSize = Math.min(imageWidth/480,imageHeight/680);
                    options.inPurgeable=true;
                     picture = BitmapFactory.decodeFile(photoFilePaths[currentIndex],options);
                    }else{
                        //Bild an sich!
                         picture =((BitmapDrawable)photoViews[currentIndex].getDrawable()).getBitmap();
                    }
                    // Without a file path the bitmap comes from the ImageView, which after a
                    // gallery pick holds the eighth-size preview. The JPEG at quality 100 is sent
                    // under the field name with the value from formValues, "bild.jpg" for photo
                    // views.
                    picture.compress(Bitmap.CompressFormat.JPEG,100,stream);

                    uploader.writeFile(keyString,value,stream.toByteArray());
                    currentIndex++;

                }// If: if (photoViews[currentIndex].getVisibility()==View.VISIBLE)
            }// (If KeyString.contains "FOTO")
            else {
                uploader.writeField(keyString, value);

            }
		} //Formular Felder hinzufuegen


            uploader.writeEnd(); // BEENDE MULTI -PART
            response = uploader.readResponse(); // Sende REQUEST

			} // isLoginForm
			
            return response;
    }//sendFormular
	
	/**
	 * Needs pageDocument to be set; it finds the cms:webpage node with XmlNodes.findNode and wraps
	 * it in the Screen model that all later field handling reads from formPage.
	 */
	public void loadFormPage(){
				
		 Document doc = pageDocument;
		    Node webpage = XmlNodes.findNode("cms:webpage", doc.getElementsByTagName("cms:webpage"));
		    formPage = new com.nortetra.app.android.GIPS.model.Screen(webpage);
		    				    
		   // No screen info: go back to the start view
            if(formPage == null) {
		   Intent startIntent =new Intent(getActivity().getApplicationContext(), StartViewAdapter.class);
		   startActivity(startIntent);
		    }
		    
	}//loadFormPage
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Stops the keep-alive timer so no further requests are sent for a view that is gone.
		if(refreshTimer!=null){
			refreshTimer.cancel();
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState){
		// The page URL comes back in onCreateView when the fragment is recreated.
		super.onSaveInstanceState(outState);
		outState.putString(savedUrlKey, formUrl);
	}
	@Override
	public void onClick(final View clickedView) {
		// The button ignores further clicks until the Handler at the end re-enables it three
		// seconds after the reply was handled, so a double tap cannot send twice.
		clickedView.setClickable(false);
		  // A fresh map per click; a tag seen twice keeps the value of the later view in layout
		  // order.
		  formValues = new HashMap<String,String>();

		    for (int i = 0; i < formLayout.getChildCount(); i++)
		    {

				Object Formularvalue = null;
				Object Formularkey = null;
				String stringValue = "";
				String keyValue="";
				View   ch = formLayout.getChildAt(i);					
		    	// Each child is read by type: EditText text, Spinner selected item, DatePicker
		    	// date, ImageView marker, and nested LinearLayouts are walked. Labels and buttons
		    	// match none of these types and are skipped.
		    	if(ch instanceof EditText)
		    	{
					EditText et = (EditText)(ch);
		    		
		    		 Formularvalue = et.getText().toString();
					 Formularkey = et.getTag();
					 stringValue = Formularvalue.toString();
					 keyValue = Formularkey.toString();
		    		formValues.put(keyValue,stringValue); // Add the <identifier, pairs> into hashmap
		    		
		    		
		    		}else if (ch instanceof Spinner){

		    			Spinner s = (Spinner) ch;
						 Formularvalue = s.getSelectedItem().toString();
						 Formularkey = s.getTag();
						 stringValue = Formularvalue.toString();
						 keyValue = Formularkey.toString();
						 formValues.put(keyValue, stringValue);
		    		
		    	}else if (ch instanceof DatePicker){
					DatePicker dp = (DatePicker) ch;
					// getMonth is zero-based, so 1 is added and a single digit gets a leading
					// zero; the day is not padded. Day 5 with month index 2 becomes "5.03."
					// followed by the year.
					String month = String.valueOf(dp.getMonth()+1);
					if(month.length()==1)
					{
					    month = "0"+String.valueOf(dp.getMonth()+1);
					}
		    		 Formularvalue = String.valueOf(dp.getDayOfMonth())+"."+month+"."+String.valueOf(dp.getYear());
				     Formularkey = dp.getTag();
					 keyValue = Formularkey.toString();
					 stringValue = Formularvalue.toString();
					 formValues.put(keyValue, stringValue);
		    		
		    	}else if(ch instanceof ImageView){
		    		ImageView iv = (ImageView)ch;
		    		// The header image is skipped. Every other ImageView, the photo slots,
		    		// contributes "bild.jpg" under its field name whether or not a photo was
		    		// taken; sendFormular decides on upload from the view's visibility.
		    		if (iv.getTag().toString().contains("HeaderImage")){
		    			
		    		} else {
					 Formularvalue = "bild.jpg";
					 Formularkey = iv.getTag();
					 stringValue = Formularvalue.toString();
					 keyValue = Formularkey.toString();
		    		formValues.put(keyValue, stringValue);
		    		}
											
		    	  }else if(ch instanceof LinearLayout){
						
						// Nested layouts are walked four levels deep, matching what onCreateView
						// builds: topLayout, elementLayout and the input, plus one more
						// labelLayout level for date fields. The same type checks repeat at each
						// level.
						LinearLayout ll = (LinearLayout)ch;
						int childcount = ll.getChildCount();
					    		for(int j =0 ; j< childcount;j++){
										
										View inner_ch =ll.getChildAt(j);		
								    	if(inner_ch instanceof EditText)
								    	{
								    		EditText inner_et = (EditText)(inner_ch);
								    		
								    		 Formularvalue = inner_et.getText().toString();
									    	 Formularkey =  inner_et.getTag();
							
								    		formValues.put(Formularkey.toString(),Formularvalue.toString()); // Add the <identifier, pairs> into hashmap
								    		
								    		
								    		
								    		}else if (inner_ch instanceof Spinner){

								    			Spinner inner_s = (Spinner) inner_ch;

										    	 Formularvalue = inner_s.getSelectedItem().toString();
												 Formularkey = inner_s.getTag();
	
												
												 formValues.put(Formularkey.toString(), Formularvalue.toString());
								    		
								    	}else if (inner_ch instanceof DatePicker){
								    		DatePicker inner_dp = (DatePicker) inner_ch;
								    		 String month = String.valueOf(inner_dp.getMonth()+1);
											 if(month.length()==1)
									 		 {
									 	    	month = "0"+String.valueOf(inner_dp.getMonth()+1);
									 		 }
								    		 Formularvalue = String.valueOf(inner_dp.getDayOfMonth())+"."+month+"."+String.valueOf(inner_dp.getYear());
											 Formularkey =  inner_dp.getTag();
											 
											 formValues.put(Formularkey.toString(), Formularvalue.toString());						    		
								    	}else if(inner_ch instanceof LinearLayout){
											LinearLayout inner_ll =(LinearLayout) inner_ch;
											int inner_childcount = inner_ll.getChildCount();
										
											for(int k = 0; k < inner_childcount;k++){
												
												View inner_Dch = inner_ll.getChildAt(k);		
										    	if(inner_Dch instanceof EditText)
										    	{
										    		 EditText inner_Det = (EditText)(inner_Dch);
										    		
										    		 Formularvalue = inner_Det.getText().toString();
											    	 Formularkey = inner_Det.getTag();
													 
										    		formValues.put(Formularkey.toString(),Formularvalue.toString()); // Add the <identifier, pairs> into hashmap
										    		
										    		
										    		
										    		}else if (inner_Dch instanceof Spinner){
		
										    			Spinner inner_Ds = (Spinner) inner_Dch;
												    	Formularvalue = inner_Ds.getSelectedItem().toString();
														Formularkey = inner_Ds.getTag();
			
														
														 formValues.put(Formularkey.toString(), Formularvalue.toString());
										    		
										    	}else if (inner_Dch instanceof DatePicker){
										    		 DatePicker inner_Ddp = (DatePicker) inner_Dch;
										    		 String month = String.valueOf((inner_Ddp.getMonth()+1));
										    	
										    		 if(month.length()==1){
													    	    month = "0"+String.valueOf(inner_Ddp.getMonth()+1);
													    }
												   
										    		 Formularvalue = String.valueOf(inner_Ddp.getDayOfMonth())+"."+month+"."+String.valueOf(inner_Ddp.getYear());
										    		 Formularkey =  inner_Ddp.getTag();
													
													 formValues.put(Formularkey.toString(), Formularvalue.toString());						    		
										    	}else if(inner_Dch instanceof LinearLayout){
										    		LinearLayout inner_Dll = (LinearLayout)inner_Dch;
										    		
										    		int inner_Dll_childcount = inner_Dll.getChildCount();
										    		
										    		for(int p = 0; p < inner_Dll_childcount;p++){
										    			
														View inner_34_ch = inner_Dll.getChildAt(p);		
												    	if(inner_34_ch instanceof EditText)
												    	{
												    		EditText inner_34_et = (EditText)(inner_34_ch);
												    		
												    		 Formularvalue = inner_34_et.getText().toString();
													    	 Formularkey =  inner_34_et.getTag();
															
												    		formValues.put(Formularkey.toString(),Formularvalue.toString()); // Add the <identifier, pairs> into hashmap
														
												    		
												    		
												    		}else if (inner_34_ch instanceof Spinner){

												    			Spinner inner_34_s = (Spinner) inner_34_ch;

														    	 Formularvalue = inner_34_s.getSelectedItem().toString();
																 Formularkey = inner_34_s.getTag();
					
																
																 formValues.put(Formularkey.toString(), Formularvalue.toString());
												    		
												    	}else if (inner_34_ch instanceof DatePicker){
												    		 DatePicker inner_34_dp = (DatePicker) inner_34_ch;
												    		 String month = String.valueOf(inner_34_dp.getMonth()+1);

												    		 if(month.length()==1)
												    		 {
												    			    month = "0"+String.valueOf(inner_34_dp.getMonth()+1);
												    		 }
											    		 Formularvalue = String.valueOf(inner_34_dp.getDayOfMonth())+"."+month+"."+String.valueOf(inner_34_dp.getYear());
												    	 Formularkey =  inner_34_dp.getTag();
											
														 
															formValues.put(Formularkey.toString(), Formularvalue.toString());						    		
													  }	
										    			
										    		}//for inner_Dch 4th Depth			    			
		
										    	}//Else if for Linearlayout
										    } //In the Depth 3
									}//p
					    		}//j
			    		}// inner_Spinner_drawn
		    }
		    		//GIPS Login Abfrage

		    String requestUrl="";

			// Non-login forms go to Methode=AbschickenXML with the page's session id as the
			// jsessionid path parameter; sendFormular later rewrites this URL for registration and
			// password reset. Login forms go to Methode=Anmelden in GIPS_LOGIN_APPLICATION, or in
			// "Login" when that string is empty.
			if(!isLoginForm) {
                requestUrl  = getString(R.string.GIPS_BASE_URL)
                        + "/" + getResources().getString(R.string.GIPS_CONTEXT)
                        + "/" + getResources().getString(R.string.GIPS_SERVLET)
                        + ";jsessionid=" + formPage.getSession()
                        + "?SessionMandant=" + getResources().getString(R.string.GIPS_MANDANT)
                        + "&Anwendung=CMSFormularpage"
                        + "&Methode=AbschickenXML"

                        + StartViewAdapter.deviceQuery;
            }else{
				String GIPS_LOGIN_APPLICATION = getString(R.string.GIPS_LOGIN_APPLICATION);
				if(!(GIPS_LOGIN_APPLICATION.length()>0)){
					GIPS_LOGIN_APPLICATION ="Login";
				}
				
				requestUrl = getString(R.string.GIPS_BASE_URL)
		                + "/" + getResources().getString(R.string.GIPS_CONTEXT)
		                + "/" + getResources().getString(R.string.GIPS_SERVLET) 
		                + ";jsessionid="+formPage.getSession()
		                +"?SessionMandant=" + getResources().getString(R.string.GIPS_MANDANT)
		                + "&Anwendung="+GIPS_LOGIN_APPLICATION
		                + "&Methode=Anmelden"
		                + StartViewAdapter.deviceQuery;								


			}

               String response ="";
		    	try {
		        // Without a network, sendFormular is not called and the response is an error.
		        if(!isNetworkAvailable()){
		        response = "<p class=\"error\">Keine Netzverbindung.</p>";
		        Toast footer = Toast.makeText(getActivity().getApplicationContext(),"   Keine Netzverbindung.",Toast.LENGTH_LONG);
		        footer.setGravity(Gravity.CENTER,0,0);
		       	footer.show();
		        }else
		        {

                 response = sendFormular(requestUrl);



		        }
                } catch(Exception ex){
		    		// Any exception from sending becomes an error paragraph, so the error branch
		    		// below shows a generic message.
		    		response = "<p class=\"error\">Das Formular konnte nicht gesendet werden.</p>";
		    		Log.i("Exception",ex.getMessage());
		    	}finally{

					// The reply is sorted in order: missing required values, a failed cms:status
					// in XML, a reply without an error paragraph, which counts as success, and
					// otherwise the text of the first error paragraph. Being in finally, this also
					// runs after an exception.
					if(response.equalsIgnoreCase("Bedingungen nicht akzeptiert")){
						showErrorDialog("Bitte f\u00fcllen Sie alle mit * gekennzeichneten Felder aus!");

					}else  if(response.contains("<cms:status success=\"false\">")){
								String errorMsg ="";
                                try {

                                    // The reply text is turned back into ISO-8859-1 bytes and
                                    // parsed as XML. If parsing fails, errorMsg gets a fixed
                                    // message and errorDocument stays the empty document, which
                                    // has no cms:error elements, so only that message is shown.
                                    ByteArrayInputStream input = new ByteArrayInputStream(
                                            response.getBytes("ISO-8859-1"));
                                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                    DocumentBuilder builder = factory.newDocumentBuilder();
                                    // Empty until the parse succeeds, so no earlier errors are shown.
                                    errorDocument = builder.newDocument();
                                    errorDocument = builder.parse(input);
                                    errorDocument.normalize();

                                }catch(Exception e ){
                                    errorMsg = "Die Antwort des Servers konnte nicht gelesen werden.";

                                }
                                NodeList errorElements = errorDocument.getElementsByTagName("cms:error");

                                // Each cms:error element adds its msg attribute followed by two
                                // line breaks, so errors "A" and "B" are shown as two paragraphs.
                                for(int j = 0 ; j<errorElements.getLength();j++){
                                    String cmsErrorTag = ((Element)errorElements.item(j)).getAttribute("msg");
                                    errorMsg+=cmsErrorTag+"\n\n";
                                }

                            showErrorDialog(errorMsg);
										   
							
					}else if(!response.contains("<p class=\"error\">")){
							    if(isLoginForm){
                                    Set<String> setDefault = new HashSet<String>();

                                    // On successful login, "Login" and the page's CSS class, if
                                    // non-empty, are added to the set read from the push manager's getTags(), and
                                    // the set is written back. The same state is also kept in the
                                    // "Login" and "Cssclass" preferences.
                                    Set<String> setCurrent = UAirship.shared().getPushManager().getTags();
                                    setCurrent.add("Login");
									if(formPage.getCssClass().length()>0){
                                        setCurrent.add(formPage.getCssClass());
                                    }


                                    UAirship.shared().getPushManager().setTags(setCurrent);
									
									
									preferences.edit().putString("Login","Login").commit();
                                    preferences.edit().putString("Cssclass", formPage.getCssClass()).commit();
                                    Log.i(logTag, UAirship.shared().getPushManager().getTags().toString());
									saveLoginCookie();

                                }
							    // A successful registration updates the push tags and preferences
							    // exactly like a login, then stores the session cookie through
							    // saveRegistrationCookie.
							    if(isRegistrationForm){
                                    Set<String> setDefault = new HashSet<String>();

                                    Set<String> setCurrent = UAirship.shared().getPushManager().getTags();
                                    setCurrent.add("Login");
                                    if(formPage.getCssClass().length()>0){
                                        setCurrent.add(formPage.getCssClass());
                                    }


                                    UAirship.shared().getPushManager().setTags(setCurrent);


                                    preferences.edit().putString("Login","Login").commit();
                                    preferences.edit().putString("Cssclass", formPage.getCssClass()).commit();
                                    Log.i(logTag, UAirship.shared().getPushManager().getTags().toString());
                                    saveRegistrationCookie();
                                }
							    // Every successful form except registration, logins included, gets
							    // the confirmation dialog, which also resets fields and stops the
							    // timer.
							    if(!(isRegistrationForm)) {
							    	showFormSentDialog();
                                }
				   }else{// RESPONSE ENTHAELT ERROR
					   
					
					   Spanned error;
					  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
						  
						 // Takes the text after the 17 characters of the opening error paragraph
						 // tag up to the next "</p>" and renders it as HTML: the no-network reply
						 // built above yields "Keine Netzverbindung.". From Android N the form
						 // with a mode flag is used, before it the one-argument form.
						 error = Html.fromHtml(response.substring(response.indexOf("<p class=\"error\">")+17, response.indexOf("</p>", response.indexOf("<p class=\"error\">"))),Html.FROM_HTML_MODE_LEGACY);
					   }else{
						   
						 error= Html.fromHtml(response.substring(response.indexOf("<p class=\"error\">")+17, response.indexOf("</p>", response.indexOf("<p class=\"error\">"))));
					 }
						if((isLoginForm||isRegistrationForm)&& error == null){
							
						if(isLoginForm){
							 showErrorDialog(getResources().getString(R.string.LOGIN_ERROR));
						}
							if(isRegistrationForm){
                                String registrationErrorMsg = getResources().getString(R.string.REGISTRIERUNG_ERROR);
                                showErrorDialog(registrationErrorMsg);
							}
						}else{
							
                            String errorMsg = error.toString();
                            showErrorDialog(errorMsg);
                        }//else
				   }//else if RESPONSE enthaelt Error!
					// Dismissed after every outcome because it sits in finally; when no network
					// was found, showSendingDialog was not called for this click, hence the null
					// and showing checks.
					if(waitDialog != null && waitDialog.isShowing()){
					    waitDialog.dismiss();
                    }
		    	 }//finally
		    	// Only a login or registration that passed all error checks opens the start view;
		    	// password reset and normal forms stay on the page.
		    	if((isRegistrationForm|| isLoginForm) &&(!response.contains("<p class=\"error\">"))&&!(response.contains("Bedingungen nicht akzeptiert"))&&(!response.contains("<cms:status success=\"false\">"))) {
                    Intent startIntent = new Intent(getActivity().getApplicationContext(), StartViewAdapter.class);
                    startActivity(startIntent);
                }
		    	//REENABLE BUTTON AFTER ITS REQUEST WAS PROCESSED
		    	  
		    	 new Handler().postDelayed(new Runnable() {

	    			    @Override
	    			    public void run() {
	    			        // Posted through a Handler created on the main thread, where onClick
	    			        // runs, so this re-enables the button there 3000 ms after the reply
	    			        // was handled.
	    			        clickedView.setClickable(true);
	    			    }
	    			}, 3000);
	}//ONCLICK
  
	
		
		//onCreateView
		 @Override
		 public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
		    {
			    // finish() only schedules closing the activity; the method keeps running, and the
			    // second network check below skips building the form.
			    if(!isNetworkAvailable()){
                    android.widget.Toast m_Toast;
			        m_Toast = android.widget.Toast.makeText(getActivity().getApplicationContext(), "   Keine Netzverbindung.", android.widget.Toast.LENGTH_LONG);
			        m_Toast.setGravity(android.view.Gravity.CENTER, 0, 0);
			        m_Toast.show();
					getActivity().finish();
			       }

		    	MainActivity.selectedPosition=0;
		        formView = null;
		        setHasOptionsMenu(true);
		        if (formView != null) {
				  	  ViewGroup parentViewGroup = (ViewGroup) formView.getParent();
				       if (parentViewGroup != null) {
				    parentViewGroup.removeView(formView);
				}

			}
				try {
				 // If inflation throws, the error is printed and formView stays null.
				 formView = inflater.inflate(R.layout.formular_view, container, false);
				} catch (InflateException e) {
				e.printStackTrace();
				}

				preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int width =displaymetrics.widthPixels;
				// Screen density rounded to a whole multiplier for button heights: density 2.625
				// gives 3, so 50 * dpmultiplier is 150 pixels.
				int dpmultiplier =Math.round(getResources().getDisplayMetrics().density);
			

				if(!isNetworkAvailable()){
		        Toast footer = Toast.makeText(getActivity().getApplicationContext(),"   Keine Netzverbindung.",Toast.LENGTH_LONG);
		        footer.setGravity(Gravity.CENTER,0,0);
		       	footer.show();
		       	
					getActivity().finish();
		       	
					
		        } else{

            try {
					refreshTimer = new Timer();
					SessionKeepAliveTask task = new SessionKeepAliveTask();
					// First keep-alive after 120000 ms, then every 240000 ms, on the Timer's own
					// thread; cancelled in onDestroyView and after a send, login or registration.
					refreshTimer.schedule(task, 2*60*1000,4*60*1000 );
			}catch(IllegalStateException ise)
			{
				Log.i("TImer error",ise.getMessage());
			}
				//Retrieve page URL
				if(savedInstanceState!=null){
					
						// A recreated fragment takes the URL saved in onSaveInstanceState; a new
						// one takes the "url" argument and switches "CMSWebpage" to
						// "CMSFormularpage", so a page URL is opened as a form. Exceptions here,
						// such as missing arguments, are swallowed.
						formUrl = savedInstanceState.getString(savedUrlKey);
						} else {
							try{
							if(getArguments().getString("url").length()>0){
							
							formUrl = getArguments().getString("url");
							}
						formUrl = formUrl.replace("CMSWebpage", "CMSFormularpage");
							}catch(Exception urlE ){
							
							
	                        }
						} // else
				Log.i("formularurl",formUrl);
				
				//Parse XML Document
				try{
					// If the page cannot be loaded or parsed, the start view is opened, but
					// no form is built.
					XmlParser parser = new XmlParser();
					// fetchXml is given the URL, then parse reads an InputSource whose system id
					// is that same URL; loadFormPage then builds formPage from the parsed
					// document.
					parser.fetchXml(formUrl);
					Log.i("FormularUrl",formUrl);
					InputSource inputSource = new InputSource(formUrl);
					pageDocument =  parser.parse(inputSource);
					loadFormPage();
				}catch(Exception xpe){
					System.out.println("XML Pasing Excpetion at FormularView = "+ xpe);
					Intent i = new Intent(getActivity(), StartViewAdapter.class);
					startActivity(i);
					return formView;
				}
			    //CreateViews		       	       	
		        formLayout=(LinearLayout)formView.findViewById(R.id.formularLayout);

                // Both maps are rebuilt each time the view is created, so they hold only fields of
                // the current page.
                rememberedFields = new HashMap<String,String>();
                requiredFields = new HashMap<String,String>();
                // radioD: after the first radiobutton field has its spinner, later ones add none.
                // binaryFieldId and dateID count photo and date fields and serve as their slot
                // numbers.
                boolean radioD = false;
                int binaryFieldId= 0;
                int dateID=0;

		        // Build the views for all page elements
		        for(int i = 0; i< formPage.getContent().getFields().size();i++){
		        	
		        //Bilderleisten			        	
		        	
		        	
		        	if(formPage.getContent().getFields().get(i).getType().contains("bild")){
						 
						
						// The header image is loaded synchronously from its URL. If loading fails,
						// the form is shown without it.
						headerImage = new ImageView(getContext());
						headerImage.setTag("HeaderImage");
		    			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		    			headerImage.setLayoutParams(params);
		    			headerImage.setScaleType(ImageView.ScaleType.FIT_XY);

						headerImage.setAdjustViewBounds(true);
						Bitmap headerBitmap;
                        try{
						InputStream is = (InputStream) new URL(formPage.getContent().getFields().get(i).getImageUrl()).getContent();
					    Drawable theImage = Drawable.createFromStream(is, "src name");
						headerBitmap = ((BitmapDrawable)theImage).getBitmap();
						headerImage.setImageBitmap(headerBitmap);
						
					
						}catch(Exception fornularImageE ){
						
                            // continue skips the remaining checks for this field, so a header
                            // field whose image fails to load adds nothing.
                            continue;

						}//Fallback for Webservice Connection error, while trying to retrieve formular image!
						headerImage.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View view) {
								
							}
						});
						formLayout.addView(headerImage);
		        	}else{
						// Info Boxen for ALL (Not "PHOTO") elements
						if(formPage.getContent().getFields().get(i).getType().contains("infobox") && !(formPage.getContent().getFields().get(i).getText().contains("Foto"))){

		        	TextView tv = new TextView(getActivity().getApplicationContext());
					tv.setGravity(Gravity.LEFT);
		    		tv.setTypeface(null,Typeface.BOLD);
		    		tv.setTextColor(Color.BLACK);
		    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		    		params.setMargins(20,30,0,10);
		    		tv.setLayoutParams(params);
		    		// Info box text is shown bold and upper-cased.
		    		tv.setText(formPage.getContent().getFields().get(i).getText().toUpperCase());
		    		formLayout.addView(tv);
		        	}
					}
		        	
		        	
		        	// A form field becomes topLayout holding a vertical elementLayout with the
		        	// label and the input; required fields are recorded in requiredFields and
		        	// saveValue fields in rememberedFields.
		        	if(formPage.getContent().getFields().get(i).getType().contains("formularfeld"))
		        	{
		        		if(formPage.getContent().getFields().get(i).getRequired()){
		        		requiredFields.put(formPage.getContent().getFields().get(i).getName(),String.valueOf(formPage.getContent().getFields().get(i).getRequired()));		
		        		}
		        		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				   		params.setMargins(10, 15, 10,10 ); 
                    final LinearLayout topLayout = new LinearLayout(getActivity().getApplicationContext());
                    final LinearLayout labelLayout = new LinearLayout(getActivity().getApplicationContext());
                    final LinearLayout elementLayout = new LinearLayout(getActivity().getApplicationContext());
				   		
				   		topLayout.setLayoutParams(params);
				   		labelLayout.setLayoutParams(params);
				   		elementLayout.setLayoutParams(params);
				   		elementLayout.setOrientation(LinearLayout.VERTICAL);


				   		//Initiales darstellen der Vermerke rememberedFields

				   		
				   		if((formPage.getContent().getFields().get(i).getSaveValue())){
				   			rememberedFields.put(formPage.getContent().getFields().get(i).getName(), "true");
				   		}

                    // Fields whose label contains "Foto" get no label. Required labels get an
                    // asterisk: "Name" becomes "Name*: ". Date fields put label and input into
                    // labelLayout, set vertical, so the date input sits one level deeper.
                    if(!formPage.getContent().getFields().get(i).getLabel().contains("Foto")){
                        if(!formPage.getContent().getFields().get(i).getMode().contains("date")){
                    TextView label = new TextView(getActivity().getApplicationContext());
                    label.setTextColor(Color.BLACK);
                    label.setLayoutParams(params);
                    label.setPadding(10,0,10,0);

                    if(formPage.getContent().getFields().get(i).getRequired()){
                               label.setText(formPage.getContent().getFields().get(i).getLabel()+"*: ");
                            }else{
                               label.setText(formPage.getContent().getFields().get(i).getLabel()+": ");
                            }
                           elementLayout.addView(label);
                          }else{
                            labelLayout.setOrientation(LinearLayout.VERTICAL);
                            TextView label = new TextView(getActivity().getApplicationContext());
                            label.setTextColor(Color.BLACK);
                            label.setLayoutParams(params);
                            label.setPadding(10,0,10,0);

                            if(formPage.getContent().getFields().get(i).getRequired()){
                                label.setText(formPage.getContent().getFields().get(i).getLabel()+"*:");
                            }else{
                                label.setText(formPage.getContent().getFields().get(i).getLabel()+":");
                            }
                            labelLayout.addView(label);
                            elementLayout.addView(labelLayout);
                        }

                    }

					   		
				   		// The mode picks the input: option gives a dropdown spinner; otherwise
				   		// date, boolean, radiobutton, binary and memo are tried in that order, and
				   		// anything else becomes a plain EditText.
				   		if (!(formPage.getContent().getFields().get(i).getMode().contains("option"))){
				   			if(formPage.getContent().getFields().get(i).getMode().contains("date")){
				   				// Each date field replaces the shared calendar with one set to
				   				// now, which seeds the picker.
				   				myCalendar = Calendar.getInstance();
                                // Each listener keeps its own slot in dateSlot, so the chosen date
                                // lands in the right field even though dateID keeps counting.
                                final int dateSlot = dateID;
				   			final OnDateSetListener date = new OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                      int dayOfMonth) {

                                    myCalendar.set(Calendar.YEAR, year);

                                    myCalendar.set(Calendar.MONTH, monthOfYear);


                                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                   setDateText(dateSlot);

                                }

                            };
					    	   	inputFields[dateID]= new EditText(getActivity().getApplicationContext());
                               inputFields[dateID].setBackgroundColor(Color.parseColor("#e1e1e1"));
                                inputFields[dateID].setTextColor(Color.BLACK);
                                inputFields[dateID].setLayoutParams(params);

                               // From Lollipop the keyboard is suppressed with
                               // setShowSoftInputOnFocus; older versions use configureTextInput.
                               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                   inputFields[dateID].setShowSoftInputOnFocus(false);
                               } else { // API 11-20
                                   FormularFragment.configureTextInput(inputFields[dateID]);
                               }
				    	   	// Gaining focus opens a DatePickerDialog seeded from myCalendar, but
				    	   	// only while the activity window has focus; setDateText clears focus
				    	   	// afterwards.
				    	   	inputFields[dateID].setOnFocusChangeListener(new OnFocusChangeListener() {
						        
						        public void onFocusChange(View v, boolean hasFocus) {
							         if(hasFocus) {
							        	 if(getActivity().hasWindowFocus()){
							        	DatePickerDialog dpd = new DatePickerDialog(
							        			  getActivity(), date, myCalendar
							                     .get(Calendar.YEAR), myCalendar
							                     .get(Calendar.MONTH), myCalendar
							                     .get(Calendar.DATE));
							              dpd.show();
							        	 }

					                  
							          }
						        }   //onFocus Change
				    	   	});	//on FocusChange
				    	   // Start value: the page value if non-empty, then a saved preference
				    	   // overrides it for saveValue fields.
				    	   String value ="";
				    	   	if(formPage.getContent().getFields().get(i).getValue() !=null && formPage.getContent().getFields().get(i).getValue().length()>0){
				    	   		value = formPage.getContent().getFields().get(i).getValue();
				    	   	}
				    		// If item is significant, each time the screen is displayed it defaults to the last selected value
				    	   	if(formPage.getContent().getFields().get(i).getSaveValue()&& preferences.getString(formPage.getContent().getFields().get(i).getName(), "").length()>0){
				    	   		value = preferences.getString(formPage.getContent().getFields().get(i).getName(), "");
				    	   	}
					
				    	   	inputFields[dateID].setText(value);
                               labelLayout.addView(inputFields[dateID]);
                        inputFields[dateID].setTag(formPage.getContent().getFields().get(i).getName());
                        dateID++;

				   			}else{
				   				// Yes/no spinner: the options are split on ";" and any entry
				   				// containing "J" is shown as "Ja", others as "Nein", so "J;N"
				   				// gives "Ja", "Nein". The default selection is position 1; for
				   				// saveValue fields a stored value that matches an entry, ignoring
				   				// case, selects that entry instead.
				   				if(formPage.getContent().getFields().get(i).getMode().contains("boolean")){
										Spinner boolSpinner =new Spinner(getActivity().getApplicationContext());
										LinearLayout.LayoutParams paramsS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
										paramsS.setMargins(10, 10, 10,10);
										boolSpinner.setPadding(0, 20, 0, 20);
										boolSpinner.setLayoutParams(paramsS);
										boolSpinner.setBackgroundColor(Color.parseColor("#e1e1e1"));
                                    List<String> list = new ArrayList<String>();
										String defaultOption = "";
										String[] yesno_options = formPage.getContent().getFields().get(i).getOptions().split(";");
										int selectionIndex = 1;
										
										for(int j =0;j<yesno_options.length;j++){
										if(yesno_options[j].contains("J")){
											list.add("Ja");
										}else{
											list.add("Nein");
										}
										
                                    }
										
														if(formPage.getContent().getFields().get(i).getSaveValue()){
																defaultOption = preferences.getString(formPage.getContent().getFields().get(i).getName(), "");
																
															for(int j =0 ; j < list.size();j++){
																
																if(list.get(j).equalsIgnoreCase(defaultOption)){
																	selectionIndex = j;
																	break;
																}

															}

														}	
												
												ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity()
														.getApplicationContext(),R.layout.spinner_item, list);
												// Drop down layout style - list view with radio button
												dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
												boolSpinner.setAdapter(dataAdapter);
												// These params replace paramsS set above.
												boolSpinner.setLayoutParams(params);
												boolSpinner.setTag(formPage.getContent().getFields().get(i).getName());
												boolSpinner.setSelection(selectionIndex);
												elementLayout.addView(boolSpinner);
												
												
												
												// A link adds a "weitere Informationen" button. A
												// URL containing ShowHTMLAusgabe gets deviceQuery
												// appended once and is switched to ShowXMLAusgabe;
												// every URL is then prefixed with the base URL, so
												// "/x?Methode=ShowHTMLAusgabe" becomes base URL plus
												// "/x?Methode=ShowXMLAusgabe" plus deviceQuery.
												if(formPage.getContent().getFields().get(i).getLink().length()>0){
					                    		Button dataf = new Button(getActivity().getApplicationContext());
												LinearLayout.LayoutParams paramsData = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,50*dpmultiplier);
												paramsData.setMargins(0, 40, 0, 0);
												dataf.setTextSize(13);
												// Final copy of the loop index for the listener,
												// which reads the field's link when clicked.
												final int itemIndex = i;
					                    		dataf.setLayoutParams(paramsData);
					                    		dataf.setText("weitere Informationen");
					                    		dataf.setOnClickListener(new OnClickListener() {
					                    	        private String homeTag= "HOME";
					                    	@Override
					                    	public void onClick(View v) {
					                    			// create FragmentTransaction to begin the transaction and replace the Fragment
                                                        FragmentTransaction fragmentTransaction = FormularFragment.this.getActivity().getSupportFragmentManager().beginTransaction();

                                                        Fragment WEB = new WebViewFragment2();

                                                        Bundle information = new Bundle();
					                             String url =formPage.getContent().getFields().get(itemIndex).getLink();
					                             
					                                                       if(url.contains("Methode=ShowHTMLAusgabe"))
																			   {
		                                                           if(!(url.contains(StartViewAdapter.deviceQuery))){
		                                                               url += StartViewAdapter.deviceQuery;
		                                                           }
		                                                           url =  url.replace("Methode=ShowHTMLAusgabe", "Methode=ShowXMLAusgabe");
																			   }
																								String link ="";
                                                        link = FormularFragment.this.getString(R.string.GIPS_BASE_URL) + url;
                                                        information.putString("m_listeItemURL", link);

																								WEB.setArguments(information);
																								// add keeps the form underneath the web fragment,
																								// and the back stack entry lets back return to the
																								// form.
																								fragmentTransaction.addToBackStack("Datenschutz");
																								fragmentTransaction.add(R.id.content_frame, WEB).commit();

					                    			}// onClick

					                             });//on Click
					                             elementLayout.addView(dataf);
					                    		}
												
												
							    				}//Boolean Spinner 
				   						else{
							    				if(formPage.getContent().getFields().get(i).getMode().contains("radiobutton")){
											    	  Spinner radioSpinner = new Spinner(getActivity().getApplicationContext());
						                              radioSpinner.setLayoutParams(params);
						                              List<String> radiolist = new ArrayList<String>();
						                              // Only the first radiobutton field gets a Ja/Nein
						                              // spinner; radioD marks that it exists.
						                              if(!radioD){
						                            	  
						                            	  radiolist.add("Ja");
						                            	  radiolist.add("Nein");
						                            	  ArrayAdapter<String> radiodataAdapter = new ArrayAdapter<String>(getActivity()
																	.getApplicationContext(),R.layout.spinner_item, radiolist);
																// Drop down layout style - list view with radio button
																radiodataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
																radioSpinner.setAdapter(radiodataAdapter);			
																radioSpinner.setTag(formPage.getContent().getFields().get(i).getName());
											
											    		// The privacy button is added to formLayout
											    		// directly, before this field's topLayout, so it
											    		// appears above the spinner. Its URL always gets
											    		// deviceQuery appended after ShowHTMLAusgabe is
											    		// switched to ShowXMLAusgabe.
											    		if(formPage.getContent().getFields().get(i).getLink().length()>0){
                                                             Button radiobutton = new Button(getActivity().getApplicationContext());
                                                             LinearLayout.LayoutParams params_radiobutton = new LinearLayout.LayoutParams(width/2,50*dpmultiplier);
                                                             radiobutton.setLayoutParams(params_radiobutton);
                                                             radiobutton.setText("Datenschutz");
                                                             final int itemIndex_radiodate = i;
                                                             radiobutton.setOnClickListener(new OnClickListener() {
														    	    private String homeTag= "HOME";
														    	@Override
														    	public void onClick(View v) {
                                                                 String url = formPage.getContent().getFields().get(itemIndex_radiodate).getLink();
                                                                 url=url.replace("ShowHTMLAusgabe", "ShowXMLAusgabe");
                                                                 String link = FormularFragment.this.getString(R.string.GIPS_BASE_URL)+ url + StartViewAdapter.deviceQuery;
                                                                 Fragment WEB = new WebViewFragment2();
                                                                 Bundle information = new Bundle();
                                                                 information.putString("m_listeItemURL", link);
                                                                 WEB.setArguments(information);

														         //create FragmentTransaction to begin the transaction and SHOW the show fragemnt
                                                                 FragmentTransaction transaction = FormularFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
																 transaction.addToBackStack("Datenschutz");

                                                                 transaction.add(R.id.content_frame, WEB).commit();

														    	}
														    });
											    		formLayout.addView(radiobutton);
										    		}
							    	
							    	elementLayout.addView(radioSpinner);

							    	radioD=true;

						                             }
						                              // the following element belongs to this radio group and is skipped
						                              i++;
											    	 
							    		}else{
							    			// Photo field: its name and list position go into slot
							    			// binaryFieldId. The button and the hidden preview
							    			// ImageView, tagged with the field name, go straight
							    			// into formLayout before the field's topLayout, so
							    			// they appear above its label. The preview becomes
							    			// visible when onActivityResult shows a photo.
							    			if(formPage.getContent().getFields().get(i).getMode().contains("binary")){
												
                                                        binaryFieldIndices[binaryFieldId]= i;

												   binaryFieldNames[binaryFieldId]= formPage.getContent().getFields().get(i).getName();

												   Button b = new Button(getActivity().getApplicationContext());
													   b.setText(formPage.getContent().getFields().get(i).getLabel());
												   LinearLayout.LayoutParams paramsI_2 = new LinearLayout.LayoutParams(width/2,50*dpmultiplier);
												   b.setLayoutParams(paramsI_2);
												   
												   final int itemIndex = i;
                                                   b.setOnClickListener(new OnClickListener() {
													
													@Override
													public void onClick(View v) {

														// From Android M runtime permissions are checked
														// first; the field position i is passed, not the
														// slot.
														if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
                                                            try {
                                                                requestPhotoPermissions(itemIndex);
                                                            } catch (Exception e) {
                                                                e.getMessage();
                                                            }
                                                        }else{

                                                            showPhotoChoiceDialog(itemIndex);
                                                        }
													}
												});
												 
												photoViews[binaryFieldId] = new ImageView(getContext());

												photoViews[binaryFieldId].setImageResource(R.mipmap.photo_default);
												photoViews[binaryFieldId].setVisibility(ImageView.GONE);
												 
												formLayout.addView(b);
												photoViews[binaryFieldId].setTag(formPage.getContent().getFields().get(i).getName());
												formLayout.addView(photoViews[binaryFieldId]);
												binaryFieldId++;
							    		}
							    		else{
							    			// Memo fields are three-line EditTexts; page value
							    			// first, a saved preference overriding it.
							    			if(formPage.getContent().getFields().get(i).getMode().contains("memo")){
							    				
							    				EditText memo = new EditText(getActivity().getApplicationContext());
							    				memo.setBackgroundColor(Color.parseColor("#e1e1e1"));
							    				memo.setTextColor(Color.BLACK);
												memo.setScrollContainer(true);
												memo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
												memo.setLayoutParams(params);
												memo.setFocusable(true);
												memo.setFocusableInTouchMode(true);
												memo.setMinLines(3);
												memo.setLines(3);
												
												memo.setTag(formPage.getContent().getFields().get(i).getName());
												if(formPage.getContent().getFields().get(i).getValue() != null && formPage.getContent().getFields().get(i).getValue().length()>0){

													memo.setText(formPage.getContent().getFields().get(i).getValue());
												}

												  
												if(formPage.getContent().getFields().get(i).getSaveValue()&& preferences.getString(formPage.getContent().getFields().get(i).getName(), "").length()>0){

													memo.setText(preferences.getString(formPage.getContent().getFields().get(i).getName(), ""));
													   }
												elementLayout.addView(memo);
									    			}
							    			else{
												EditText et = new EditText(getActivity()
														.getApplicationContext());
												
												et.setBackgroundColor(Color.parseColor("#e1e1e1"));
												et.setTextColor(Color.BLACK);
												et.setLayoutParams(params);
												et.setFocusable(true);
												et.setFocusableInTouchMode(true);
												et.setTag(formPage.getContent().getFields().get(i).getName());
												if(formPage.getContent().getFields().get(i).getValue() != null && formPage.getContent().getFields().get(i).getValue().length()>0){

													et.setText(formPage.getContent().getFields().get(i).getValue());
												}

												  
												if(formPage.getContent().getFields().get(i).getSaveValue()&& preferences.getString(formPage.getContent().getFields().get(i).getName(), "").length()>0){

													et.setText(preferences.getString(formPage.getContent().getFields().get(i).getName(), ""));
													   }
												// The input type comes from the first of number,
												// email, password, phone and decimal found in the
												// mode; any other mode stays plain text. A mode
												// containing both "number" and "decimal" gets the
												// number type.
												String vt =formPage.getContent().getFields().get(i).getMode();
												int type = InputType.TYPE_CLASS_TEXT;
												if(vt.contains("number")){
													type=InputType.TYPE_CLASS_NUMBER;
												}else if(vt.contains("email")){
													
													type=InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
												}else if(vt.contains("password")){
													Log.i("PW Track","password Feld aktiv");
													type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
												}else if(vt.contains("phone")){
													
													type=InputType.TYPE_CLASS_PHONE;
												}
												else if(vt.contains("decimal")){
													type=InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
												}
												et.setInputType(type);
												String labelstr = formPage.getContent().getFields().get(i).getLabel();
												// Labels containing the R.string.ZAEHLERSTAND text
												// get decimal number input. With the meter reader
												// enabled, a capture button is added below and this
												// EditText becomes meterReadingField, so the last
												// such field receives readings.
												if(labelstr.contains(getResources().getString(R.string.ZAEHLERSTAND))){
													et.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                                    if(getResources().getString(R.string.USES_METER_READER).equals("true")){
													Button meterStand = new Button(getActivity().getApplicationContext());
                                                        LinearLayout.LayoutParams paramsData = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,50*dpmultiplier);
                                                        paramsData.setMargins(0, 40, 0, 0);
                                                        meterStand.setTextSize(13);
                                                        meterStand.setLayoutParams(paramsData);
                                                        meterStand.setText(getResources().getString(R.string.ZAEHLERSTAND_ERFASSEN));
                                                        setupMeterReaderButton(meterStand);
                                                        meterReadingField = et; //reference to the field, so it can be filled with the data delivered by the MeterReader result
                                                        elementLayout.addView(et);
                                                        elementLayout.addView(meterStand);


                            }
												}else{
                                                    elementLayout.addView(et);
                                                }
									    			}
								    			}
				  						}// radio Spinner
				   				}// Boolean Spinner
				   			}//DatePicker
				   		}else{
				   			// Dropdown: position 0 is the page value or the R.string.auswaehlen
				   			// placeholder, options follow from position 1, and selection_id maps
				   			// option text to its position. A stored value for a saveValue field
				   			// selects its option when present: options "A;B;C" with stored "B"
				   			// select position 2.
				   			Spinner spinner = new Spinner(getActivity().getApplicationContext());
							LinearLayout.LayoutParams paramsS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
							paramsS.setMargins(10, 10, 10,10);
				   			spinner.setPadding(0, 20, 0, 20);
				   			spinner.setLayoutParams(paramsS);
				   			spinner.setBackgroundColor(Color.parseColor("#e1e1e1"));
                   				List<String> list = new ArrayList<String>();
									HashMap<String,Integer> selection_id = new HashMap<String,Integer>();
									String defaultOption = "";
									String option_Str = formPage.getContent().getFields().get(i).getOptions();
									String[] options = option_Str.split(";");
				   			if(formPage.getContent().getFields().get(i).getValue() !=null && formPage.getContent().getFields().get(i).getValue().length()>0){
				   				
								list.add(formPage.getContent().getFields().get(i).getValue());
				   			}else{
				   				
				   				list.add(getResources().getString(R.string.auswaehlen));	
				   			}

									for(int j =0;j<options.length;j++){
										
										
										list.add(options[j]);
										selection_id.put(options[j], j+1);									
                                    }

											DropDownAdapter dataAdapter = new DropDownAdapter(getActivity()
                                                    .getApplicationContext(),R.layout.spinner_item, list);
                                                // Drop down layout style - list view with radio button
                                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                spinner.setAdapter(dataAdapter);
                                                dataAdapter.setInflater(getActivity().getLayoutInflater());

                       			spinner.setTag(formPage.getContent().getFields().get(i).getName());

														if(formPage.getContent().getFields().get(i).getSaveValue()){
																defaultOption = preferences.getString(formPage.getContent().getFields().get(i).getName(), "");
														}
														if(selection_id.containsKey(defaultOption)){
															spinner.setSelection(selection_id.get(defaultOption));
														}
									
					    		elementLayout.addView(spinner);  
					    		
					    }//else
				   	topLayout.addView(elementLayout);
				   	formLayout.addView(topLayout);
				   	// Non-boolean fields with a link get a half-width "Weitere Informationen"
				   	// button after the field, with "ShowHTML" switched to "ShowXML" and
				   	// deviceQuery appended; boolean fields have their own link button. A
				   	// radiobutton field with a link can thus get two buttons.
				   	if(!(formPage.getContent().getFields().get(i).getMode().contains("boolean"))){
				   	if(formPage.getContent().getFields().get(i).getLink().length()>0){
                        Button Info = new Button(getActivity().getApplicationContext());
						Info.setAllCaps(false);
						Info.setTextSize(13); 
						
                        LinearLayout.LayoutParams params_infobutton = new LinearLayout.LayoutParams(width/2,50*dpmultiplier);
						params_infobutton.setMargins(10, 30, 10, 10);
                                    Info.setLayoutParams(params_infobutton);
                               Info.setText("Weitere Informationen");
							   final int itemIndex = i;
                               Info.setOnClickListener(new OnClickListener() {
                                   private String homeTag= "HOME";
                                   @Override
                                   public void onClick(View v) {
                                       // create FragmentTransaction to begin the transaction and replace the Fragment
                                       FragmentTransaction fragmentTransaction = FormularFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                                       Fragment WEB = new WebViewFragment2();

                                       Bundle information = new Bundle();
                                       information.putString("m_listeItemURL", getString(R.string.GIPS_BASE_URL) + formPage.getContent().getFields().get(itemIndex).getLink().replace
                                                            ("ShowHTML", "ShowXML")
                                                            + StartViewAdapter.deviceQuery);
                                       WEB.setArguments(information);
                                       fragmentTransaction.addToBackStack("Weitere Informationen");
                                       fragmentTransaction.add(R.id.content_frame, WEB).commit();

                                   }
                               });//infoClickListener

                    formLayout.addView(Info);
				   			}
				   	}
						
                    }                  
		        	// Each button type sets its form flag and routes clicks to onClick. The flags
		        	// stay set for the instance, so on a page with a login button every button
		        	// sends to the login URL.
		        	if (formPage.getContent().getFields().get(i).getType().contains("formularbutton")&&formPage.getContent().getFields().get(i).getMode().contains("login"))
		        	{
		        		isLoginForm = true; 
						Log.i("Login","isLoginFormular = true. Anmeldebutton erstellt");
		        		Button b = new Button(getActivity().getApplicationContext());
                        b.setText(formPage.getContent().getFields().get(i).getLabel());
		        		b.setTextSize(20);
		        		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,50*dpmultiplier);
		        		params.setMargins(10, 10, 10,10 ); 
		        		b.setLayoutParams(params);
                        b.setOnClickListener(this); 
                        formLayout.addView(b);
		        		
		        	}
		        	
		        	if(formPage.getContent().getFields().get(i).getType().contains("formularbutton")&&formPage.getContent().getFields().get(i).getMode().contains("registrierung")){
		        	        isRegistrationForm = true;
		        	        Button b = new Button(getActivity().getApplicationContext());
                               b.setText(formPage.getContent().getFields().get(i).getLabel());
                        b.setTextSize(20);
		        	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,50*dpmultiplier);
		        	        params.setMargins(10, 10, 10,10 ); 
		        	        b.setLayoutParams(params);
		        	        b.setOnClickListener(this);
                               formLayout.addView(b);  
		        }
		        	if(formPage.getContent().getFields().get(i).getType().contains("formularbutton")&&formPage.getContent().getFields().get(i).getMode().contains("passwortvergessen")){
                    isPasswordResetForm = true;
                    Button b = new Button(getActivity().getApplicationContext());
                    b.setText(formPage.getContent().getFields().get(i).getLabel());
                    b.setTextSize(20);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,50*dpmultiplier);
                    params.setMargins(10, 10, 10,10 ); // llp.setMargins(left, top, right, bottom);
                    b.setLayoutParams(params);
                    b.setOnClickListener(this);
                    formLayout.addView(b);

                }
		        	// Any other button (e.g. "senden") sends a normal form: onClick posts it as multipart.
		        	String buttonMode = formPage.getContent().getFields().get(i).getMode();
		        	if(formPage.getContent().getFields().get(i).getType().contains("formularbutton")&&!buttonMode.contains("login")&&!buttonMode.contains("registrierung")&&!buttonMode.contains("passwortvergessen")){
		        		Button b = new Button(getActivity().getApplicationContext());
		        		b.setText(formPage.getContent().getFields().get(i).getLabel());
		        		b.setTextSize(20);
		        		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,50*dpmultiplier);
		        		params.setMargins(10, 10, 10,10 );
		        		b.setLayoutParams(params);
		        		b.setOnClickListener(this);
		        		formLayout.addView(b);
		        	}
		        		        
		        }// For
		        // An optional footer closes the form when R.string.FORM_FOOTER is non-empty.
		        if(getResources().getString(R.string.FORM_FOOTER).length()>0){
		        TextView tv = new TextView(getActivity().getApplicationContext());
		    		tv.setTextColor(Color.BLACK);
		    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		    		params.setMargins(20,10,10,10);
		    		tv.setLayoutParams(params);
		    		tv.setPadding(10,0,10, 0);
		    		tv.setText(getResources().getString(R.string.FORM_FOOTER));
		    		formLayout.addView(tv);
		        }
		        }//ISNetwork TRUE!!!
		        formView.setOnKeyListener(new OnKeyListener() {
		        @Override
		        public boolean onKey(View view, int keyCode, KeyEvent event) {
		            // The back key is consumed and handled by popBackStack() alone.
		            if (keyCode == KeyEvent.KEYCODE_BACK) {

		                    FormularFragment.this.getFragmentManager().popBackStack();
		                    return true;

		            }// KEYCODE_BACK
		            return false;

		        }//onKey
		    }); //Key Listener
		        
		        // Without network this is the inflated view with no fields, returned while the
		        // activity finishes.
		        return formView;
		       
		    }//onCreateView

}
