/*
 * Shows a fax action and sends it with one tap. refreshView draws the title and icon, then uses
 * the inherited data object if it already holds "bodies"; otherwise it fetches the full action
 * with a GET, replaces data with the response, and then calls completeRefreshView. That method
 * builds the recipient list and the letter HTML and sets shareBody. The send button issues an HTTP
 * PUT with no body to the same action URL, carrying only the device id and token.
 */
package com.bribebex.bribebex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FaxDetailActivity extends ItemDetailActivity {

	/**
	 * Just display the layout like the ItemDetailActivity and some more events (like "SEND FAX")
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Button noThanks = (Button) findViewById(R.id.buttonNoThanks);
		noThanks.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// activityClose comes from the base class; finish is called here right after it.
				activityClose(true,"DELETE");
				finish();
			}});	

		Button sendFax = (Button) findViewById(R.id.buttonSendFax);
		sendFax.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				final ProgressBar ind = (ProgressBar) findViewById(R.id.loadingContent);
				// The spinner is shown while the send request runs, and each callback hides it
				// again.
				ind.setVisibility(View.VISIBLE);
				
				HttpTask task = new HttpTask();
				task.setTaskHandler(
						new HttpTask.HttpTaskHandler() {
							@Override
							public void taskSuccessful(String response) {
								Log.d("ItemDetail","Success.");
								Log.d("ItemDetail","Response "+response);
								ind.setVisibility(View.GONE);

								// Assume the transmission is good once the request succeeds.

								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle("Success");
								builder.setMessage("The message has been sent.");
								builder.setNeutralButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss(); 
												activityClose(false,"SUCCESS");
												finish();
											}
										});
								builder.create().show();
							}

							@Override
							public void taskFailed() {
								ind.setVisibility(View.GONE);
								Log.d("ItemDetail","Failed to Send: "+data.optString("id"));
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								// On failure the screen stays open, so the user can tap send
								// again.
								builder.setMessage("We were unable to send the message at this time.  Please try again later");
								builder.setNeutralButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss(); 
											}
										});
								builder.create().show();
							}}
						);

				List <NameValuePair> params = new ArrayList <NameValuePair> (13);
				params.add (new BasicNameValuePair ("did", NUSA.getDID(activity)));
				params.add (new BasicNameValuePair ("t", NUSA.getToken(activity)));

				String paramString = URLEncodedUtils.format(params, "utf-8");
				// The PUT targets the same action URL as the detail GET, and it carries no entity;
				// the action id and credentials are the whole request.
				String url="https://www.civic-actions.example/restful_apps/actions/"+data.optString("id")+"/?"+paramString;

				HttpPut put = new HttpPut(url);

				put.setHeader("Accept","application/json");
				put.setHeader("Content-type", "application/x-www-form-urlencoded");
				put.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.5)");

				task.execute(put);				
			}
		});
	}

	
	@Override
	public void refreshView() {
		final TextView title = (TextView) findViewById(R.id.textTitle);
		title.setText(Html.fromHtml(data.optString("title")));
		title.setTextSize(NUSA.getFont(this));

		final ProgressBar ind = (ProgressBar)findViewById(R.id.loadingContent);
		
		ImageView profile = (ImageView) findViewById(R.id.imgProfile);
		profile.setVisibility(View.INVISIBLE);
		ImageLoader.sharedImageLoader(this).DisplayImage("https://www.civic-actions.example/".concat(data.optString("icon")), profile);
		
		JSONArray bodies = data.optJSONArray("bodies");
		// A data object that already has "bodies" is treated as a full payload and drawn at once,
		// skipping the network.
		if (bodies!=null) {
			ind.setVisibility(View.GONE);
			completeRefreshView();
		} else {
			// This detail request did not come with the payload.
			
			ind.setVisibility(View.VISIBLE);
			HttpTask task = new HttpTask();
			task.setTaskHandler(
					new HttpTask.HttpTaskHandler() {
						@Override
						public void taskSuccessful(String response) {
							ind.setVisibility(View.GONE);
							
							try {
				    			// The fetched response replaces data entirely, so later reads of
				    			// id, title and the share text use the server copy.
				    			data=new JSONObject(response);
				    			Log.d("ItemDetail","JSON: "+data.toString());
				    			completeRefreshView();
							} catch (Exception e) {
								Log.e("ItemDetail",e.toString());
								e.printStackTrace();
							}							
							Log.d("ItemDetail","Task Succeeded: "+data.optString("title"));
						}

						@Override
						public void taskFailed() {
							ind.setVisibility(View.GONE);
							Log.e("ItemDetail","Task Failed");
							// If the fetch fails, the screen closes, since nothing is left to
							// show.
							activityClose(true,"Failed to Retrieve Fax");
							finish();
						}}
					);
			
			List <NameValuePair> params = new ArrayList <NameValuePair> (13);
			params.add (new BasicNameValuePair ("did", NUSA.getDID(activity)));
			params.add (new BasicNameValuePair ("t", NUSA.getToken(activity)));

			String paramString = URLEncodedUtils.format(params, "utf-8");
			String url = "https://www.civic-actions.example/restful_apps/actions/"+data.optString("id")+"/?"+paramString;
			// Log without the query string so the device id and token stay out of the log.
			Log.d("ItemDetail","GET URL: "+url.substring(0, url.indexOf('?')));
			HttpGet get = new HttpGet(url);

			task.execute(get);
		}
	}
	
	/*
	 * The payload carries "title", "sendto", "talking_points", "icon", "action_id",
	 * "recipients" (each with "honorific", "first_name", "last_name") and "bodies".
	 */
	public void completeRefreshView() {
		// Only the first body and the first talking point are shown, and both arrays are expected
		// to be present once this runs.
		JSONArray bodies = data.optJSONArray("bodies");
		
		String body = NUSA.wrapFont(this,bodies.optString(0));
		String greeting = "Dear <i>"+data.optString("sendto")+"</i>,";
		JSONArray talkingPoints = data.optJSONArray("talking_points");
		String talkingPoint = NUSA.wrapFont(this,greeting+"<br/><br/>"+talkingPoints.optString(0));
		JSONArray recipients = data.optJSONArray("recipients");
		
		
		TextView desc = (TextView) findViewById(R.id.textRecipient);
		ImageView profile = (ImageView) findViewById(R.id.imgProfile);

		if (recipients!=null) { 
			ImageLoader.sharedImageLoader(activity).DisplayImage("https://www.civic-actions.example/".concat(data.optString("icon")), profile);

			String recipient = "<b>FAX RECIPIENT";
			// One recipient gives "RECIPIENT:"; any other count, zero included, gives
			// "RECIPIENTS:".
			recipient=recipient.concat(recipients.length()==1?":</b><br/>":"S:</b><br/>");

			// At most three names are listed; with five recipients, three are named and the note
			// below adds "+ 2 more".
			for (int i=0; i<recipients.length() && i!=3; ++i) {
				JSONObject subitem = recipients.optJSONObject(i);
				recipient = recipient.concat(subitem.optString("honorific")+" "+subitem.optString("first_name")+" "+subitem.optString("last_name")+"<br/>");
			}

			if (recipients.length()>3) {
				recipient = recipient.concat("<font color=\"#5B8E65\">+ "+(recipients.length()-3)+" more</font>");
			}
			desc.setText(Html.fromHtml(recipient));
			desc.setVisibility(View.VISIBLE);
			profile.setVisibility(View.VISIBLE);
		} else {
			desc.setVisibility(View.GONE);
			profile.setVisibility(View.GONE);
		}

		WebView webview = (WebView) findViewById(R.id.webView);
		Log.d("ItemDetail","Body: "+bodies.optString(0));
		// The site root is the base URL so relative links and images in the letter HTML resolve
		// against the server.
		webview.loadDataWithBaseURL("https://www.civic-actions.example/",talkingPoint+"<br/><br/>"+body, "text/html","utf-8",null);
		
		// Share text is the title followed by a send-fax link built from action_id.
		shareBody = data.optString("title")+" https://civic-actions.example/sendfax?id="+data.optString("action_id"); 		
	}

	@Override
	public int layoutId() {
		return R.layout.detail_fax;
	}
}
