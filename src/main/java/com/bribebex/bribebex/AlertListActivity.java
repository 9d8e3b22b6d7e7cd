/*
 * Alert list screen: ActionListActivity filtered to actions of type "alert", which opens
 * AlertDetailActivity for a result under request code 1010. Its adapter draws each row with an
 * icon, a plain-text title, an optional date and an alternating background.
 */
package com.bribebex.bribebex;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class AlertListActivity extends ActionListActivity {

	public static final String TAG = "AlertListActivity";
	
	@Override
	public String listType() {
		return "alert";
	}
	
	@Override
	public int requestCode() {
		// Passed to startActivityForResult in openObject and handed back to onActivityResult.
		return 1010;
	}
	
	@Override
    Class<?> detailClass() {
    	return AlertDetailActivity.class;
    }
	   
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Assign adapter to ListView
        adapter = new AlertListAdapter(activity, activity.data, imageLoader);
        list.setAdapter(adapter);
    	// The same adapter handles both plain clicks and long clicks on rows.
    	list.setOnItemClickListener(adapter);
    	list.setOnItemLongClickListener(adapter);
    }
    
    public class AlertListAdapter extends ItemListActivity.ItemListAdapter {

		public AlertListAdapter(ItemListActivity listActivity,
				ArrayList<JSONObject> items, ImageLoader loader) {
			super(listActivity, items, loader);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Set View
	        View vi=convertView;
	        // Retrieve Data
	        JSONObject json = AlertListActivity.this.data.get(position);
	        
	        // Setup Row
	        if(convertView==null)
	            vi = inflater.inflate(AlertListActivity.this.activity.rowType, null);
	        
	        TextView text=(TextView)vi.findViewById(R.id.rowText);
	        TextView when=(TextView)vi.findViewById(R.id.rowWhen);
	        ImageView image=(ImageView)vi.findViewById(R.id.rowImage);
	        
	        String path = json.optString("icon");
	        // Relative icon paths get the portal prefix, e.g. "img/a.png" is appended to the host
	        // URL; paths that already name the host are used as they are.
	        if (!path.contains("www.civic-portal.example")) {
	        	path = "https://www.civic-portal.example/" + path;
	        }
	        imageLoader.DisplayImage(path, image);
	        // The title's HTML is stripped to plain text before it is displayed.
	        text.setText(Html.fromHtml(json.optString("title")).toString());
		   	// The row layout may lack a date view; when it has one, the date is hidden for items
		   	// without a date.
		   	if (when != null) {
		   		String meetingDate = json.optString("date");
		   		if (meetingDate != null && meetingDate.length() > 0) {
		   			when.setText(Html.fromHtml(meetingDate));
		   			when.setVisibility(View.VISIBLE);
		   		} else {
		   			when.setVisibility(View.GONE);
		   		}
		   	}
		   	
		   	// Even positions get the white row and odd positions the blue one, e.g. rows 0 and 2
		   	// white, row 1 blue.
		   	if (position%2 == 0) {
		   		vi.setBackgroundResource(R.drawable.selector_white_row);
		   	} else {
		   		vi.setBackgroundResource(R.drawable.selector_blue_row);
		   	}
	        
	       return vi;
		}
    	
    }
}
