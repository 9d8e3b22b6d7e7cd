/*
 * Collects feedback after a call: the user picks a radio option, types free text, or both, and the
 * answers go to the server as a form-encoded HTTP PUT to the action whose id comes from the
 * inherited data object. The device id and token travel in the query string, and the feedback
 * fields travel in the body. An HttpTask runs the request, and its callbacks hide the progress bar
 * and call activityClose, which turns the outcome into an activity result for the caller.
 */
package com.bribebex.bribebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;

/**
 * Feedback screen shown after a call; it reuses the ItemDetailActivity base for its UI and helpers.
 */
public class CallFeedbackActivity extends ItemDetailActivity {

	public static final String TAG = "CallFeedback";
	
	/**
	 * Spinner made visible when the PUT starts and hidden again by both task callbacks.
	 */
	ProgressBar ind;
	
	public int layoutId() {
		return R.layout.call_feedback;
	}

	/**
	 * Nothing to really do
	 */
	public void refreshView() {
	}
	
	/**
	 * Display the feedback layout and wire up the cancel and send buttons.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.call_feedback);
		
		// Gives the container focus so no input field holds it when the screen opens.
		findViewById(R.id.mainLayout).requestFocus();
		
		ind = (ProgressBar) findViewById(R.id.loadingContent);

		Button noThanks = (Button) findViewById(R.id.buttonNoThanks);
		noThanks.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				activityClose(true,"CANCELLED");
			}});	

		Button sendFeedback = (Button) findViewById(R.id.buttonSendFeedback);
		sendFeedback.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				RadioGroup options = (RadioGroup) findViewById(R.id.radioGroup);
				// With no option checked, getCheckedRadioButtonId returns -1, findViewById finds
				// no view and gives null, so the null check below keeps the option value empty.
				RadioButton button = (RadioButton) findViewById(options.getCheckedRadioButtonId());
				String selectedRadioValue="";
				
				if (button!=null) {
					selectedRadioValue = button.getText().toString();
				}

				EditText textView = (EditText) findViewById(R.id.editTextOther);
				String feedbackText = textView.getText().toString();

				// The request is sent only when at least one of the two inputs is non-empty;
				// otherwise a dialog asks the user for input and the screen stays open.
				if (selectedRadioValue.length()==0 && feedbackText.length()==0) {
					// Prompt nothing to do.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    				builder.setTitle("Nothing to send");
					builder.setMessage("Please select an option or provide your own assessment, prior to sending feedback.");
					builder.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss(); 
								}
							});
					builder.create().show();
				} else {
					ProgressDialog progress = new ProgressDialog(activity);
					progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progress.setMessage(getResources().getString(R.string.action_sending));

					ind.setVisibility(View.VISIBLE);

					// Success closes the screen with RESULT_OK and reason SUCCESS; failure closes
					// it with RESULT_CANCELED and reason FAILURE.
					HttpTask task = new HttpTask();
					task.setTaskHandler(
							new HttpTask.HttpTaskHandler() {
								@Override
								public void taskSuccessful(String response) {
									Log.d(TAG, response);
									ind.setVisibility(View.GONE);
									activityClose(false,"SUCCESS");
								}								
								
								@Override
								public void taskFailed() {
									ind.setVisibility(View.GONE);
									activityClose(true,"FAILURE");
								}}
							);
		        
		        List <NameValuePair> paramList = new ArrayList <NameValuePair> (13);
		        paramList.add (new BasicNameValuePair ("did", NUSA.getDID(activity)));
		        paramList.add (new BasicNameValuePair ("t", NUSA.getToken(activity)));
				
				String paramListString = URLEncodedUtils.format(paramList, "utf-8");		
				
		        // For an action id of 42 this gives .../actions/42/?did=<device id>&t=<token>,
		        // with both values URL-encoded as UTF-8.
		        String url="https://www.civic-actions.example/restful_apps/actions/"+data.optString("id")+"/?".concat(paramListString);
		        HttpPut put = new HttpPut(url);
		        
		        put.setParams(new BasicHttpParams());
		        put.setHeader("Accept", "application/json");
		        put.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.5)");

		        {
					// Body fields: the action id, a fixed type of phone, the chosen option text as
					// steps, the free text as feedback, and completed=true. Empty strings are sent
					// for inputs the user left blank.
					List <NameValuePair> params = new ArrayList <NameValuePair> (13);
			        params.add (new BasicNameValuePair ("id", data.optString("id")));
			        params.add (new BasicNameValuePair ("type", "phone"));
			        params.add (new BasicNameValuePair ("steps", selectedRadioValue));
			        params.add (new BasicNameValuePair ("feedback", feedbackText));
			        params.add (new BasicNameValuePair ("completed", "true"));

			        String paramString = URLEncodedUtils.format(params, "utf-8");		

			        Log.d(TAG,"params ".concat(paramString));

			        UrlEncodedFormEntity ent = null;		        
					try {
						ent = new UrlEncodedFormEntity(params, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					ent.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
					ent.setContentEncoding("UTF-8");
					Log.d(TAG,"ent: ".concat(ent.toString()));
					
					put.setEntity(ent);
		        }
				
				task.execute(put);				
				}
			}
		});
	}
	
	/**
	 * The result code comes only from the cancelled flag. CANCELLED adds the reason and
	 * NUSA.codeCancel under "data", SUCCESS adds only the reason, and any other reason, such as
	 * FAILURE, leaves the intent without extras.
	 */
	public void activityClose(boolean cancelled, String reason) {
		Intent i = new Intent();
		
		if (reason.equals("CANCELLED")) {
			i.putExtra("reason", reason);
			i.putExtra("data", NUSA.codeCancel);
		} else if (reason.equals("SUCCESS")) {
			i.putExtra("reason", reason);
		}
		
		setResult(cancelled ? Activity.RESULT_CANCELED : Activity.RESULT_OK, i);
		finish();
	}
}
