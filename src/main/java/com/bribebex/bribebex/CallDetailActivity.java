/*
 * Call-to-action detail screen: shows a call request's title, body, talking points and the first
 * recipient's office, and lets the user call, report a call or decline. Like the alert detail, it
 * fetches the full action when "bodies" is missing, then completeRefreshView fills the views. Each
 * path ends in activityClose and finish. "No thanks" gives reason DELETE, while the phone call and
 * the feedback screen both return through onActivityResult with reason SUCCESS, the reasons
 * ActionListActivity reads to delete or drop the item.
 */
package com.bribebex.bribebex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallDetailActivity extends ItemDetailActivity {

	/**
	 * Request codes for the dialer and for CallFeedbackActivity; onActivityResult treats both the
	 * same way.
	 */
	public static int REQUEST_CALL = 2001;
	public static int REQUEST_MADE = 2002;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Button noThanks = (Button)findViewById(R.id.buttonNoThanks);
		noThanks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activityClose(true,"DELETE");
				finish();
			}
		});
		
		Button madeCall = (Button)findViewById(R.id.buttonMadeCall);
		madeCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent made = new Intent(activity,CallFeedbackActivity.class);
				made.putExtra("data", data.toString());
				made.putExtra("id", data.optString("id"));
				// The feedback screen gets the whole action as JSON text plus its id.
				startActivityForResult(made,REQUEST_MADE);
			}
		});
		
		Button callNow = (Button)findViewById(R.id.buttonCallNow);
		callNow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	// Create Call Intent
		    	JSONObject office = data.optJSONArray("recipients").optJSONObject(0).optJSONArray("offices").optJSONObject(0);
		    	// Dials the first office of the first recipient, so all three lookups must find an
		    	// entry. ACTION_CALL places the call directly and needs the CALL_PHONE permission.
		    	Intent call = new Intent(Intent.ACTION_CALL);
	    		call.setData(Uri.parse("tel:" + office.optString("phone")));
		    	startActivityForResult(call, REQUEST_CALL);
			}
		});
		
	}
	
	@Override
	public int layoutId() {
		return R.layout.detail_call;
	}
	
	@Override
	public void refreshView() {
		
		TextView title = (TextView)findViewById(R.id.textTitle);
		title.setText(Html.fromHtml(data.optString("title")));
		// The text size comes from NUSA.getFont, the same setting applied to the body.
		title.setTextSize(NUSA.getFont(this));
		
		// Make single activity request
		
		final ProgressBar ind = (ProgressBar)findViewById(R.id.loadingContent);
		
		// Check if we have bodies
		JSONArray bodies = data.optJSONArray("bodies");
		// As in the alert detail, a "bodies" array means the item is already complete.
		if (bodies != null) {
			// We have all the information we need
			ind.setVisibility(View.GONE);
			completeRefreshView();
		} else {
			// We do not have body and/or talking points
			ind.setVisibility(View.VISIBLE);
			final HttpTask task = new HttpTask();
			task.setTaskHandler(new HttpTask.HttpTaskHandler() {
				public void taskSuccessful(String response) {
					ind.setVisibility(View.GONE);
					try {
						// A parse failure leaves data as it was and skips rendering.
						data = new JSONObject(response);
						completeRefreshView();
					} catch (Exception e) {
						Log.e("ItemDetail",e.toString());
						e.printStackTrace();
					}
					Log.d("ItemDetail","Task Succeeded: " + data.optString("title"));
				}
				
				public void taskFailed() {
					ind.setVisibility(View.GONE);
					Log.e("ItemDetail","Task Failed");
					
					Toast.makeText(getBaseContext(), "Call did not Load", Toast.LENGTH_SHORT).show();
					activityClose(true,"Failed to Retrieve Call");
					finish();
				}
			});
			List<NameValuePair> params = new ArrayList<NameValuePair>(13);
			String did = NUSA.getDID(activity);
			String token = NUSA.getToken(activity);
			params.add(new BasicNameValuePair("did",did));
	    	params.add(new BasicNameValuePair("t",token));
	    	
	    	String paramString = URLEncodedUtils.format(params, "utf-8");
	    	String url = "https://www.civic-portal.example/restful_apps/actions/" + data.optString("id") + "/?" + paramString;
	    	
	    	// Log without the query string, which carries the token
	    	Log.d("ItemDetail","GET URL: " + url.substring(0, url.indexOf('?')));
			HttpGet get = new HttpGet(url);
			task.execute(get);
		}
		
	}
	
	public void completeRefreshView() {
		JSONArray bodies = data.optJSONArray("bodies");
		String body = NUSA.wrapFont(this, bodies.optString(0));
		
		JSONArray talkingPoints = data.optJSONArray("talking_points");
		String talkingPoint = NUSA.wrapFont(this,"<p><b>Talking Points:</b></p>");
		talkingPoint += "<ol>";
		// Requires a "talking_points" array; each point becomes its own font-wrapped item inside
		// one ordered list.
		for (int i = 0; i < talkingPoints.length(); ++i) {
			String listItem = "<li>" + talkingPoints.optString(i) + "<br/></li><br/>";
			listItem = NUSA.wrapFont(this, listItem);
			talkingPoint += listItem;
		}
		talkingPoint += "</ol>";
		
		JSONObject recipient = data.optJSONArray("recipients").optJSONObject(0);
		
		ImageView profile = (ImageView)findViewById(R.id.imgProfile);
		ImageLoader.sharedImageLoader(activity).DisplayImage("https://www.civic-portal.example/" + data.optString("icon"),profile);
		
		TextView desc = (TextView)findViewById(R.id.textRecipient);
		String descText = recipient.optString("honorific") + " " + recipient.optString("first_name") + " " + recipient.optString("last_name") + "\n";
		// Offices
		JSONObject office;
    	try {
	    	// A recipient without offices throws here. The catch logs it, so the description keeps
	    	// only the name and the phone label is left as it was.
	    	office = recipient.optJSONArray("offices").optJSONObject(0);
	    	descText += office.optString("desc") + "\n" + office.optString("city") + " " + office.optString("state") + "\n";
	    	
	    	TextView phoneNumber = (TextView)findViewById(R.id.textPhoneNumber);
	    	String formattedNumber = PhoneNumberUtils.formatNumber(office.optString("phone"));
	    	
			// Change phone number text
	    	phoneNumber.setText("Call Now: " + formattedNumber);
	    	
    	} catch (Exception e) {
    		Log.e("ItemDetail",e.toString());
    		e.printStackTrace();
    	}
		
		desc.setText(descText);
		
		TextView bodyView = (TextView)findViewById(R.id.webView);
		bodyView.setTextSize(NUSA.getFont(this));
		// The body is rendered as styled text in a TextView, while the talking points go to a
		// WebView.
		bodyView.setText(Html.fromHtml(body));
		WebView talkingPointsView = (WebView)findViewById(R.id.webView2);
		
		talkingPointsView.loadDataWithBaseURL("https://www.civic-portal.example/", talkingPoint, "text/html", "utf-8", null);
		
		// The share text is the title followed by a link built from action_id, not from id.
		shareBody = data.optString("title") + " https://civic-portal.example/sendfax?id=" + data.optString("action_id");
	}
	
	/**
	 * Inserts US punctuation by position, counting from the end: "2025550123" becomes
	 * "202555-0123", then "202) 555-0123", then "(202) 555-0123". Input shorter than ten
	 * characters makes an index negative and throws StringIndexOutOfBoundsException; extra leading
	 * characters stay in front of the parenthesis.
	 */
	public static String formatPhoneNumber(String s) {
    	// Manual Formatting for US Phones (Hack)
    	s = s.substring(0,s.length()-4) + "-" + s.substring(s.length()-4,s.length());
		s = s.substring(0,s.length()-8) + ") " + s.substring(s.length()-8,s.length());
		s = s.substring(0,s.length()-13) + "(" + s.substring(s.length()-13,s.length());
		
		return s;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_CALL || requestCode == REQUEST_MADE) {
			// Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so an OK result passes false and
			// a cancelled or custom result passes true.
			activityClose(resultCode>=0,"SUCCESS");
    		finish();
		}
	}
	
}
