/*
 * Collects a user's contact and address details, verifies the address with a remote lookup to get
 * a zip+4, and posts a sign-up form whose JSON reply yields a token and password. onCreate loads a
 * preview action as JSON, either from the launching intent or by an HTTP GET, wires the buttons,
 * and watches the address and zip fields so that a zip of five or more characters triggers
 * verifyAddress(false). signUp first runs userEnteredAllFields, which either lists missing fields,
 * starts verifyAddress(true) or refetches the preview; those callbacks call signUp again, so the
 * form is posted only once zipFour and previewFaxStr are both set. activityClose hands the reason,
 * preview, token and password back to the caller and finishes.
 */
package com.bribebex.bribebex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shared state between the handlers is held in fields: the preview text, zipFour, and the token
 * and password from a successful reply.
 */
public class SignUpActivity extends ActionBarActivity {
	
	static final String TAG = "SignUpActivity";
	
	/**
	 * Holds the preview request still in flight, or null; each handler clears it, and
	 * activityClose cancels it if it is still set.
	 */
	HttpTask getPreview = null;
	/**
	 * Lets the anonymous listeners and task handlers reach this activity's members.
	 */
	SignUpActivity activity = null;
	ProgressBar ind;
	/**
	 * previewFax is the parsed form and previewFaxStr the raw text; sign-up reads and re-parses
	 * only the string, so the string is what counts as having a preview.
	 */
	JSONObject previewFax = null;
	public String previewFaxStr = null;
	
	/**
	 * Stays false in the shown code, so refreshView hides city and state at start.
	 */
	private boolean 		verified = false;
	/**
	 * token and password are set only from a successful sign-up reply and are returned by
	 * activityClose.
	 */
	private String			token;
	private String			password;
	/**
	 * Static, so the count is shared across instances; onCreate resets it. Refetch attempts 1 to 3
	 * run a GET, and the fourth shows the no-connection dialog and resets to 0.
	 */
	static int 				preview_tries = 0;
	
	boolean keyboardVisible = false;
	static boolean checkOnce = false;

