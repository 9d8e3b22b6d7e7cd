/*
 * Signs a user in against the token endpoint and returns the outcome to the calling activity.
 * signIn checks the email and password fields, then sends a GET with the device id, the email, an
 * MD5 of the password and fixed app flags. The response is parsed into the user field, and it
 * counts as success when it carries a non-empty token. Each exit path goes through activityClose,
 * which reports RESULT_OK with the user JSON and token only when user is set and no error was
 * flagged, and RESULT_CANCELED otherwise. onResume pre-fills the email from the stored user JSON.
 */
package com.bribebex.bribebex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SignInActivity extends ActionBarActivity 
{
	static final String  TAG     			= "SignInActivity";												// For Logs
	/**
	 * Self reference used by the anonymous listeners and HTTP callbacks.
	 */
	SignInActivity       activity;  																		// This Activity for callbacks
	ProgressBar 	     ind;																				// Progess Indicator
	/**
	 * Null means no usable user. defaultValues sets it, the login response replaces it, and every
	 * failure path clears it; activityClose treats null as an error.
	 */
	JSONObject  	     user = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in);

		activity = this;
		ind 	 = (ProgressBar) findViewById(R.id.loadingContent);
        
		// Login Button
		Button signIn = (Button)findViewById(R.id.buttonLogin);
        signIn.setOnClickListener(new View.OnClickListener() 
        { public void onClick(View v) { activity.signIn(v); } });
        
		// Password Button
		Button resetPassword = (Button)findViewById(R.id.buttonRecoverPassword);
        	   resetPassword.setOnClickListener(new View.OnClickListener() 
        	   { 
        		   public void onClick(View v) 
        		   { 
        			   // Password recovery is handed to the browser instead of being handled in
        			   // the app.
        			   Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bribebex.com/account/password"));
        			   startActivity(browserIntent); 
        		   } 
        	   });       
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { return super.onCreateOptionsMenu(menu); }

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, so the email field is reset to the stored email each time the
		// activity comes back to the front.
		defaultValues();
	}

	@Deprecated public void defaultValues() 
	{
		Log.e(TAG,"RUNNING IN DEBUG MODE");
		
		try 
		{ 
			// If there is no stored user, the JSON is bad, or the email key is missing, user is
			// left null and the field keeps its current text.
			user = new JSONObject(NUSA.getUser(activity));
			editTextSet(R.id.editTextEmail,    user.getString("email"));
		} 
		catch (Exception e) 
		{ 
			Log.e(TAG,"Error: " + e.toString()); 
			e.printStackTrace();
			user = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId()) 
		{
		case android.R.id.home:
			// Home and Back both pass error as true, so they always return RESULT_CANCELED, even
			// when a stored user exists.
			activityClose(true,"User Pressed Home Button");
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() { activityClose(true,"User Pressed Back Button"); }

	public void signIn(View v)
	{
		if (userEnteredAllFields())
		{
			final ProgressDialog progress = new ProgressDialog(activity);
			progress.setIndeterminate(true);
			progress.setMessage("Logging in...");
			ind.setVisibility(View.VISIBLE);
			HttpTask login = new HttpTask();
			login.setTaskHandler(new HttpTask.HttpTaskHandler() 
			{
				@Override
				public void taskSuccessful(String output) 
				{
					Log.d(TAG,"Received Login Information (" + output.length() + " chars)");
					
					try
					{
						user = new JSONObject(output);
						// A non-empty token is the only success test. Otherwise the server's
						// message is shown and user is cleared.
						if (user.optString("token").length() > 0)
						{
							ind.setVisibility(View.GONE);
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

							// set title
							String title = "Success";
							alertDialogBuilder.setTitle(title);

							alertDialogBuilder
								.setMessage("You are logged in.")
								.setNeutralButton("OK",new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog,int id) 
									{
										dialog.dismiss();
										activityClose(false,"User Logged In Successfully");
									}
								});
							// Returns the result and closes straight away on success.
							activityClose(false,"User Logged In Successfully");
						}						
						else
						{
							Log.e(TAG,"Error Logging User In: " + user.optString("message"));
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
							alertDialogBuilder.setMessage(user.optString("message"));
							user = null;
							alertDialogBuilder.setNeutralButton("OK",null);
							AlertDialog alertDialog = alertDialogBuilder.create();

							// show it
							ind.setVisibility(View.GONE);
							alertDialog.show();
						}
					}
					catch (Exception e)
					{
						ind.setVisibility(View.GONE);
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
						alertDialogBuilder.setMessage("The username and/or password entered were invalid. Please try again.");
						alertDialogBuilder.setNeutralButton("OK",null);
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
						Log.e(TAG,"Error: " + e.toString());
						e.printStackTrace();
						user = null;
					}
				}

				@Override
				public void taskFailed() 
				{
					Log.e(TAG, "Failed to Register");
					// Clearing user makes any later close report RESULT_CANCELED.
					user = null;
					ind.setVisibility(View.GONE);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder.setMessage("Unable to Log you in at this time.  Please try again later.");
					alertDialogBuilder.setNeutralButton("OK",null);
					AlertDialog alertDialog = alertDialogBuilder.create();
					progress.dismiss();

					// show it
					alertDialog.show();
				}
			});

			// Fill query params
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);
			nvps.add(new BasicNameValuePair("did", NUSA.getDID(this)));
			nvps.add(new BasicNameValuePair("e",   editTextValue(R.id.editTextEmail)));
			// Only the MD5 of the password is sent. activityClose stores the same hash in the user
			// JSON.
			nvps.add(new BasicNameValuePair("p",   NUSA.md5(editTextValue(R.id.editTextPassword))));
			nvps.add(new BasicNameValuePair("app",          "android"));
			nvps.add(new BasicNameValuePair("notification", "true"));
			String paramString   = URLEncodedUtils.format(nvps, "utf-8");

			// GET Login URL
			String url = "https://www.bribebex.com/restful_apps/token/?" + paramString;
			// The query string holds the email and password hash, so only the base URL is logged.
			Log.d(TAG,"Get URL: https://www.bribebex.com/restful_apps/token/");

			HttpGet get = new HttpGet(url);
			get.setHeader("Accept", "application/json");
			get.setHeader("Content-type", "application/x-www-form-urlencoded");
			get.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.5)");

			// An exception from execute is only printed, and no dialog is shown for it.
			try                 { login.execute(get); } 
			catch (Exception e) { e.printStackTrace(); }
		}
	}

	public String editTextValue(int field) { return ((EditText)findViewById(field)).getText().toString(); }

	public String editHTMLValue(int field)
	{
		String value = editTextValue(field);
		String encodedValue = null;
		try 
		{
			// URLEncoder turns spaces into "+" and a literal "+" into "%2B", so the replace only
			// changes spaces. For example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
			encodedValue = URLEncoder.encode(value,"utf-8");
			encodedValue = encodedValue.replace("+", "%20");
		}
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			encodedValue = value.replace(" ", "%20"); 
		}

		return encodedValue;
	}

	public void editTextSet(int field,String value) { ((EditText)findViewById(field)).setText(value); }

	public boolean userEnteredAllFields()
	{
		String title = "Unable to Register";
		boolean success = true;
		String message = "Please fill out: \n\n";

		String loginEmail = editTextValue(R.id.editTextEmail);
		// indexOf returns -1 when there is no "@" and 0 when it is the first character, so both
		// fail. For example, "@x" is rejected and "a@x" passes.
		if (loginEmail.length() == 0 || loginEmail.indexOf("@") <= 0)
		{
			success 	= false;
			// Each missing field adds its label from the string resources on its own line. The
			// dialog is shown and false is returned, so signIn sends nothing.
			message += this.getResources().getString(R.string.initial_email) + "\n";
		}

		String loginPassword = editTextValue(R.id.editTextPassword);
		if (loginPassword.length() == 0) 
		{
			success = false;
			message += this.getResources().getString(R.string.login_password) + "\n";
		}
		
		if(!success)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message)
			.setTitle(title)
			.setCancelable(true)
			.setNegativeButton("OK",new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) {dialog.cancel(); }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		return success;
	}

	public void activityClose(boolean error, String reason)
	{
		// Send data to parent
		Intent close = new Intent();
		if (reason != null) { close.putExtra("reason", reason); }
		// Without a user the close is always an error, whatever the caller passed.
		if (user == null) 	{ error = true; }

		if (!error)
		{
			try
			{
				// The user JSON gains the typed email and hashed password before it is sent back.
				user.put("email",    	 editTextValue(R.id.editTextEmail));
				user.put("password", 	 NUSA.md5(editTextValue(R.id.editTextPassword)));
			}
			catch (Exception e) 
			{
				Log.e(TAG,"Error: " + e.toString());
				e.printStackTrace();
				error = true;
				reason = e.toString();
			}
			finally                   { close.putExtra("user",   user.toString());    }
			close.putExtra("token",   user.optString("token"));
		}
		
		// error is read only here, after the catch may have set it. A failed put therefore gives
		// RESULT_CANCELED while the user and token extras stay attached.
		setResult(error ? RESULT_CANCELED : RESULT_OK, close);
		finish();
	}
}
