/*
 * Shows a sectioned list of representatives fetched from the web service. refreshData sends a GET
 * carrying the device id and token, and convertToData flattens the FEDERAL and STATE arrays into
 * one list with a header object before each group. RepsListAdapter renders both header objects and
 * representative rows from that same list. Tapping a row opens RepsDetailActivity through
 * openObject, and onActivityResult writes the returned object back into the list at the same
 * position. The list, image loader and progress indicator come from ItemListActivity, so onCreate
 * calls super before it builds the adapter.
 */
package com.bribebex.bribebex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class RepsListActivity extends ItemListActivity
{
    private final static String TAG     = "REPS_LIST";
    protected AndroidHttpClient client;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter is the list's data source and also its item click and long-click listener.
        adapter = new RepsListAdapter(activity, activity.data, imageLoader);
        list.setAdapter(adapter);
        list.setOnItemClickListener(adapter);
        list.setOnItemLongClickListener(adapter);
    }

    @Override
    public ArrayList<JSONObject> convertToData(String jsonData) 
	{
		// The result keeps this order: FEDERAL header, federal reps, STATE header, state reps. For
		// example, 2 federal and 1 state rep give 5 entries. Any parse error is logged and the
		// entries added so far are returned, so callers get a partial or empty list instead of an
		// exception.
		ArrayList<JSONObject> data = new ArrayList<JSONObject>();
		
		try 
		{
			JSONObject jObj = new JSONObject(jsonData);
			// optJSONArray returns null for a missing key. A missing FEDERAL array makes length()
			// throw below, and the catch then leaves only the FEDERAL header in the list.
			JSONArray repsFederal = jObj.optJSONArray("FEDERAL");
			JSONArray repsState   = jObj.optJSONArray("STATE");

			// Header entries carry only a "header" key, which getView checks to choose the header
			// layout.
			JSONObject obj = new JSONObject("{\"header\":\"FEDERAL\"}");
        	data.add(obj);

        	Log.v(RepsListActivity.TAG, "Total FEDERAL: " + repsFederal.length());
			for (int i = 0; i < repsFederal.length(); i++) 
			{
				JSONObject rep = repsFederal.getJSONObject(i);
            	Log.v(RepsListActivity.TAG,"FED: " + rep.getString("name"));
            	data.add(rep);
			}
			// A missing STATE array ends the list after the federal reps, so no empty STATE header
			// is shown.
			if (repsState == null) { return data; }
			
        	obj = new JSONObject("{\"header\":\"STATE\"}");
        	data.add(obj);
        	
        	Log.v(RepsListActivity.TAG, "Total STATE: " + repsState.length());
			for (int i = 0; i < repsState.length(); i++) 
			{
				JSONObject rep = repsState.getJSONObject(i);
            	Log.v(RepsListActivity.TAG, "STATE: " + rep.getString("name"));
            	data.add(rep);
			}
		} 
		catch (Exception e) 
		{
			Log.e(RepsListActivity.TAG,e.toString());
			e.printStackTrace();
		}
		
		return data;
	}

	@Override
	public String relativePath() 	{ return "restful_apps/delegation/"; }

	@Override
	public int requestCode() 		{ return 1010; }

	@Override
	public void refreshData() 
	{
		Log.d(RepsListActivity.TAG, "refreshing");
		// Both the failure branch and the success branch turn the refresh spinner off again.
		getActionBarHelper().setRefreshActionItemState(true);
		HttpTask task = new HttpTask();
		ind.setVisibility(View.VISIBLE);
		
		task.setTaskHandler(new HttpTask.HttpTaskHandler()
		{
			@Override
			public void taskSuccessful(String output)
			{
				Intent close = new Intent();
				getActionBarHelper().setRefreshActionItemState(false);
				
				// A reply that matches the HttpTask.ERROR_REPLY pattern counts as a failure even
				// though the request completed, and it goes to the error dialog.
				if (!output.matches(HttpTask.ERROR_REPLY))
				{
					// The raw JSON is returned to the caller as the "data" extra with RESULT_OK.
					close.putExtra("data", output);
					setResult(RESULT_OK, close);
					activity.data = activity.convertToData(output);
					activity.jsonData       = output;

					// Custom background... possibly hide default image
					if (!activity.data.isEmpty() && rowType != R.layout.list_row_news) { list.setBackgroundDrawable(null); }

					// The adapter gets the new list before the notification is posted to the UI
					// thread together with the dialog dismissal.
					adapter.setData(activity.data);
					runOnUiThread(new Runnable() 
					{
						public void run()
						{
							dismissProgressDialog();
							adapter.notifyDataSetChanged(); 
						}
					});
				}
				else
				{
					setResult(RESULT_CANCELED);
					dismissProgressDialog();
					handleWebServiceError(null);
				}
			}

			@Override
			public void taskFailed() 
			{
				Log.e(RepsListActivity.TAG, "Refresh Failed");
				dismissProgressDialog();
				getActionBarHelper().setRefreshActionItemState(false);
				handleWebServiceError(null);
			}
		});        		                                                                           
        		                                                                                      
		// Build URL
   		String paramString   = URLEncodedUtils.format(urlEncodedParams(), "utf-8");
		// The query holds did and t from urlEncodedParams, URL-encoded as UTF-8.
		String url = "https://www.bribebex.com/" + relativePath() + "?" + paramString;
		// Only the base path is logged, so the token in the query string is not written to the
		// log.
		Log.d(RepsListActivity.TAG, "URL: https://www.bribebex.com/" + relativePath());

		HttpGet get = new HttpGet(url);
		get.addHeader("WWW-Authenticate","");
		get.setHeader("Accept", "application/json");
		get.setHeader("Content-type", "application/x-www-form-urlencoded");
		get.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.5)");
        task.execute(get);
	}

	@Override
	public HttpParams formParameters() { return null; }

	@Override
	public String listType()		{ return "reps"; }

	/**
	 * The device id and token come from NUSA.getDID and NUSA.getToken and are sent under the keys
	 * did and t.
	 */
	public List<NameValuePair> urlEncodedParams()
	{
		// Fill basic query params
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
        nvps.add(new BasicNameValuePair("did", NUSA.getDID(this)));
        nvps.add(new BasicNameValuePair("t",   NUSA.getToken(this)));
        return nvps;
	}

	/**
	 * The error argument is only logged. The message is fixed, and because the dialog is not
	 * cancelable, only the Ok button closes it.
	 */
	private void handleWebServiceError(String error) 
	{
		Log.e(RepsListActivity.TAG,"handleWebServiceError - " + error);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle("Connection Error");

		// set dialog message
		String msg = "There was a connection problem with the server.  Please tap \"Refresh\" to try again.";
		alertDialogBuilder
			.setMessage(msg)
			.setCancelable(false)
			.setNegativeButton("Ok",new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int id) 
				{
					// if this button is clicked, close the dialog
					dialog.cancel();
				}
				});

		// create alert dialog and show it
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public void openObject(int position, JSONObject rep) 
    {
        // The detail activity gets the rep as JSON and its list position, so it can hand both back
        // to onActivityResult.
        Intent detail = new Intent(activity, RepsDetailActivity.class);
        detail.putExtra("type", rep.optString("type"));
        detail.putExtra("position", position);
        detail.putExtra("title", this.getTitle());
        detail.putExtra("data", rep.toString());
    	// The icon is read from the image loader's cache under the site-prefixed icon URL, which
    	// is the key getView uses for relative icon paths.
    	detail.putExtra("icon", imageLoader.getCache().get("https://www.bribebex.com/" + rep.optString("icon")));
        startActivityForResult(detail, requestCode());
	}

	@Override
	public void deleteObject(int position, JSONObject object) {}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		try 
		{
			// The returned intent must carry the object as a "data" JSON string. A null intent or
			// a missing extra throws here and is only logged.
			JSONObject resultObject = new JSONObject(data.getStringExtra("data"));
			int position = data.getIntExtra("position", -1);
			Log.d(RepsListActivity.TAG, "Received (" + position + "): " + resultObject.optString("title"));
			// The default of -1 means nothing is replaced. Any other value is used directly as an
			// index into this.data, where header entries also take up positions.
			if (position >= 0) { this.data.set(position, resultObject); }
		} 
		catch(Exception e) 
		{
			Log.e(RepsListActivity.TAG, "ActivityResult: Request(" + requestCode + ") Result(" + resultCode + ") Data: " + (data == null ? null : data.getExtras()));
			Log.e(RepsListActivity.TAG, e.toString());
			e.printStackTrace();
		}
	}
    
    
    /****
    *
    * The data Object to manage for the listView
    *
    ****/
    public class RepsListAdapter extends ItemListAdapter
    {
        public RepsListAdapter(ItemListActivity activity, ArrayList<JSONObject> data, ImageLoader imageLoader)
        { super(activity, data, imageLoader); }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View vi;
            // Rows are read from the activity's data list, which refreshData keeps in step with
            // the list passed to adapter.setData.
            JSONObject rep = RepsListActivity.this.data.get(position);
        	String header = rep.optString("header");
        		
        	// optString returns an empty string for a missing key, so rep objects without "header"
        	// take the row branch.
        	if (header.length() > 0)
        	{
        		vi = inflater.inflate(R.layout.reps_header, null);
                TextView text = (TextView) vi.findViewById(R.id.rowText);
                text.setText(header);
            	vi.setTag(new Integer(9999));
        	}
        	else
        	{
        		// convertView is never reused, so every call inflates a new view with the
        		// activity's rowType layout.
        		vi = inflater.inflate(RepsListActivity.this.activity.rowType, null);
        	
                // Setup Views to manage
                TextView  textTitle 	= (TextView)  vi.findViewById(R.id.rowTitle);
                TextView  textName 		= (TextView)  vi.findViewById(R.id.rowName);
                TextView  textParty 	= (TextView)  vi.findViewById(R.id.textParty);
                TextView  textGrade 	= (TextView)  vi.findViewById(R.id.rowGrade);
                ImageView imgParty   	= (ImageView) vi.findViewById(R.id.imgParty);
                ImageView repImage  	= (ImageView) vi.findViewById(R.id.rowImage);
                
                JSONObject grade = rep.optJSONObject("grade");
            	// Without a grade object the grade text is hidden. With one, a missing color falls
            	// back to black and missing text falls back to "No Action".
            	if (grade != null)
            	{
            		textGrade.setTextColor(Color.parseColor(grade.optString("color", "#000000")));
            		textGrade.setText(grade.optString("text", "No Action"));
            	}
            	else { textGrade.setVisibility(View.GONE); }
                
                // Load Image
                String repImageUrl = rep.optString("icon");
                // A relative icon such as img/a.png gets the site root prepended. A value that
                // already contains the host is used as it is.
                if (!repImageUrl.contains("www.bribebex.com")) { repImageUrl = "https://www.bribebex.com/" + repImageUrl; }
                imageLoader.DisplayImage(repImageUrl, repImage);

                String party = rep.optString("party");

                // Populate data into the Views
                textTitle.setText(Html.fromHtml(rep.optString("title")).toString());
                textName.setText(Html.fromHtml(rep.optString("name")).toString());
                textParty.setText(Html.fromHtml(party).toString());
                // Only the exact strings "Democratic" and "Republican" get an icon. Any other
                // party hides the image.
                if (party.equals("Democratic")) 	 { imgParty.setImageResource(R.drawable.icon_democrat);}
                else if (party.equals("Republican")) { imgParty.setImageResource(R.drawable.icon_republican);}
                else 								 { imgParty.setVisibility(View.GONE);}
                
                // Manage striping of colors
                if (position % 2 == 0) 	{ vi.setBackgroundResource(R.drawable.selector_white_row); }
                else 					{ vi.setBackgroundResource(R.drawable.selector_blue_row); }
        	}
            // Stripes follow the parity of the absolute list position, header entries included.
            // For example, with a header at 0, the rows at 1 and 2 get blue and then white.
            return vi;
        }
    }
}
