/*
 * Shows one alert action as HTML in a web view, and fetches the full action when the passed item
 * has no "bodies" array. refreshView either renders at once or sends an HTTP GET whose response
 * replaces data before completeRefreshView runs. A failed request closes the screen.
 */
package com.bribebex.bribebex;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlertDetailActivity extends ItemDetailActivity {
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setTitle("Immigration Alert");
				
	}
		
	@Override
	public void refreshView() {		
		// Make single activity request
		final ProgressBar ind = (ProgressBar)findViewById(R.id.loadingContent);
		
		// Check if we have bodies
		JSONArray bodies = data.optJSONArray("bodies");
		// A list item may carry only summary fields; a "bodies" array marks a complete action.
		if (bodies != null) {
			// We have all the information we need
			ind.setVisibility(View.GONE);
			completeRefreshView();
		} else {
			// We do not have the body yet
			ind.setVisibility(View.VISIBLE);
			final HttpTask task = new HttpTask();
			task.setTaskHandler(new HttpTask.HttpTaskHandler() {
				public void taskSuccessful(String response) {
					ind.setVisibility(View.GONE);
					try {
						// If parsing fails, data keeps its earlier value, nothing is rendered and
						// the spinner stays hidden.
						data = new JSONObject(response);
						Log.d("ItemDetail","JSON: " + data.toString());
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
					// On failure the activity closes instead of showing an empty alert.
					activityClose(true,"Failed to Retrieve Alert");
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
		// Requires data to hold a "bodies" array; only its first entry is shown, wrapped by
		// NUSA.wrapFont.
		JSONArray bodies = data.optJSONArray("bodies");
		String body = NUSA.wrapFont(this,bodies.optString(0));
				
		WebView webview = (WebView)findViewById(R.id.webView);
		Log.d("ItemDetail","Body: " + bodies.optString(0));
		// With the portal as base URL, relative links and images in the body resolve against that
		// host.
		webview.loadDataWithBaseURL("https://www.civic-portal.example/", body, "text/html", "utf-8", null);
	}
	
	@Override
	public int layoutId() {
		return R.layout.detail_alert;
	}
	
}