	/**
	 * Request code for PreviewActivity, matched again in onActivityResult.
	 */
	final int REQUEST_PREVIEW = 1001;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up);
		
		activity = this;
		ind = (ProgressBar) findViewById(R.id.loadingContent);
				
		// Passing false hides the state and city rows until verification or a failed field check
		// reveals them.
		refreshView(verified);
		
		Intent data = getIntent();
    	previewFaxStr = data.getStringExtra("previewFax");
        // A missing or unparseable extra lands in the catch, leaving previewFax null so the GET
        // below runs.
        try {
			previewFax = new JSONObject(previewFaxStr);
		} catch (Exception parseException) {
			previewFax = null;
			Log.e(TAG,"ERROR: " + parseException.toString());
			parseException.printStackTrace();
		}
    	preview_tries = 0;
    	
		if(previewFax == null){
			getPreview = new HttpTask();
			getPreview.setTaskHandler(new HttpTask.HttpTaskHandler(){
				public void taskSuccessful(String result) {
					
					Log.d(TAG,"Response: " + result);
					// The raw text is kept even if parsing fails, because signUp parses the string
					// again and has its own fallback.
					previewFaxStr = result;
					
					try {
						previewFax = new JSONObject(result);
					} catch (Exception parseException) {
						Log.e(TAG,"ERROR: " + parseException.toString());
						parseException.printStackTrace();
					}finally{
						// The title is set in finally, so it changes whether or not the reply
						// parsed.
						TextView actionTitle = (TextView) findViewById(R.id.textTitle);		
						actionTitle.setText("Take Action");
					}
						
					getPreview = null;
				}
				// previewFaxStr stays null here, so pressing sign up later makes
				// userEnteredAllFields try the fetch again.
				public void taskFailed(){
					Log.e(TAG,"Could not load PreviewFax");
					previewFax = null;								
					getPreview = null;
				}
			});   	  
			
    	 Log.d(TAG,"getPreview: https://www.action-portal.example/restful_apps/actions/faxes/first/");
		 getPreview.execute(new HttpGet("https://www.action-portal.example/restful_apps/actions/faxes/first/"));
		}
		else{
			TextView actionTitle = (TextView) findViewById(R.id.textTitle);		
			// optString gives an empty title when the JSON has no "title" key.
			actionTitle.setText(previewFax.optString("title"));
		}
		
		Button viewDetail = (Button) findViewById(R.id.buttonViewDetail);
		viewDetail.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  // The current preview goes along when known; a preview sent back is picked up in
				  // onActivityResult under REQUEST_PREVIEW.
				  Intent more = new Intent(activity, PreviewActivity.class);
					if(activity.previewFax != null){
						more.putExtra("previewFax", activity.previewFax.toString());
					}
					startActivityForResult(more, REQUEST_PREVIEW);
			  }
		});
		
		Button noThanks = (Button) findViewById(R.id.buttonNoThanks);
		noThanks.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  // Declining closes with RESULT_CANCELED and that reason.
				  activity.activityClose(true,"User Declined to Register");
			  }
		});
		
		Button signUp = (Button) findViewById(R.id.buttonSignUp);
		signUp.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  activity.signUp(v);
			  }
		});
		
		// One watcher serves both zip and address fields, and it always reads the zip field, so an
		// address edit also re-checks the zip.
		TextWatcher addressTextWatcher = new TextWatcher() {

		    public void afterTextChanged(Editable s) {
		    	
		    	EditText myTextBox = (EditText) activity.findViewById(R.id.editTextZip);
				Editable text = myTextBox.getText();
				boolean callVerify = false;
				
    		    
				if(text!=null){
					// Example: zip "1234" does nothing; "12345" with zipFour null or "0000" starts
					// a lookup; once zipFour holds a real value, further edits no longer
					// re-verify.
					if(text.length() >= 5){
					    
					    	if(zipFour == null){
						    	callVerify = true;
						    }
						    else if(zipFour.compareTo("0000")==0 || zipFour.compareTo("") == 0){
						    	
						    	callVerify = true;
						    }
						    else{
						    	callVerify = false;
						    }
					}
				}

		        if(callVerify){
		        	// false means no sign-up is waiting, so the lookup only fills state, city and
		        	// zipFour.
		        	activity.verifyAddress(false);
		        }
		        
		       	
		    }
		    
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		    
		    public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
		};
		
		EditText zipField = (EditText) findViewById(R.id.editTextZip);
		zipField.addTextChangedListener(addressTextWatcher);
		
		EditText addressField = (EditText) findViewById(R.id.editTextAddress);
		addressField.addTextChangedListener(addressTextWatcher);
		
		TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		tMgr.getLine1Number();
		EditText phoneField = (EditText) findViewById(R.id.editTextPhone);
		phoneField.setText("");		
	}
	
@Override
protected void onSaveInstanceState(Bundle icicle) {
	// Only the default view state is kept; zipFour, previewFaxStr, token and password are not put
	// in the bundle.
	super.onSaveInstanceState(icicle);
}

/**
 * Null until a lookup succeeds; holds the "linetwo" value of a verified or picked address, or
 * "0000" when interaction is required during a pending sign-up.
 */
String zipFour = null;

/**
 * Posts the entered address to the lookup proxy, reads the first "proweb" element of the XML reply
 * and branches on its verifylevel; callsign true means a sign-up is waiting on the result.
 */
