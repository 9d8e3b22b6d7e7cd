/*
 * Shows a feedback form for a past meeting and sends it as an HTTP PUT to the actions endpoint for
 * the item in the inherited data object. The user picks a radio option, types free text, or both.
 * The device id and token go in the URL query, and the feedback fields go in a URL-encoded form
 * body. Tapping "no thanks" or getting the request's result ends the screen through closeFeedback,
 * which passes a cancelled flag and a reason string to activityClose before finishing.
 */
package com.bribebex.bribebex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

public class MeetingFeedbackActivity extends ItemDetailActivity {
	public static final String TAG = "MeetingFeedback";
	/**
	 * Spinner made visible when sending starts and hidden again by whichever handler callback
	 * runs.
	 */
	ProgressBar ind;

	@Override
	public int layoutId() {
		return R.layout.call_feedback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Called after super.onCreate, so every view looked up below comes from the
		// meeting_feedback layout.
		setContentView(R.layout.meeting_feedback);
		// Requests focus for the main container.
		findViewById(R.id.mainLayout).requestFocus();
		ind = (ProgressBar)findViewById(R.id.loadingContent);
	
		Button noThanks = (Button)findViewById(R.id.buttonNoThanks);
		noThanks.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Declining to give feedback closes as cancelled with the reason "DELETE".
				closeFeedback(true, "DELETE");
			}});
		
		Button sendFeedback = (Button)findViewById(R.id.buttonSendFeedback);
		sendFeedback.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Collect the selected option and the free-text feedback
				RadioGroup group = (RadioGroup)findViewById(R.id.radioGroup);
				String selectedRadioValue ;
				// getCheckedRadioButtonId gives -1 when no option is checked, and findViewById(-1)
				// returns null, which the check below turns into an empty value.
				RadioButton checked = (RadioButton)findViewById(group.getCheckedRadioButtonId());
				if (checked != null)
					selectedRadioValue = checked.getText().toString();
				else
					selectedRadioValue = "";
					
				EditText textView = (EditText)findViewById(R.id.editTextOther);
				String feedbackText = textView.getText().toString();
				
				// At least one input must be non-empty; for example, no option checked plus the
				// text "went well" still sends, with steps as an empty string.
				if (selectedRadioValue.length()==0 && feedbackText.length()==0)
				{
					// Nothing selected or entered; tell the user
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	
					builder.setTitle("Nothing to send");
					builder.setMessage("Please select an option or provide your own assessment, prior to sending feedback.");
					builder.setNeutralButton("OK", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
					builder.create().show();
				}
				else
				{
					ProgressDialog progress = new ProgressDialog(activity);
					progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progress.setMessage(getResources().getString(R.string.action_sending));
					ind.setVisibility(View.VISIBLE);

					// Send the feedback to the action endpoint
					HttpTask task = new HttpTask();
					// Both callbacks hide the spinner first; success closes as not cancelled with
					// "SUCCESS", failure closes as cancelled with "FAILURE".
					task.setTaskHandler(new HttpTask.HttpTaskHandler(){
						
						@Override
						public void taskSuccessful(String response) {
							// We succeeded.
							Log.d(TAG, response);
							ind.setVisibility(View.GONE);
							closeFeedback(false, "SUCCESS");
						}

						@Override
						public void taskFailed() {
							ind.setVisibility(View.GONE);
							closeFeedback(true, "FAILURE");
						}});
					
					// Only the device id and token go into the query string; 13 is just the list's
					// starting capacity.
					List<NameValuePair> paramList = new ArrayList<NameValuePair>(13);
					paramList.add(new BasicNameValuePair(NUSA.keyDID, NUSA.getDID(activity)));
					paramList.add(new BasicNameValuePair(NUSA.keyToken, NUSA.getToken(activity)));
					// Produces name=value pairs joined by "&" with each part percent-encoded, such
					// as "did=abc&token=xyz".
					String paramListString = URLEncodedUtils.format(paramList, "utf-8");
					// For item id 42 the URL is HOST + "restful_apps/actions/42/?" + query;
					// optString yields "" when the id is missing.
					HttpPut put = new HttpPut(NUSA.HOST+NUSA.path_Actions + data.optString(NUSA.keyID) + "/?" + paramListString);
					put.setParams(new BasicHttpParams());
					put.setHeader("Accept", "application/json");
					put.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.5)");
					
					// Form fields of the feedback
					List<NameValuePair> params = new ArrayList<NameValuePair>(13);
					// Form body fields: item id, type "meeting", chosen option as steps, free text
					// as feedback, and rsvp set to "completed".
					params.add(new BasicNameValuePair(NUSA.keyID, data.optString(NUSA.keyID)));
					params.add(new BasicNameValuePair(NUSA.keyType, "meeting"));
					params.add(new BasicNameValuePair(NUSA.keySteps, selectedRadioValue));
					params.add(new BasicNameValuePair(NUSA.keyFeedback, feedbackText));
					params.add(new BasicNameValuePair(NUSA.keyMeetingRSVP, "completed"));

					// This encoded string is used only for the debug log; the request body is
					// built separately as the entity below.
					String paramString = URLEncodedUtils.format(params, "utf-8");
					Log.d(TAG, "params " + paramString);

					UrlEncodedFormEntity ent=null;
					try {
						ent = new UrlEncodedFormEntity(params, "UTF-8");
					} catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					// Content type and encoding are set explicitly on the entity, so the body is
					// declared as UTF-8 form data.
					ent.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
					ent.setContentEncoding("UTF-8");

					Log.d(TAG, "ent: " + ent.toString());
					put.setEntity(ent);
		            // Runs the PUT through HttpTask; the result comes back only through the
		            // handler set above.
		            task.execute(put);
				}
			}});
	}
	
	@Override
	public void refreshView() {
		
	}

	/**
	 * Reports the flag and reason through the inherited activityClose before finish() ends this
	 * screen.
	 */
	public void closeFeedback(boolean cancelled, String reason)
	{
		activityClose(cancelled, reason);
		finish();
	}

}
