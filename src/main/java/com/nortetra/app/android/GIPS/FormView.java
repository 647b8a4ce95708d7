/*
 * Builds a data-entry form from an XML page description loaded over the network, collects what the
 * user enters and posts it as a multipart request. onCreateView checks connectivity, takes the
 * form URL from saved state or from the arguments, parses it into formDocument and then into
 * formPage via loadFormTree, and walks formPage's fields to create widgets tagged with their field
 * names. Photo fields share the static slot tables with the camera and gallery flow, which fills
 * photoPaths and photoViews in onActivityResult. The submit button reads the tagged widgets into
 * fieldValues, submitForm uploads them with the photos, and the XML reply decides which dialog
 * appears.
 */
package com.nortetra.app.android.GIPS;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nortetra.app.android.GIPS.model.Screen;
import com.nortetra.app.android.GIPS.utils.DropDownAdapter;
import com.nortetra.app.android.GIPS.utils.MultipartUploader;
import com.nortetra.app.android.GIPS.utils.XmlNodes;
import com.nortetra.app.android.GIPS.utils.XmlParser;
import com.nortetra.app.android.gips.twl.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FormView extends Fragment{
	
	/**
	 * Maps each widget tag, which is the field name, to the text to submit. The submit click
	 * rebuilds it from scratch, so submitForm only sees the current entries.
	 */
	protected HashMap<String, String> fieldValues;
	/**
	 * Page model built by loadFormTree. onCreateView reads its fields, and the submit click reads
	 * its session id for the post URL.
	 */
	private Screen formPage;
	/**
	 * Bundle key under which onSaveInstanceState stores formUrl and under which onCreateView
	 * restores it.
	 */
	private String stateKey;
	/**
	 * Address of the form XML. It comes from the "url" argument with "CMSWebpage" rewritten to
	 * "CMSFormularpage", or it is restored from saved state.
	 */
	private String formUrl;
	/**
	 * Parsed form XML. loadFormTree needs it set before it runs.
	 */
	private Document formDocument;
	/**
	 * DOM of a failed submit reply. Its cms:error elements supply the messages for the error
	 * dialog.
	 */
	private Document errorDocument;
	
	/**
	 * Default shared preferences. They hold the last submitted value of every field flagged with
	 * saveValue, keyed by field name, and memo and text fields are prefilled from them.
	 */
	SharedPreferences prefs;
	/**
	 * Names of the fields whose getSaveValue() is true, each mapped to "true". submitForm stores
	 * the values of exactly these keys into prefs.
	 */
	protected HashMap<String,String> requiredFields;
	
	/**
	 * Field index f of the photo field whose camera or gallery request is running.
	 * onActivityResult maps it back to a slot position through photoSlotIds.
	 */
	private static int pendingSlot;
	/**
	 * For slot positions 0 to 4, the index f of each binary field in the form's field list. There
	 * are only five entries, so a sixth binary field would throw ArrayIndexOutOfBoundsException
	 * while the form is being built.
	 */
	private static int[] photoSlotIds = new int[5];
	/**
	 * Field name of each photo slot position. submitForm matches fieldValues keys against it to
	 * find the slot position of a photo.
	 */
	private static String[] photoKeys = new String[5];
	
	private ImageView photo1;
	private ImageView photo2;
	private ImageView photo3;
	private ImageView photo4;
	private ImageView photo5;
	private ImageView photo6;
	private ImageView photo7;

	
	/**
	 * Preview image per slot position. onCreateView replaces the entry with a new hidden ImageView
	 * for each binary field. A preview becomes visible only when a photo arrives, and submitForm
	 * uploads a photo only if its preview is visible.
	 */
	private ImageView[] photoViews = {photo1,photo2,photo3,photo4,photo5,photo6,photo7};
	
	
	/**
	 * "file:" URI of the most recent camera target that createImageFile prepared.
	 */
	String photoUri;
	/**
	 * Absolute path of the camera file for each slot position. A gallery pick leaves no path here,
	 * so submitForm falls back to the preview bitmap for that slot.
	 */
	String[] photoPaths = new String[5];
	
	/**
	 * Image of the most recent "bild" field. Its "HeaderImage" tag makes the submit click skip it.
	 */
	protected ImageView headerImage;
	protected ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_CENTER;
	
	/**
	 * Date-mode EditText that updateDateField writes into. calendar holds the date last picked in
	 * the dialog.
	 */
	EditText dateField;
	Calendar calendar;
	
	/**
	 * Formats calendar as day.month.year with zero padding, so day 5 in month index 2 becomes
	 * "05.03." followed by the four-digit year. Clearing focus afterwards lets a later touch gain
	 * focus again, which is the event that reopens the picker.
	 */
	private void updateDateField() {
	    String myFormat = "dd.MM.yyyy";
	    SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.GERMANY);

	    dateField.setText(sdf.format(calendar.getTime()));
	    dateField.clearFocus();
	}
	
	/**
	 * Inflated form layout that onCreateView returns. It is static, so every instance of this
	 * class shares the same reference.
	 */
	public static View rootView;
	/**
	 * If this dialog is showing once a submit reply has been handled without an exception, it is
	 * dismissed.
	 */
	AlertDialog loadingDialog;
	
	
	/**
	 * Shows the erinnerungen_antwort layout without a title bar, filled with a fixed success title
	 * and message. Its button closes the dialog and then presses back on the activity, which
	 * leaves the form.
	 */
	private void showSuccessDialog()
	{
		final Dialog successDialog = new Dialog(getActivity());
		successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		successDialog.setContentView(R.layout.erinnerungen_antwort);

		
		TextView dialogTitle = (TextView) successDialog.findViewById(R.id.erinnerung_response_title); // Set Title
		dialogTitle.setText("Erfolgreich angelegt");
		
		TextView dialogMessage = (TextView) successDialog.findViewById(R.id.erinnerung_response_message); // Set Message
		String msg = "Sie erhalten nun für diesen Bezirk Erinnerungen als Push-Mitteilungen";
		dialogMessage.setText(msg);
		
		Button dialogButton = (Button) successDialog.findViewById(R.id.responsedialogButtonClose);
		dialogButton.setText(" Zurück ");
		dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	successDialog.dismiss();
                getActivity().onBackPressed();
            }
        });
		
		successDialog.show();
	}
	
	/**
	 * Returns true only when there is an active network and it reports itself connected. If
	 * getActivity() returns null because the fragment is detached, the NullPointerException is
	 * caught and the result is false.
	 */
	private boolean isNetworkAvailable() {
	    
		
		try{
			ConnectivityManager connectivityManager =(ConnectivityManager)getActivity().getSystemService
			      (Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnected(); 
		}catch(NullPointerException e){
			return false;
		}
	}
	
	/**
	 * Uses the same layout as the success dialog, with the title "Fehler" and the given message.
	 * Its button only dismisses the dialog, so the form stays open and the user can correct the
	 * entries.
	 */
	private void showErrorDialog(String msg)
	{
		final Dialog errorDialog = new Dialog(getActivity());
		errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		errorDialog.setContentView(R.layout.erinnerungen_antwort);
		
		TextView dialogTitle = (TextView) errorDialog.findViewById(R.id.erinnerung_response_title); // Set Title
		dialogTitle.setText("Fehler");
	
		TextView dialogMessage = (TextView) errorDialog.findViewById(R.id.erinnerung_response_message); // Set Message
		dialogMessage.setText(msg);
		
		Button dialogButton = (Button) errorDialog.findViewById(R.id.responsedialogButtonClose);
		dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	errorDialog.dismiss();
            }
        });
		errorDialog.show();
	}
	
	/**
	 * Offers to take a new photo (positive button) or to choose an existing one (negative button).
	 * Both paths receive slot, which is the field index f of the photo field, not its slot
	 * position.
	 */
	private void showImagePickerDialog(final int slot)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Bild");
		builder.setCancelable(true)
				.setPositiveButton("Foto aufnehmen",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								capturePhoto(slot);
								dialog.cancel();
							}
						})
				.setNegativeButton("Foto auswählen",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								pickPhotoFromGallery(slot);
								
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Starts the gallery picker with request code 20, the code onActivityResult checks for a
	 * picked image.
	 */
	private void pickPhotoFromGallery(final int slot)
	{
		Intent choosePictureIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
		
		// pendingSlot changes only when slot is a registered photo field. Otherwise it keeps the
		// previous value, and the result goes to that earlier slot.
		for(int i = 0; i < photoSlotIds.length; i++)
		{
			if(photoSlotIds[i] == slot)
			{
				pendingSlot = slot;
			}
		}
		
		startActivityForResult(choosePictureIntent, 20);
	}
	
	
	/**
	 * Names the target file "JPEG_<yyyyMMdd_HHmmss>_<index>.jpg", for example "JPEG_<stamp>_2.jpg"
	 * for slot position 2, and records its absolute path in photoPaths[index] so the photo can be
	 * decoded after capture and again at upload.
	 */
	private File createImageFile(int index) throws IOException
	{
	    // Create an image file name
	  File image = null;
	  String imageFileName;
	  String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	        imageFileName = "JPEG_" + timeStamp + "_" + index + ".jpg";
	        
	       File storageDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES);
	    
	    
	    // Below API 23, File.createTempFile creates an empty file in Pictures and inserts random
	    // digits before the ".jpg" suffix. From API 23 on, only a path under DCIM is composed and
	    // nothing is created here; the camera app writes the file.
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
	    	image = File.createTempFile(imageFileName, ".jpg", storageDir);
	    else{
	    	File imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	    	
	    	image = new File(imagePath.getAbsolutePath() + "/" + imageFileName);
	    	
	    }
	    
	    photoUri = "file:" + image.getAbsolutePath();
	    photoPaths[index] = image.getAbsolutePath();
	    return image;
	}
	
	/**
	 * Finds the slot position of slot, prepares a camera target file for it and starts the camera
	 * with request code 1. If slot is not registered, index stays 0, so slot position 0's path is
	 * overwritten.
	 */
	private void capturePhoto(final int slot)
	{
		
		 Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    
		    int index = 0;
			for(int i = 0; i < photoSlotIds.length; i++)
			{
				if(photoSlotIds[i] == slot)
				{
					pendingSlot = slot;
					index = i;
					break;
				}
				
			}
		    
		   
		    // Ensure that there's a camera activity to handle the intent
		    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
		        // Create the File where the photo should go
		        File photoFile = null;
		        // An IOException leaves photoFile null, so no camera is started and the button
		        // press has no visible effect.
		        try {
		        	
		        
		            photoFile = createImageFile(index);
		        } catch (IOException ex) {
		        	
		        }
		        // Continue only if the File was successfully created
		        if (photoFile != null) {
		            
		        	try{
		        		// EXTRA_OUTPUT makes the camera write the full image to the prepared file,
		        		// which onActivityResult then decodes from photoPaths rather than from the
		        		// returned intent.
		        		takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
				                Uri.fromFile(photoFile));
		                
		        		startActivityForResult(takePictureIntent, 1);
		        		
		        	}catch(Exception e){
		        		// Any exception thrown while the camera is being launched appears as a
		        		// short toast with its message instead of ending the activity.
		        		Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		        		
		        	}
		        }
		    }
	}
	
	/**
	 * Maps pendingSlot back to its slot position, decodes the returned image at reduced size into
	 * that slot's preview and makes the preview visible, which marks the photo for upload. Request
	 * code 1 reads the camera file; request code 20 reads the picked content URI.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		
		int index = 0;
		for(int i = 0; i < photoSlotIds.length; i++)
		{
			if(photoSlotIds[i] == pendingSlot)
			{
				index = i;
				break;
			}
		}
		Bitmap photo;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
			
		options.inJustDecodeBounds = false;
		// Divides each dimension by 8 to save memory, so a 4000x3000 photo becomes a 500x375
		// preview.
		options.inSampleSize=8;
		options.inPurgeable=true;
		
			
		if(requestCode == 1 && resultCode == Activity.RESULT_OK){
			photo = BitmapFactory.decodeFile(photoPaths[index], options);
			photoViews[index].setImageBitmap(photo);
			photoViews[index].setVisibility(View.VISIBLE);
		}
		
		if(requestCode == 20 && resultCode == Activity.RESULT_OK)
		{
			
			// For a gallery pick, the chosen image arrives as a content URI in the intent's data
			// and is read through the content resolver.
			Uri imageUri = imageReturnedIntent.getData();
			try {
				photo = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(imageUri), null, options);
				photoViews[index].setImageBitmap(photo);
				photoViews[index].setVisibility(View.VISIBLE);
			} catch (FileNotFoundException e) {
				// An unreadable URI is only logged, and the preview stays hidden, so no photo is
				// sent for that slot.
				e.printStackTrace();
			}
			
		}
	}	
	
	/**
	 * Saves formUrl so that a recreated fragment reloads the same form instead of reading its
	 * arguments again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(stateKey, formUrl);
	}
	
	/**
	 * Hides the adderinnerungsbutton menu item while the form is shown. The null check covers
	 * menus that lack the item. This callback runs only because onCreateView calls
	 * setHasOptionsMenu(true).
	 */
	@Override
    public void onPrepareOptionsMenu(Menu m) {
		MenuItem menuitem = m.findItem(R.id.adderinnerungsbutton);
		if (menuitem != null) {
		    menuitem.setVisible(false);
		}
		
		
    }
	
	/**
	 * Opens a multipart POST to URL and writes every fieldValues entry in the HashMap's own key
	 * order. Names containing "FOTO" are sent as JPEG files when their preview is visible and are
	 * dropped otherwise; all other names are sent as plain fields. Finishes the body and returns
	 * the server's reply text. fieldValues and requiredFields must be filled before the call.
	 */
	public String submitForm(String URL) throws IOException
	{
		
		
		List<String> keys = new ArrayList<String>(fieldValues.keySet());
		
		MultipartUploader mpu = new MultipartUploader(URL);
		
		mpu.openPost();
		
		// keeps its value between photo fields when a key is not found
		int index = 0; 
		for(int i = 0; i < keys.size(); i++)
		{
			Object key = keys.get(i);
			if(requiredFields.containsKey(key.toString()))
			{
				
				// commit() writes synchronously, so each flagged value is stored before the upload
				// goes on and will prefill the field the next time the form is built.
				prefs.edit().putString(key.toString(), fieldValues.get(key)).commit();
			}
			
			
			String fieldname = key.toString();
			String value = fieldValues.get(key);
			
			// Only names containing the substring "FOTO" take the photo path. A photo field
			// without it in its name is sent as a text field carrying the submit click's
			// placeholder value.
			if(fieldname.contains("FOTO"))
			{
				for(int k = 0; k < photoKeys.length; k++)
				{
					if(fieldname.equals(photoKeys[k]))
					{
						index = k;
						break;
					}
					
				}
				
				// A hidden preview means no photo was received for this slot, so the field is left
				// out of the request entirely.
				if(photoViews[index].getVisibility() == View.VISIBLE)
				{
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					Bitmap photoBitmap;
					ByteArrayOutputStream outputStream;
				
					
					// A camera photo has a path and is decoded again from disk at a size chosen
					// for upload. A gallery pick has no path and reuses the preview bitmap, which
					// is already at one eighth size.
					if(photoPaths[index] != null && photoPaths[index].length() > 0)
					{
						
						BitmapFactory.decodeFile(photoPaths[index], o);
						
						int pixelWidth;
						int pixelHeight;
						
						// Puts the shorter side into pixelWidth and the longer side into
						// pixelHeight, so the sample size does not depend on whether the photo is
						// portrait or landscape.
						if(o.outWidth < o.outHeight)
						{
							pixelWidth = o.outWidth;
							pixelHeight = o.outHeight;
						}else{
							pixelWidth = o.outHeight;
							pixelHeight = o.outWidth;
						}
						
						Log.i("width, height",pixelWidth+":"+pixelHeight);
					    
						o.inJustDecodeBounds = false;
						// Example: 3000x4000 gives min(3000/480, 4000/680) = min(6, 5) = 5. The
						// decoder rounds this down to 4 and decodes 750x1000. Images smaller than
						// 480x680 give 0, which the decoder treats as 1, so they keep full size.
						o.inSampleSize=Math.min(pixelWidth/480,pixelHeight/680);
						o.inPurgeable=true;
					
						photoBitmap = BitmapFactory.decodeFile(photoPaths[index], o);
						outputStream = new ByteArrayOutputStream();
					
					}else{
						photoBitmap = ((BitmapDrawable)photoViews[index].getDrawable()).getBitmap();
						outputStream = new ByteArrayOutputStream();
					}
					
					// Every photo is re-encoded as JPEG at quality 100, whatever its source, and
					// sent under the field name together with its value. The submit click sets
					// that value to "bild.jpg".
					photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
					mpu.writeFile(fieldname, value, outputStream.toByteArray());
					index++;
				
				}
			}else{
				mpu.writeField(fieldname, value);
			}
		}
		
		// Closes the multipart body. This must happen before readResponse, or the server would not
		// see a complete request.
		mpu.writeEnd();
		
		return mpu.readResponse();
		
	}
	
	/**
	 * Builds formPage from the node that XmlNodes.findNode returns for the cms:webpage elements of
	 * formDocument. formDocument must already be parsed.
	 */
	public void loadFormTree()
	{
		
		Node webpage = XmlNodes.findNode("cms:webpage", formDocument.getElementsByTagName("cms:webpage"));
		formPage = new Screen(webpage);
		
	}
	
	/**
	 * Checks connectivity, resolves and parses the form, then builds one widget group per field in
	 * a single pass and adds the submit button. Any failure to load or parse the form sends the
	 * user to StartViewAdapter and returns the layout without fields.
	 */
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		
		// When offline, shows a toast and finishes the host activity. Inflation still continues,
		// so a view is returned either way.
		if(!isNetworkAvailable())
		{
			Toast toast = Toast.makeText(getActivity().getApplicationContext(),
					 "   Keine Netzverbindung.", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();	
			getActivity().finish();
		}
		
		rootView = inflater.inflate(R.layout.formular_view, container, false);
		 
		
		
		setHasOptionsMenu(true);
		
		// Loaded before the field loop, because memo and text fields read their saved values from
		// it.
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		DisplayMetrics dm;
		
		dm = new DisplayMetrics(); 
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm); 
		
		// Screen width drives widget sizes. On a 1080-pixel-wide screen, labels and radio spinners
		// are 1080/3+6 = 366 px wide, and photo, privacy and submit buttons are 540 px.
		int width = dm.widthPixels;
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Rounded display density, used as a multiplier for heights: a density of 2.625 rounds to
		// 3, so 50*px gives 150-pixel rows.
		int px = Math.round(metrics.density);
		
		if(!isNetworkAvailable())
		{
			Toast toast = Toast.makeText(getActivity().getApplicationContext(),
					 "   Keine Netzverbindung.", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();	
			getActivity().finish();
		}else{

			if (savedInstanceState != null) {
				
				// After recreation, the URL saved by onSaveInstanceState wins over the arguments.
				formUrl = savedInstanceState.getString(stateKey);
				
			}else{
				try{
					// A missing argument bundle or "url" throws here. An empty "url" leaves
					// formUrl null, so the replace on the next line throws. Both cases are caught
					// and open StartViewAdapter.
					if(getArguments().getString("url").length() > 0)
					{
						formUrl = getArguments().getString("url");
						
					}
					// Rewrites a page link into its form link, for example "...CMSWebpage..."
					// becomes "...CMSFormularpage...".
					formUrl = formUrl.replace("CMSWebpage", "CMSFormularpage");
					
				}catch(Exception e){
					Log.e("Formular View Error", e.getMessage());
					Intent startIntent = new Intent(getActivity(), StartViewAdapter.class);
					startActivity(startIntent);
					
				}	
			}
			
			
			
			try{
				
				XmlParser m_xmlParser = new XmlParser();
				
				
				// The parser is given the URL and also an InputSource built from it, whose system
				// id is that URL. Any exception from loading, parsing or loadFormTree ends the
				// build early.
				m_xmlParser.load(formUrl);
				
				InputSource inputSource = new InputSource(formUrl);
				
				formDocument = m_xmlParser.parse(inputSource);
				
				
				loadFormTree();
			
				
			}catch(Exception e){
				System.out.println("XML Pasing Excpetion at FormularView = " + e);
				
				Intent startIntent = new Intent(getActivity(), StartViewAdapter.class);
				startActivity(startIntent);
				return rootView;
			}
			
			try
			{
				// Sets the page title in the activity's title bar. If the activity layout has no
				// title view, the resulting NullPointerException is swallowed.
				TextView title = (TextView)super.getActivity().findViewById(R.id.title_bar_text);
				
	        	if(formPage != null && formPage.getTitle() != null )
	        	{
	        		title.setText(formPage.getTitle());
	        	}
	        }catch(NullPointerException e){
	        	
	        }
			
			
			
			
			final LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.formularLayout);
			
			// Recreated on every build, so only fields flagged in the current form are stored into
			// prefs on submit.
			this.requiredFields = new HashMap<String, String>();
			

	    	// Only the first radiobutton field gets a visible Ja/Nein spinner. Later radiobutton
	    	// fields add nothing.
	    	boolean showedRadio = false;
	    	
	    	// Next free photo slot position. It advances by one for each binary field, in form
	    	// order.
	    	int photoIndex = 0;
	    	
			// f is also advanced inside the loop body by the radiobutton branch, so some
			// iterations consume two fields.
			for(int f = 0; f < formPage.getContent().getFields().size(); f++)
			{
				
				// A "bild" field downloads its image synchronously from getImageUrl(). If the
				// download or the BitmapDrawable cast fails, the field is skipped without adding
				// anything.
				if(formPage.getContent().getFields().get(f).getType().contains("bild"))
				{
					headerImage = new ImageView(getActivity().getApplicationContext());
					headerImage.setTag("HeaderImage");
					
					LinearLayout.LayoutParams imagesParams = 
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, 
									LinearLayout.LayoutParams.MATCH_PARENT
					);
					
					headerImage.setLayoutParams(imagesParams);
					headerImage.setScaleType(ImageView.ScaleType.FIT_XY);
					
					try{
						
						
						Bitmap bitmap;
						
						bitmap = ((BitmapDrawable) Drawable.createFromStream((InputStream)new URL(formPage.getContent().getFields().get(f).getImageUrl()).getContent(), "src name")).getBitmap();
						
						headerImage.setImageBitmap(bitmap);
						
						
					}catch(Exception e){
						continue;
					}
					
					
					layout.addView(headerImage);
				}else if(formPage.getContent().getFields().get(f).getType().contains("infobox"))
				{
					if(formPage.getContent().getFields().get(f).getTitle().contains("Foto"))
					{
						//Hide Foto Information
					}else{
						TextView txt_title = new TextView(getActivity().getApplicationContext());
						txt_title.setGravity(Gravity.LEFT);
						txt_title.setTypeface(null, Typeface.BOLD);
						txt_title.setTextColor(Color.BLACK);
						
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.MarginLayoutParams.MATCH_PARENT, LinearLayout.MarginLayoutParams.WRAP_CONTENT);
						params.setMargins(20, 30, 0, 50);
						txt_title.setLayoutParams(params);
						
						txt_title.setText(formPage.getContent().getFields().get(f).getTitle().toUpperCase());
						
						layout.addView(txt_title);
					}
					
				}
				
				// This is a separate if, not an else-if, so a type string that also matched "bild"
				// or "infobox" is built as a form field as well.
				if(formPage.getContent().getFields().get(f).getType().contains("formularfeld"))
				{
					
					
					
					// Each field is nested as layout > root > newLayout > (label, input). A date
					// field goes one level deeper, into titleParams. That makes four levels, which
					// is exactly as deep as the submit click's nested loops search.
					LinearLayout.LayoutParams rootParams;
					rootParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT
						);
					
					rootParams.setMargins(10, 0, 10, 0); 
					
					LinearLayout.LayoutParams params;
					params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT
						);
					
					params.setMargins(0, 10, 0, 10);
					
					LinearLayout root = new LinearLayout(getActivity().getApplicationContext());
					LinearLayout titleParams = new LinearLayout(getActivity().getApplicationContext());
					LinearLayout newLayout = new LinearLayout(getActivity().getApplicationContext());
					
					root.setLayoutParams(rootParams);
					titleParams.setLayoutParams(params);
					newLayout.setLayoutParams(rootParams);
					
					
					
					// Marks this field so submitForm stores its value in prefs under the field
					// name.
					if(formPage.getContent().getFields().get(f).getSaveValue()){
						
						requiredFields.put(formPage.getContent().getFields().get(f).getName(), "true");
					}
					
					
					// Labels containing "Foto" get no label text, because the photo button already
					// shows the label.
					if(!formPage.getContent().getFields().get(f).getLabel().contains("Foto"))
					{
						
						// A non-date label goes straight into newLayout. A date label goes into
						// the horizontal titleParams, so it shares a row with the date field added
						// later.
						if(!formPage.getContent().getFields().get(f).getMode().contains("date"))
						{
						
							TextView txt_title = new TextView(getActivity().getApplicationContext());
							txt_title.setTextColor(Color.BLACK);
							LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(width/3+6, 50*px);
							txt_title.setLayoutParams(lParams);
							txt_title.setPadding(10, 0, 0, 0);
							
							// A trailing "*" marks required fields. Nothing in this class enforces
							// them before submitting.
							if(formPage.getContent().getFields().get(f).getRequired())
							{
								txt_title.setText(formPage.getContent().getFields().get(f).getLabel()+"*: ");
							}else{
								txt_title.setText(formPage.getContent().getFields().get(f).getLabel()+": ");
							}
							
							newLayout.addView(txt_title);
						}else{
							
							
							
							titleParams.setOrientation(LinearLayout.HORIZONTAL);
							
							TextView txt_title = new TextView(getActivity().getApplicationContext());
							txt_title.setTextColor(Color.BLACK);
							LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(width/3+6, 50*px);
							txt_title.setLayoutParams(lParams);
							txt_title.setPadding(10, 0, 0, 0);
							
							if(formPage.getContent().getFields().get(f).getRequired())
							{
								txt_title.setText(formPage.getContent().getFields().get(f).getLabel()+"*:");
							}else{
								txt_title.setText(formPage.getContent().getFields().get(f).getLabel()+":");
							}
							
							titleParams.addView(txt_title);
							
							
							newLayout.addView(titleParams);
							
						}
					}
					
					// Options are split on ";" and follow a first hint entry, which is the field's
					// value when non-empty or "Bitte wählen..." otherwise. For options "A;B;C" the
					// list is [hint, A, B, C]. Leaving the hint selected submits the hint text.
					if(formPage.getContent().getFields().get(f).getMode().contains("option"))
					{
						Spinner spinner = new Spinner(getActivity().getApplicationContext());
						LinearLayout.LayoutParams spinnerParams;
						spinnerParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
							    LinearLayout.LayoutParams.WRAP_CONTENT
								);
								
						spinnerParams.setMargins(0, 5, 0, 5);
						spinner.setLayoutParams(spinnerParams);
						
						spinner.setBackgroundColor(Color.parseColor("#e1e1e1"));
						
						
						List<String> list = new ArrayList<String>();
						
						String options[] = formPage.getContent().getFields().get(f).getOptions().split(";");
						
						
						
				        String hint = (formPage.getContent().getFields().get(f).getValue() != null && formPage.getContent().getFields().get(f).getValue().length() > 0) ? formPage.getContent().getFields().get(f).getValue() : "Bitte wählen...    ";
				        list.add(hint);
				        for(int i = 0; i < options.length; i++)
						{    
				            list.add(options[i]);
						}
				        
				        DropDownAdapter spinnerArrayAdapter = new DropDownAdapter(getActivity().getApplicationContext(),R.layout.spinner_item, list);
				        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				        spinner.setAdapter(spinnerArrayAdapter);
				        spinnerArrayAdapter.setInflater(getActivity().getLayoutInflater());
				        
				        // The tag is the field name, which the submit click uses as the key in
				        // fieldValues.
				        spinner.setTag(formPage.getContent().getFields().get(f).getName());
				        newLayout.addView(spinner);
					
					}else if(formPage.getContent().getFields().get(f).getMode().contains("date")){
						
						// A fresh calendar starting at the current time is created for each date
						// field. The dialog opens at its date, and picks are written back into it.
						calendar = Calendar.getInstance();
						
						
					    final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() 
					    {
					        @Override
					        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					            calendar.set(Calendar.YEAR, year);
					            calendar.set(Calendar.MONTH, monthOfYear);
					            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					            updateDateField();
					        }

					    };
					    
					    dateField = new EditText(getActivity().getApplicationContext());
					    dateField.setTextColor(Color.BLACK);
					    
					    dateField.setPadding(5, 5, 5 , 5);
					    dateField.setBackgroundColor(Color.parseColor("#e1e1e1"));
					    
					    dateField.setLayoutParams(rootParams);
					    
					    // Gaining focus opens the date dialog. updateDateField clears focus after
					    // a pick, so touching the field again can reopen it.
					    dateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					        @Override
					        public void onFocusChange(View v, boolean hasFocus) {
					            if (hasFocus) {
					                new DatePickerDialog(getActivity(), dateListener, 
					                                     calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					                                     calendar.get(Calendar.DAY_OF_MONTH)).show();
					            }
					        }
					    });
					    
					   // The field goes into titleParams next to its label. titleParams is already
					   // inside newLayout, so the submit walk finds it at the fourth level.
					   titleParams.addView(dateField);
					   
					   dateField.setTag(formPage.getContent().getFields().get(f).getName());
					    
					}else if(formPage.getContent().getFields().get(f).getMode().contains("boolean")){
						// Each option becomes "Ja" if it contains "J" and "Nein" otherwise, so
						// "J;N" gives [Ja, Nein]. There is no hint entry, so the first option is
						// preselected and submitted unless changed.
						final Spinner boolspinner = new Spinner(getActivity().getApplicationContext());
						
						
						
						List<String> list = new ArrayList<String>();
						
						String options[] = formPage.getContent().getFields().get(f).getOptions().split(";");
						
						for(int i = 0; i < options.length; i++)
						{
							String boolStr = options[i].contains("J") ? "Ja" : "Nein";
				            list.add(boolStr);
						}
						
				        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_item, list);
				        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				        boolspinner.setAdapter(spinnerArrayAdapter);
						boolspinner.setTag(formPage.getContent().getFields().get(f).getName());
						
						newLayout.addView(boolspinner);
						
					    
					   // A field with a link also gets a "Datenschutz" button. It is added to the
					   // outer layout, above this field's row, and opens WebViewFragment2 with the
					   // base URL plus the link as "url", layered over content_frame with a
					   // back-stack entry. The generic link button further down is added for the
					   // same field as well.
					   if(formPage.getContent().getFields().get(f).getLink().length() > 0)
						{
							
							 Button btnPrivacy = new Button(getActivity().getApplicationContext());
						
							    
						     //Instance of layout-parameters used to define the layout
						     LinearLayout.LayoutParams mainLayoutParameters = new LinearLayout.LayoutParams(width / 2, 50 * px);
						     btnPrivacy.setLayoutParams(mainLayoutParameters);
						    
						     btnPrivacy.setText("Datenschutz");
						     
						     
						     
						     final int fieldIndex = f;     
						  
						     
						   
							     btnPrivacy.setOnClickListener(new View.OnClickListener() {
									
							    	 	private String defaultPage = "HOME";
							    		public void onClick(View v) {
							    		String url = getResources().getString(R.string.GIPS_BASE_URL)+  
							    			formPage.getContent().getFields().get(fieldIndex).getLink();
							    		
							    		
							    		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction(); 	
										
							    		
										Fragment newFragment = new WebViewFragment2();
								    	Bundle args = new Bundle();
								    	
								    	args.putString("url", url);
								    	
								    	newFragment.setArguments(args);  
									    
									    transaction.addToBackStack("Datenschutz");
										transaction.add(R.id.content_frame,newFragment).commit();
								    }
								    
								
									});
							     
								layout.addView(btnPrivacy);
								
						}
						
						
					}else if(formPage.getContent().getFields().get(f).getMode().contains("radiobutton")){
						
						
							// The spinner is created for every radiobutton field but is added to
							// newLayout only for the first one.
							Spinner radiobutton = new Spinner(getActivity().getApplicationContext());
							
							LinearLayout.LayoutParams rbParams = new LinearLayout.LayoutParams(width/3+6, 50*px);
							radiobutton.setLayoutParams(rbParams);
							
													
							List<String> list = new ArrayList<String>();
							
							if(!showedRadio)
							{
								list.add("Ja");
								list.add("Nein");
								
						        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_item, list);
						        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						        radiobutton.setAdapter(dataAdapter);
						        radiobutton.setTag(formPage.getContent().getFields().get(f).getName());
						        
						        
						        
						        // This privacy link has "ShowHTMLAusgabe" rewritten to
						        // "ShowXMLAusgabe", gets StartViewAdapter.deviceQuery appended,
						        // and is passed under the key "m_listeItemURL".
						        if(formPage.getContent().getFields().get(f).getLink().length() > 0)
								{
								    Button btnPrivacy = new Button(getActivity().getApplicationContext());
								    
								     //Instance of layout-parameters used to define the layout
								     LinearLayout.LayoutParams mainLayoutParameters = new LinearLayout.LayoutParams(width / 2, 50 * px);
								     btnPrivacy.setLayoutParams(mainLayoutParameters);
								     
								     btnPrivacy.setText("Datenschutz");
								     
								     
								     
								     final int fieldIndex = f;     
								    
								     
								   
								     btnPrivacy.setOnClickListener(new View.OnClickListener() {
											
								    	 	private String defaultPage = "HOME";
								    	 
								    		public void onClick(View v) {
								    		String url = getResources().getString(R.string.GIPS_BASE_URL)+  
								    				formPage.getContent().getFields().get(fieldIndex).getLink().replace("ShowHTMLAusgabe", "ShowXMLAusgabe");
								    		
								    		url += StartViewAdapter.deviceQuery;
								    		
								    		
								    		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction(); 	
											
								    		
											Fragment newFragment = new WebViewFragment2();
									    	Bundle args = new Bundle();
									    	
									    	args.putString("m_listeItemURL", url);
									    	
									    	newFragment.setArguments(args);  
										    transaction.add(R.id.content_frame,newFragment).addToBackStack("Datenschutz").commit();
									    }
									    
									
										});
								     
									layout.addView(btnPrivacy);
									
							}
								
						        newLayout.addView(radiobutton);
						        showedRadio = true;
							}
						
							// the element following a radio button is skipped
							f++;
								
						}else if(formPage.getContent().getFields().get(f).getMode().contains("binary")){
								
								// Registers this binary field under slot position photoIndex,
								// storing its field index and its name, so that camera results and
								// submitForm can find it.
								photoSlotIds[photoIndex] = f;
								photoKeys[photoIndex] = formPage.getContent().getFields().get(f).getName();
								
								Button btnPhoto = new Button(getActivity().getApplicationContext());
								btnPhoto.setText(formPage.getContent().getFields().get(f).getLabel());
								LinearLayout.LayoutParams mainLayoutParameters = new LinearLayout.LayoutParams(width / 2, 50 * px);
								btnPhoto.setLayoutParams(mainLayoutParameters);
									
								// The button passes the field index f, not the slot position. The
								// picker flow converts it back to a position through photoSlotIds.
								final int slot = f;
								
								btnPhoto.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										showImagePickerDialog(slot);	 
									}
								});
								
								
								
								// The preview starts hidden with a default image and goes directly
								// into the outer layout. The submit click therefore sees it as a
								// top-level ImageView and records it under its field-name tag.
								photoViews[photoIndex] = new ImageView(getActivity().getApplicationContext());
								photoViews[photoIndex].setImageResource(R.mipmap.photo_default);
								photoViews[photoIndex].setVisibility(View.GONE);
						
								
								layout.addView(btnPhoto);
								
								photoViews[photoIndex].setTag(formPage.getContent().getFields().get(f).getName());
								layout.addView(photoViews[photoIndex]);
								
								photoIndex++;
								
					}else if(formPage.getContent().getFields().get(f).getMode().contains("memo"))
					{
						// A memo field is an EditText that can scroll. It is prefilled from prefs
						// when the field is flagged with saveValue, and an empty string is used
						// when nothing has been stored yet.
						EditText memoField = new EditText(getActivity().getApplicationContext());
						memoField.setBackgroundColor(Color.parseColor("#e1e1e1"));
						memoField.setTextColor(Color.BLACK);
						memoField.setScrollContainer(true);
						memoField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						memoField.setLayoutParams(rootParams);
						memoField.setTag(formPage.getContent().getFields().get(f).getName());
						
						if(formPage.getContent().getFields().get(f).getSaveValue()){
							memoField.setText(prefs.getString(formPage.getContent().getFields().get(f).getName(), ""));
						}
						
						newLayout.addView(memoField);
					}else{
						// Default branch for any other mode: a one-line text field, prefilled from
						// prefs when saveValue is set, whose keyboard type depends on the mode
						// keywords below.
						EditText txtField = new EditText(getActivity().getApplicationContext());
						
						txtField.setBackgroundColor(Color.parseColor("#e1e1e1"));
						txtField.setTextColor(Color.BLACK);
						txtField.setLayoutParams(rootParams);
						txtField.setTag(formPage.getContent().getFields().get(f).getName());
						
						if(formPage.getContent().getFields().get(f).getSaveValue()){
							txtField.setText(prefs.getString(formPage.getContent().getFields().get(f).getName(), ""));
						}
						
						
						newLayout.addView(txtField);
						
					    // Keywords are tested in order, so a mode that contains both "number" and
					    // "decimal" gets a plain number keyboard, and modes with none of the
					    // keywords get plain text.
					    if(formPage.getContent().getFields().get(f).getMode().contains("number"))
					    {
					    	txtField.setInputType(InputType.TYPE_CLASS_NUMBER);
					    }else if(formPage.getContent().getFields().get(f).getMode().contains("email"))
					    {
						    	txtField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						}else if(formPage.getContent().getFields().get(f).getMode().contains("phone"))
					    {
						    	txtField.setInputType(InputType.TYPE_CLASS_PHONE);
						}else if(formPage.getContent().getFields().get(f).getMode().contains("decimal"))
					    {
						    	txtField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
						}else{
							txtField.setInputType(InputType.TYPE_CLASS_TEXT);
						}
						
					}
					
					
					
					root.addView(newLayout);
					layout.addView(root);
					
					// Any field with a link gets a "Weitere Informationen" button below its row.
					// It replaces the content of content_frame with WebViewFragment2, using the
					// link with "ShowHTML" rewritten to "ShowXML", and adds a back-stack entry so
					// back returns to the form.
					if(formPage.getContent().getFields().get(f).getLink().length() > 0)
					{
					    Button btnMoreInfo = new Button(getActivity().getApplicationContext());
					    btnMoreInfo.setAllCaps(false);
					    //Instance of layout-parameters used to define the layout
					    LinearLayout.LayoutParams mainLayoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					    mainLayoutParameters.setMargins(0, 0, 0, 30);
					    btnMoreInfo.setLayoutParams(mainLayoutParameters);
					    btnMoreInfo.setPadding(10, 10, 10, 30);
					    
					    btnMoreInfo.setText(" Weitere Informationen ");
					    btnMoreInfo.setTextSize(12f);
					    
					    final int fieldIndex = f;
					    
					   
					    btnMoreInfo.setOnClickListener(new View.OnClickListener() {
							
					    	private String defaultPage = "HOME";
					    	
					    	public void onClick(View v) {
					    		
					    		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction(); 	
								
					    		
								Fragment newFragment = new WebViewFragment2();
						    	Bundle args = new Bundle();
						    	args.putString("m_listeItemURL", getResources().getString(R.string.GIPS_BASE_URL)+ formPage.getContent().getFields().get(fieldIndex).getLink().replace("ShowHTML", "ShowXML"));
						    	newFragment.setArguments(args); 
						    	transaction.addToBackStack("Weitere Informationen");
							    transaction.replace(R.id.content_frame,newFragment).commit();
						    
						    }
						    
						
							});
					    
						layout.addView(btnMoreInfo);
					}
				}
				
				
			}
			
			// An optional footer line taken from the FORM_FOOTER string resource. It appears only
			// when that resource is non-empty.
			if(getResources().getString(R.string.FORM_FOOTER).length() > 0)
			{
				TextView txt_title = new TextView(getActivity().getApplicationContext());
				txt_title.setTextColor(Color.BLACK);
				LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50*px);
				txt_title.setLayoutParams(lParams);
				txt_title.setPadding(10, 0, 0, 0);
				txt_title.setText(getResources().getString(R.string.FORM_FOOTER));
				layout.addView(txt_title);
			}
			
			Button button = new Button(getActivity().getApplicationContext());
			button.setText("  Anlegen  ");
			button.setTextSize(13);
			LinearLayout.LayoutParams buttonParams;
			buttonParams = new LinearLayout.LayoutParams((width/2), 50*px);
			buttonParams.setMargins(10, 30, 10, 10);
			button.setLayoutParams(buttonParams);
			
			// On click, collects every tagged widget into fieldValues, builds the post URL,
			// uploads with submitForm, and shows an error or success dialog depending on the
			// reply.
			button.setOnClickListener(new View.OnClickListener() {
		        	
		        public void onClick(View v) {
		        	 
		        	fieldValues = new HashMap<String, String>();
		        	// Walks the outer layout's children and nested LinearLayouts up to four
		        	// levels, recording EditText text, Spinner selection and DatePicker dates
		        	// under their tags. A later widget with the same tag overwrites an earlier
		        	// one.
		        	for(int i = 0; i < layout.getChildCount(); i++)
			        {
			        	View lmnt = layout.getChildAt(i);
			        	String lmtTxtStr = "undefined";
			        	String fieldId = "undefined";
			        	
			        	 if (lmnt instanceof EditText) 
	                     {
	                        EditText lmntTxt = (EditText) lmnt;
	                        lmtTxtStr = lmntTxt.getText().toString();
	                        fieldId = lmntTxt.getTag().toString();                    
	                     
	                        fieldValues.put(fieldId, lmtTxtStr);
	                    }else if(lmnt instanceof Spinner)
	                    {
	                    	Spinner boolField = (Spinner) lmnt;
	                    	lmtTxtStr = boolField.getSelectedItem().toString();
	                    	// Spinner tags are trimmed. EditText and DatePicker tags are used as
	                    	// they are.
	                    	fieldId = boolField.getTag().toString().trim();
	                   
	                        fieldValues.put(fieldId, lmtTxtStr);
	                       
	                    }else if ( lmnt instanceof DatePicker ) 
	                    { 
	                    	DatePicker boolField = (DatePicker) lmnt;
	                    	
	                    	// Dates from a DatePicker are built as day.month.year with only the
	                    	// month zero-padded. Day 5 in month index 2 gives "5.03." followed by
	                    	// the year.
	                    	String selectedDay = String.valueOf(boolField.getDayOfMonth());
	                    
	                    	
	                    	String selectedMonth = String.valueOf(boolField.getMonth()+1);
	                    	if(selectedMonth.length() == 1)
	                    		selectedMonth = "0"+String.valueOf(boolField.getMonth()+1);
	                    	
	                    	String selectedYear = String.valueOf(boolField.getYear());
	                    	
	                    	lmtTxtStr = selectedDay+"."+selectedMonth+"."+selectedYear;
	                        fieldId = boolField.getTag().toString();                    
	                     
	                        fieldValues.put(fieldId, lmtTxtStr);
	                    }else if ( lmnt instanceof ImageView )
	                    {
	                	  	ImageView itemContentImage = (ImageView)lmnt;

	                	  	// The header image is not a form field. Every other top-level
	                	  	// ImageView is a photo preview, and it is recorded under its field
	                	  	// name with the placeholder value "bild.jpg" whether or not a photo
	                	  	// exists; submitForm decides by visibility whether to upload.
	                	  	if(itemContentImage.getTag().toString().contains("HeaderImage"))
	                	  	{
	                	  		// the header image is not submitted
	                	  	}else{
	                	  		
	                	  		String imagePath = "bild.jpg";
		                	  				
		                	  	fieldId = itemContentImage.getTag().toString();                    
		                     
		                        fieldValues.put(fieldId, imagePath);
	                	  	}
	                    }else if(lmnt instanceof LinearLayout)
			        	{ 
		            		
		                   	LinearLayout newlLayout = (LinearLayout) lmnt;
		                   	newlLayout.getChildCount();
		                    for (int i2 =0 ; i2< newlLayout.getChildCount(); i2 ++) {	
		                 			        	
		                    	View lmnt2 = newlLayout.getChildAt(i2);
		                    	if (lmnt2 instanceof  EditText) 
		                    	{
		                    		EditText lmntTxt = (EditText) lmnt2;
		                    		lmtTxtStr = lmntTxt.getText().toString();
		                    		fieldId = lmntTxt.getTag().toString();
		                    		
		                            fieldValues.put(fieldId, lmtTxtStr);
		                    	}else if(lmnt2 instanceof Spinner)
			                    {
			                    	Spinner boolField = (Spinner) lmnt2;
			                    	lmtTxtStr = boolField.getSelectedItem().toString();
			                    	fieldId = boolField.getTag().toString().trim(); 
			                    	
			                        fieldValues.put(fieldId, lmtTxtStr);
			                    }else if ( lmnt2 instanceof DatePicker ) 
			                    { 
			                    	DatePicker boolField = (DatePicker) lmnt2;
			                    	
			                    	String selectedDay = String.valueOf(boolField.getDayOfMonth());
			                    	
			                    	String selectedMonth = String.valueOf(boolField.getMonth()+1);
			                    	if(selectedMonth.length() == 1)
			                    		selectedMonth = "0"+String.valueOf(boolField.getMonth()+1);
			                    	
			                    	String selectedYear = String.valueOf(boolField.getYear());
			                    	
			                    	lmtTxtStr = selectedDay+"."+selectedMonth+"."+selectedYear;
			                    	fieldId = boolField.getTag().toString();                    
			                     
			                        fieldValues.put(fieldId, lmtTxtStr);
			                    }else if ( lmnt2 instanceof LinearLayout ) 
			                    { 
			                    	LinearLayout newllLayout = (LinearLayout) lmnt2;
			                    	newllLayout.getChildCount();
			                     
			                    	 for (int i3 =0 ; i3< newllLayout.getChildCount(); i3 ++) {	
		    		                 			        	
				                     	View lmnt3 = newllLayout.getChildAt(i3);
				                     	if (lmnt3 instanceof  EditText) 
				                     	{
				                     		EditText lmntTxt = (EditText) lmnt3;
				                     		lmtTxtStr = lmntTxt.getText().toString();
				                     		fieldId = lmntTxt.getTag().toString();
				                     		
				                             fieldValues.put(fieldId, lmtTxtStr);
				                     	}else if(lmnt3 instanceof Spinner)
					                    {
					                    	Spinner boolField = (Spinner) lmnt3;
					                    	lmtTxtStr = boolField.getSelectedItem().toString();
					                    	fieldId = boolField.getTag().toString().trim(); 
					                    	
					                        fieldValues.put(fieldId, lmtTxtStr);
					                    }else if ( lmnt3 instanceof DatePicker ) 
					                    { 
					                    	DatePicker boolField = (DatePicker) lmnt3;
					                    	
					                    	String selectedDay = String.valueOf(boolField.getDayOfMonth());
					                    	
					                    	String selectedMonth = String.valueOf(boolField.getMonth()+1);
					                    	if(selectedMonth.length() == 1)
					                    		selectedMonth = "0"+String.valueOf(boolField.getMonth()+1);
					                    	
					                    	String selectedYear = String.valueOf(boolField.getYear());
					                    	
					                    	lmtTxtStr = selectedDay+"."+selectedMonth+"."+selectedYear;
					                    	fieldId = boolField.getTag().toString();                    
					                     
					                        fieldValues.put(fieldId, lmtTxtStr);
					                    }else if ( lmnt3 instanceof LinearLayout ) 
			                    		{ 
				                        	LinearLayout newlllLayout = (LinearLayout) lmnt3;
				                        	newlllLayout.getChildCount();
				                         
				                        	 for (int i4 =0 ; i4< newlllLayout.getChildCount(); i4 ++) {	
				    		                 			        	
						                     	View lmnt4 = newlllLayout.getChildAt(i4);
						                     	if (lmnt4 instanceof  EditText) 
						                     	{
						                     		EditText lmntTxt = (EditText) lmnt4;
						                     		lmtTxtStr = lmntTxt.getText().toString();
						                     		fieldId = lmntTxt.getTag().toString();
						                     		
						                             fieldValues.put(fieldId, lmtTxtStr);
						                     	}else if(lmnt4 instanceof Spinner)
							                    {
							                    	Spinner boolField = (Spinner) lmnt4;
							                    	lmtTxtStr = boolField.getSelectedItem().toString();
							                    	fieldId = boolField.getTag().toString().trim(); 
							                    	
							                        fieldValues.put(fieldId, lmtTxtStr);
							                    }else if ( lmnt4 instanceof DatePicker ) 
							                    { 
							                    	DatePicker boolField = (DatePicker) lmnt4;
							                    	
							                    	String selectedDay = String.valueOf(boolField.getDayOfMonth());
							                    	
							                    	String selectedMonth = String.valueOf(boolField.getMonth()+1);
							                    	if(selectedMonth.length() == 1)
							                    		selectedMonth = "0"+String.valueOf(boolField.getMonth()+1);
							                    	
							                    	String selectedYear = String.valueOf(boolField.getYear());
							                    	
							                    	lmtTxtStr = selectedDay+"."+selectedMonth+"."+selectedYear;
							                    	fieldId = boolField.getTag().toString();                    
							                     
							                        fieldValues.put(fieldId, lmtTxtStr);
							                    } 
				                    		}
			                    	} 
			                    }
		                   
		                    }
			        	} 
		            }

		        	}
		        	// Builds base/context/servlet;jsessionid=<session>?SessionMandant=<mandant>
		        	// from string resources and the session of the loaded page, then adds the
		        	// fixed Anwendung and Methode parameters and the device query.
		        	String URL = getResources().getString(R.string.GIPS_BASE_URL)+"/"+getResources().getString(R.string.GIPS_CONTEXT)+"/"+getResources().getString(R.string.GIPS_SERVLET)+";jsessionid="+formPage.getSession()+"?SessionMandant="+getResources().getString(R.string.GIPS_MANDANT);
		        	
		        	URL += "&Anwendung="+"AbfuhrkalenderErinnerung&Methode=ErinnerungAnlegenXML";
		        	
		        	URL += StartViewAdapter.deviceQuery;
		        	
		        	// When offline, only a toast appears, and the form keeps its entries for
		        	// another try.
		        	if(!isNetworkAvailable())
		    		{
		    			Toast toast = Toast.makeText(getActivity().getApplicationContext(),
		    					 "   Keine Netzverbindung.", Toast.LENGTH_LONG);
		    			toast.setGravity(Gravity.CENTER, 0, 0);
		    			toast.show();
		    		}else{
		                String response = "";
		    		
			                try {
								response = submitForm(URL);
								
								// A failed submit is detected by this exact status substring in
								// the reply. Any other reply counts as success.
								if(response.contains("<cms:status success=\"false\">"))
			            		{
			            			NodeList errorNode;
			                		try{
			                			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			                			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			                			
			                			// The reply is turned back into bytes as ISO-8859-1 before
			                			// parsing. Parse errors are swallowed, which leaves
			                			// errorDocument as it was. If it is null, the next line
			                			// throws into the outer catch, which shows the generic
			                			// error dialog.
			                			InputStream is = new ByteArrayInputStream(response.getBytes("ISO-8859-1") );
			                			errorDocument = dBuilder.parse(is);
			                			errorDocument.normalize();
			                		
			                		}catch(Exception cpe){}
			                		
			                		errorNode = errorDocument.getElementsByTagName("cms:error");
			            			String errorString = "";
			            			
			            			// Joins the msg attribute of every cms:error element, each
			            			// followed by a blank line, into the error dialog's text.
			            			for(int i = 0; i < errorNode.getLength(); i++)
			            			{
			            				Element errorElement = (Element)errorNode.item(i);
			            				String msg = errorElement.getAttribute("msg");
			            				errorString += msg+"\n\n";
			            			}
			            			showErrorDialog(errorString);
			            			
			            			
			            		}else{
			            			showSuccessDialog();
			            		}
				                // Reached only when no exception was thrown. After an exception, a
				                // showing loadingDialog stays open.
				                if(loadingDialog != null && loadingDialog.isShowing())
				                	loadingDialog.dismiss();
						 } catch (Exception e) {
							 // Any failure in uploading, reading the reply or building the dialog
							 // shows one fixed error message.
							 showErrorDialog("Die Erinnerung konnte nicht angelegt werden.");
							 
						 }
		    		}
		        
		        }
		       
		    });
		
			layout.addView(button);
		}
	
		// The back key pops this fragment's back stack instead of leaving the activity directly,
		// so a pushed web view or the form itself closes first.
		rootView.setOnKeyListener( new android.view.View.OnKeyListener() { 
			
			@Override 
			public boolean onKey( View v, int keyCode, KeyEvent event ) { 
				if( keyCode == KeyEvent.KEYCODE_BACK ) {
					getFragmentManager().popBackStack();
				    return true; 
				}
				return false; 
			}
		});
		
		return rootView;
	}
}