public void verifyAddress(boolean callsign){
	
	HttpTask postWebService = new HttpTask();
	postWebService.setTaskHandler(new HttpTask.HttpTaskHandler() {
		@Override
		public void taskSuccessful(String result) {
			
			LinearLayout stateField = (LinearLayout) activity.findViewById(R.id.layoutState);
			LinearLayout cityField = (LinearLayout) activity.findViewById(R.id.layoutCity);
			
			Document doc = XMLfunctions.XMLfromString(result);
			Element proweb = (Element) doc.getElementsByTagName("proweb").item(0);
			String verifylevel = XMLfunctions.getValue(proweb,"verifylevel");
			Log.d(TAG,"Verify Level: "+verifylevel);
			// A fully verified address fills state and city and always stores its zip+4.
			if(verifylevel.compareTo("Verified")==0){
				// determine zip + 4
				//and state/city
				Element address = (Element) proweb.getElementsByTagName("address").item(0);
				String zipfour = XMLfunctions.getValue(address,"linetwo");
				String city = XMLfunctions.getValue(address,"city");
				String state = XMLfunctions.getValue(address,"state");
				stateField.setVisibility(View.VISIBLE);
				cityField.setVisibility(View.VISIBLE);
				activity.setStateValue(state);
				activity.editTextSet(R.id.editTextCity,city);
				activity.zipFour = zipfour;
				
			}
			else if(verifylevel.compareTo("InteractionRequired")==0){
				// ask user to verify zip/state
				stateField.setVisibility(View.VISIBLE);
				cityField.setVisibility(View.VISIBLE);
				// With a pending sign-up, "0000" satisfies the zip+4 check so registration can go
				// on; the text watcher treats "0000" as unset, so later zip edits verify again.
				if(callsign)
					activity.zipFour = "0000";
			}
			else if(verifylevel.compareTo("PremisesPartial")==0 ||
					verifylevel.compareTo("StreetPartial")==0 ||
					verifylevel.compareTo("Multiple")==0){
				
				// The first pick-list item that is a full address, or whose range is not
				// unresolvable ("False", any case), is taken and the loop stops there.
				boolean foundit = false;
				
				Element picklist = (Element) proweb.getElementsByTagName("picklist").item(0);
				NodeList picklistitems = picklist.getElementsByTagName("picklistitem");
				int smax = picklistitems.getLength();
				for(int i=0;i<smax;i++){
					Element item = (Element) picklistitems.item(i);
					String fulladdress = XMLfunctions.getValue(item,"fulladdress");
					String score = XMLfunctions.getValue(item,"score");
					String unresolvable = XMLfunctions.getValue(item,"unresolvablerange");
					Log.d(TAG, "Partial: ("+i+") Full: " +fulladdress + " Score: " + score + " Unresolvable: "+unresolvable);
					if(fulladdress.compareToIgnoreCase("True")==0 || unresolvable.compareToIgnoreCase("False")==0){
						Element address = (Element) item.getElementsByTagName("monikeraddress").item(0);
						stateField.setVisibility(View.VISIBLE);
						cityField.setVisibility(View.VISIBLE);
						String state = XMLfunctions.getValue(address,"state");
						activity.setStateValue(state);
						// For "Multiple" only the state is filled; the city field keeps what the
						// user typed.
						if(verifylevel.compareTo("Multiple")!=0){
							String city = XMLfunctions.getValue(address,"city");
							activity.editTextSet(R.id.editTextCity,city);
						}
						// A partial match stores its zip+4 only when it is a full address or a
						// sign-up is waiting.
						if(fulladdress.compareToIgnoreCase("True")==0 || callsign){
							String zipfour = XMLfunctions.getValue(address,"linetwo");
							activity.zipFour = zipfour;
						}
						foundit = true;
						break;
					}
				}
				// No usable item leaves zipFour unchanged and asks the user to correct the
				// address.
				if(!foundit){
					stateField.setVisibility(View.VISIBLE);
					cityField.setVisibility(View.VISIBLE);
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Unable to verify address");
					builder.setMessage("Please make sure the address you have entered is correct, and try again.");
					builder.setNeutralButton("OK", null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
			
			else if(verifylevel.compareTo("None")==0){
				stateField.setVisibility(View.VISIBLE);
				cityField.setVisibility(View.VISIBLE);
				// Clears the city and the state text field; the state spinner keeps its selection.
				activity.editTextSet(R.id.editTextState, "");
				activity.editTextSet(R.id.editTextCity,"");
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Unable to verify address");
				builder.setMessage("Please verify that your address is correct.");
				builder.setNeutralButton("OK", null);
				AlertDialog dialog = builder.create();
				dialog.show();	
			}
			
			// A pending sign-up resumes once a zip+4 is held; without one the dialog above asks
			// the user to correct the address, instead of verifying again and again.
			if(callsign && activity.zipFour != null && activity.zipFour.length() > 0)
				activity.signUp(null);
			
		}
		@Override
		public void taskFailed() {
			Log.d(TAG, "Http Failed to get");
		}
	});
				
	String address = editTextValue(R.id.editTextAddress);
	String zip = editTextValue(R.id.editTextZip);
	String city = editTextValue(R.id.editTextCity);
	String state = getStateValue();
	
	HttpParams params = new BasicHttpParams();
	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	nameValuePairs.add(new BasicNameValuePair("action","search"));
	nameValuePairs.add(new BasicNameValuePair("country","USA"));
	nameValuePairs.add(new BasicNameValuePair("promptset","Default"));
	nameValuePairs.add(new BasicNameValuePair("addlayout","Database layout"));
	// Fields are pipe-separated with two empty slots before the zip; example: "1 Main St", empty
	// city, "CA", "12345" gives "1 Main St||CA|||12345".
	String search = address+"|"+city+"|"+state+"|||"+zip;
	Log.d(TAG,"Search: "+search);
	nameValuePairs.add(new BasicNameValuePair("searchstring",search));
	HttpEntity entity = null;
	try {
		entity = new UrlEncodedFormEntity(nameValuePairs);
		final String url = "https://www.action-portal.example/services/phpbp/prowebproxy.php3";
		HttpPost post = new HttpPost(url);
		post.setParams(params);
		post.setEntity((entity));
		postWebService.execute(post);
	}
	catch(Exception e){
		Log.e(TAG,e.toString());
		e.printStackTrace();
	}
	
}

@Override
public void onResume() {
	super.onResume();
	
	// defaultValues is empty, so resuming changes nothing in the form.
	defaultValues();
	
}
/**
 * v is not read, which lets callbacks call signUp(null). The form is posted only when
 * userEnteredAllFields returns true; otherwise that method has already started the missing step,
 * and that step calls signUp again.
 */
public void signUp(View v){
	
	if(userEnteredAllFields()){
		
		// 13 is only the starting capacity; fifteen pairs are added below.
		List<NameValuePair> signupParams = new ArrayList<NameValuePair>(13);
		signupParams.add(new BasicNameValuePair("form_id","nusa_sendfax_signup_mobile_form"));
		signupParams.add(new BasicNameValuePair("op","submit"));
		signupParams.add(new BasicNameValuePair("app","android"));
		
		try { 
			// The raw string is parsed again instead of using previewFax, because a refetch or
			// PreviewActivity may have updated only the string; on failure a fixed action id is
			// sent.
			JSONObject fax = new JSONObject(previewFaxStr);
			signupParams.add(new BasicNameValuePair("action_id",fax.optString("id")));
		}
		catch(Exception e){
			signupParams.add(new BasicNameValuePair("action_id","13734"));
			Log.e(TAG,e.toString());
			e.printStackTrace();
		}
		
		signupParams.add(new BasicNameValuePair("email",editTextValue(R.id.editTextEmail)));
		signupParams.add(new BasicNameValuePair("firstname",editTextValue(R.id.editTextFirst)));
		signupParams.add(new BasicNameValuePair("lastname",editTextValue(R.id.editTextLast)));
		signupParams.add(new BasicNameValuePair("address1",editTextValue(R.id.editTextAddress)));
		signupParams.add(new BasicNameValuePair("zip",editTextValue(R.id.editTextZip)));
		signupParams.add(new BasicNameValuePair("zipfour",zipFour));
		signupParams.add(new BasicNameValuePair("city",editTextValue(R.id.editTextCity)));
		signupParams.add(new BasicNameValuePair("state",getStateValue()));
		signupParams.add(new BasicNameValuePair("phone",editTextValue(R.id.editTextPhone)));
		// An empty registration id means the device is not registered for push messages, so a
		// fixed marker is sent in its place.
		String registrationId = GCMRegistrar.getRegistrationId(this);
		if(registrationId != null && registrationId.length() > 0){
			signupParams.add(new BasicNameValuePair("did",registrationId));			
		}
		else{
			signupParams.add(new BasicNameValuePair("did","USER_UNREGISTERED"));	
		}
		signupParams.add(new BasicNameValuePair("notification","true"));	
		
		final String url = "https://www.action-portal.example/sendfax/?";
		Log.d(TAG,"URL TEST: " + url); 
		final HttpPost post = new HttpPost(url);
		post.setHeader("Accept", "application/json");
		post.setHeader("Content-type", "application/x-www-form-urlencoded");
		post.setHeader("User-Agent","Apache-HttpClient/4.1 (java 1.5)");
		
		try {
            final UrlEncodedFormEntity ent = new UrlEncodedFormEntity(signupParams,"utf-8");
            post.setEntity(ent);
	    	// Reading the entity back is for logging only; a UrlEncodedFormEntity is repeatable,
	    	// so the same body is still sent by execute.
	    	String content = EntityUtils.toString(post.getEntity());
	        Log.d(TAG,"Entity: " + content);
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		ProgressDialog progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setMessage("Registering...");
		// The loading bar is hidden again in the success, refusal and failure branches.
		ind.setVisibility(View.VISIBLE);
		
		HttpTask signUp = new HttpTask();
		signUp.setTaskHandler(new HttpTask.HttpTaskHandler(){
			public void taskSuccessful(String result) {
				try {
				JSONObject jsonObject = new JSONObject(result);
				// optBoolean gives false when "success" is missing, so such a reply is shown as a
				// refusal with its "message".
				boolean success = jsonObject.optBoolean("success");
				
				Log.d(TAG,"json response: " + jsonObject.toString());
				
				if(success){
					//show success message and finish activity
					activity.token = jsonObject.optString("token");
					activity.password = jsonObject.optString("password");
					Log.d(TAG,"Token and password received");
					ind.setVisibility(View.GONE);
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Success");
					builder.setMessage("You have registered and are logged in.");
					builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The screen closes only after the user taps OK, returning RESULT_OK
							// with the token and password.
							activity.activityClose(false,"User Registered Successfully");
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				else {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(jsonObject.optString("message"));
					builder.setNeutralButton("OK", null);
					AlertDialog dialog = builder.create();
					ind.setVisibility(View.GONE);
					dialog.show();
				}
				
			} catch (Exception e) {
				Log.e(TAG,e.toString());
				e.printStackTrace();
			}
				
			}
			// Network failure keeps the form filled so the user can retry.
			public void taskFailed(){
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Unable to register you at this time.  Please try again later.");
				builder.setNeutralButton("OK", null);
				AlertDialog dialog = builder.create();
				ind.setVisibility(View.GONE);
				dialog.show();
			}
		});       	  
		signUp.execute(post);
	  	
	}
}

/**
 * Returns the field's current text; callers test its length directly.
 */
public String editTextValue(int identifier){
	
	EditText myTextBox = (EditText) findViewById(identifier);
	String out = myTextBox.getText().toString();
	return out;
}	

/**
 * Maps the spinner position to the same index in the state_abbr array, so the spinner entries must
 * be in that array's order and an item must be selected.
 */
public String getStateValue(){
	
	String[] stateabbrs = this.getResources().getStringArray(R.array.state_abbr);
	ArrayList<String> stateAbbrs = new ArrayList<String>(Arrays.asList(stateabbrs));

	Spinner stateField = (Spinner)findViewById(R.id.spinnerState);
	String state = stateAbbrs.get(stateField.getSelectedItemPosition());
	return state;
}	

/**
 * indexOf uses equals, so the state from the lookup must match an abbreviation exactly, case
 * included.
 */
public void setStateValue(String state){
	
	String[] stateabbrs = this.getResources().getStringArray(R.array.state_abbr);
	ArrayList<String> stateAbbrs = new ArrayList<String>(Arrays.asList(stateabbrs));

	int index = stateAbbrs.indexOf(state);
	Spinner stateField = (Spinner)findViewById(R.id.spinnerState);
	stateField.setSelection(index);
}	

/**
 * URL-encodes as UTF-8, then turns "+" into "%20"; "New York" becomes "New+York" and then
 * "New%20York", while a typed "+" was already "%2B" and stays so. The fallback only replaces
 * spaces.
 */
public String editHTMLValue(int identifier){
	
	EditText myTextBox = (EditText) findViewById(identifier);
	String original = myTextBox.getText().toString();
	String out;
	try {
		out = URLEncoder.encode(original, "utf-8").replace("+", "%20");
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
		out = original.replace(" ", "%20");
	}
	return out;
}

public void editTextSet(int identifier,String text){
	
	EditText myTextBox = (EditText) findViewById(identifier);
	myTextBox.setText(text);
}	

/**
 * Empty; onResume still calls it.
 */
@Deprecated
public void defaultValues(){
}
/**
 * Checks run in stages: blank fields, then zipFour, then the preview; only the first failing stage
 * acts, so each call starts at most one dialog or request. Returns true only when all three pass.
 */
public boolean userEnteredAllFields(){
	
	String msg = "Unable to Register";
	String list = "Please fill out: \n\n";
	boolean filledIn = true;
	
	String email = editTextValue(R.id.editTextEmail);
	// The "@" must be present past the first character, so "abc" and "@x.com" both fail.
	if(email.length()==0 || email.indexOf("@") <=0){
		filledIn = false;
		list+=getResources().getString(R.string.initial_email) + "\n";
	}
	String first = editTextValue(R.id.editTextFirst);
	if(first.length()==0){
		filledIn = false;
		list+=getResources().getString(R.string.initial_first) + "\n";
	}
	String last = editTextValue(R.id.editTextLast);
	if(last.length()==0){
		filledIn = false;
		list+=getResources().getString(R.string.initial_last) + "\n";
	}
	String address = editTextValue(R.id.editTextAddress);
	if(address.length()==0){
		filledIn = false;
		list+=getResources().getString(R.string.initial_address) + "\n";
	}
	String zip = editTextValue(R.id.editTextZip);
	if(zip.length()==0){
		filledIn = false;
		list+=getResources().getString(R.string.initial_zip) + "\n";
	}
	String city = editTextValue(R.id.editTextCity);
	if(city.length()==0){
		filledIn = false;
		list+=getResources().getString(R.string.initial_city) + "\n";
	}
	
	boolean hasZipFour = false;
	// An empty zipFour counts as missing, while the "0000" placeholder counts as present.
	if(zipFour!=null && zipFour.compareToIgnoreCase("")!=0 ){
		hasZipFour = true;
	}
	
	boolean hasPreview = false;
	if(previewFaxStr!=null && previewFaxStr.compareToIgnoreCase("")!=0 ){
		hasPreview = true;
	}
	
	if(!filledIn){

		LinearLayout cityField = (LinearLayout) findViewById(R.id.layoutCity);
		LinearLayout stateField = (LinearLayout) findViewById(R.id.layoutState);
		// City and state are revealed so the user can fill whichever is listed.
		if(cityField.getVisibility()!=View.VISIBLE || stateField.getVisibility()!=View.VISIBLE){
			cityField.setVisibility(View.VISIBLE);
			stateField.setVisibility(View.VISIBLE);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(list).setTitle(msg).setCancelable(true).setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	else if(!hasZipFour){
		
		// verify the address to get the zip + 4, then sign up again
		verifyAddress(true);
	}
	else if(!hasPreview){
		
		preview_tries++;
		if(preview_tries > 3){
			preview_tries = 0;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.no_connection).setCancelable(true).setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			
		}
		else{
			getPreview = new HttpTask();
			getPreview.setTaskHandler(new HttpTask.HttpTaskHandler(){
				public void taskSuccessful(String result) {
					
					Log.d(TAG,"Response: " + result);
					// Only the raw string is stored; signUp parses it itself, then is called again
					// to continue.
					previewFaxStr = result;
							
					getPreview = null;
					
					activity.signUp(null);

				}
				public void taskFailed(){
					Log.e(TAG,"Could not load PreviewFax");
					previewFax = null;								
					getPreview = null;
					
					// Failure also calls signUp, so the retries repeat until the fourth attempt
					// shows the no-connection dialog.
					activity.signUp(null);
				}
			});   	  
				
			 getPreview.execute(new HttpGet("https://www.action-portal.example/restful_apps/actions/faxes/first/"));
		}
	}
	
	Log.d(TAG,""+filledIn+" "+hasZipFour+" "+hasPreview);
	return filledIn&&hasZipFour&&hasPreview;
}

/**
 * Home closes as cancelled, then the call still reaches the superclass.
 */
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
		case android.R.id.home:
			activityClose(true,"User Pressed Home Button");
			break;
	}
	return super.onOptionsItemSelected(item);
}
@Override
public void onBackPressed(){	
	// Back closes through activityClose so the caller gets a cancelled result with a reason.
	activityClose(true,"User Pressed Back Button");
}

/**
 * true shows state, city and zip; false hides state and city; zip stays visible in both cases.
 */
public void refreshView(boolean trigger){
	
	LinearLayout stateField = (LinearLayout) findViewById(R.id.layoutState);
	LinearLayout cityField = (LinearLayout) findViewById(R.id.layoutCity);
	LinearLayout zipField = (LinearLayout) findViewById(R.id.layoutZip);
	
	if(trigger){
		stateField.setVisibility(View.VISIBLE);
		cityField.setVisibility(View.VISIBLE);
		zipField.setVisibility(View.VISIBLE);
	}
	else {
		stateField.setVisibility(View.GONE);
		cityField.setVisibility(View.GONE);
		zipField.setVisibility(View.VISIBLE);
	}	
}

public void onActivityResult(int requestCode, int resultCode, Intent data)
{  
	// A cancelled child with no data, or with a "data" extra equal to NUSA.codeCancel, closes this
	// screen as declined; any other code keeps it open.
	if(resultCode == RESULT_CANCELED){
		
		if(requestCode == REQUEST_PREVIEW){
			Log.d(TAG,"Unable to get Preview");
		}
		// a cancelled activity may return no data; treat it like the default action code
		int code = data != null ? data.getIntExtra("data",NUSA.codeCancel) : NUSA.codeCancel;
		if(code == NUSA.codeCancel)
			activity.activityClose(true,"User Declined to Register");
	}
    else{
    	Log.d(TAG,"Request: " + requestCode + "\n" + data.getExtras().toString());
		if (requestCode == REQUEST_PREVIEW) {
			
	    	// An OK result replaces previewFaxStr only when a preview was sent back.
	    	String preview = data.getStringExtra("previewFax");
	    	if(preview!=null)
	    		previewFaxStr = preview;
		}
	}
}

/**
 * Extras are added only when non-null; RESULT_OK comes only from the success dialog, and any
 * preview request still held is cancelled first.
 */
public void activityClose(boolean cancelled, String reason){
	
	if(getPreview!=null){
		getPreview.cancel(true);
	}
	
	Intent close = new Intent();
	if(reason!=null)
		close.putExtra("reason", reason);
	
	if(previewFaxStr!=null){
		close.putExtra("previewFax", previewFaxStr);
	}
	if(token!=null)
		close.putExtra("token", token);
	if(password!=null)
		close.putExtra("password", password);
	
	setResult(cancelled?RESULT_CANCELED:RESULT_OK, close);
	
	finish();
	
}

}
