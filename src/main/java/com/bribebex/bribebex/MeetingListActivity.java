/*
 * Lists meeting items with MeetingListAdapter and, on a tap, opens the detail screen for upcoming
 * meetings or the feedback screen for past ones. The feedback screen is always started with
 * REQUEST_MEETING_RSVP. When a REQUEST_MEETING_RSVP result carries "refreshneeded" set to true,
 * the list data is reloaded. Each row shows the title, the formatted meeting time, an RSVP or
 * feedback prompt coloured by state, a location line and an alternating background. The meeting
 * time is read from "when" in seconds and scaled to milliseconds so it can be compared with the
 * current time.
 */
package com.bribebex.bribebex;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class MeetingListActivity extends ActionListActivity {
	public static final int REQUEST_MEETING_FEEDBACK = 2010;
	/**
	 * Request code passed when openObject starts the feedback screen, and returned by
	 * requestCode().
	 */
	public static final int REQUEST_MEETING_RSVP = 2011;
	public static final String TAG = "MeetingListActivity";
	/**
	 * Layout inflated for each new row; getView reads it through the outer activity.
	 */
	public int rowType = R.layout.list_row_meeting;
	@Override
	public String listType() { return NUSA.typeMeeting; }
	@Override
	public int requestCode() { return REQUEST_MEETING_RSVP; }
	@Override
	Class<?> detailClass() { return MeetingDetailActivity.class; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The adapter also serves as the list's click and long-click listener.
		adapter = new MeetingListAdapter(activity, activity.data, imageLoader);
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter);
		list.setOnItemLongClickListener(adapter);
	}

	@Override
	public void onResume(){
		super.onResume();
		// On the first resume with no data yet, a fetch is started; on later resumes the existing
		// data is only redrawn.
		if (first && data==null)
			refreshData();
		else if (data != null)
			adapter.notifyDataSetChanged();
		first=false;
	}
	
	@Override
	public void openObject(int position, JSONObject json) {
		// We need to check if this meeting is in the past or not
		// If this meeting if in the past, we want to bring up MeetingFeedbackActivity
		// instead of  MeetingDetailActivity
		long meetingDate = json.optLong(NUSA.keyMeetingWhen)*1000L;
		GregorianCalendar now = new GregorianCalendar();
		long today = now.getTimeInMillis();
		// A difference of exactly zero goes to the detail screen here, while getView shows the
		// feedback prompt for that same case.
		if (meetingDate - today < 0)
		{
			// Past, bring up MeetingFeedbackActivity
			final Intent detail = new Intent(this, MeetingFeedbackActivity.class);
			detail.putExtra(NUSA.keyType, listType());
			detail.putExtra(NUSA.keyPosition, position);
			detail.putExtra(NUSA.keyData, json.toString());
			detail.putExtra(NUSA.keyTitle, getTitle());
			// The cache key is the same form getView builds: HOST plus the icon path, unless the
			// path already contains the site host.
			String icon = json.optString(NUSA.keyIcon);
			detail.putExtra(NUSA.keyIcon, imageLoader.getCache().get(icon.contains("www.civicaction.example") ? icon : NUSA.HOST + icon));
			startActivityForResult(detail, REQUEST_MEETING_RSVP);
		}
		else
		{
			// Future, bring up MeetingDetailActivity (default base-class activity for this method)
			super.openObject(position, json);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_MEETING_RSVP)
		{
			// This data is the returned Intent and shadows the list field; refresh is false unless
			// the extra was set.
			boolean refresh = data.getBooleanExtra("refreshneeded", false);
			if (refresh)
				refreshData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * True for any non-null string of length at least 1, so a single space counts as real.
	 */
	boolean stringIsReal(String str)
	{
		if (str!=null && str.length()>0 )
			return true;
		return false;
	}
	/**
	 * Builds each row from the outer activity's data list and the shared image loader.
	 */
	public class MeetingListAdapter extends ItemListAdapter {

		public MeetingListAdapter(ItemListActivity activity, ArrayList<JSONObject> data, ImageLoader imageLoader) {
			super(activity, data, imageLoader);
		}

	    /**
	     * Just return the View that represents this row in the list
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        JSONObject json = MeetingListActivity.this.data.get( position );
	        
	        // A recycled row view is reused as is; only a null convertView inflates a new row.
	        if( convertView == null ) {
	        	v = inflater.inflate(MeetingListActivity.this.activity.rowType, null);
	        }
	        
	        TextView text = (TextView) v.findViewById(R.id.rowText);
	        TextView when = (TextView) v.findViewById(R.id.rowWhen);
	        TextView rsvp = (TextView) v.findViewById(R.id.rowRSVP);
	        ImageView thumb = (ImageView) v.findViewById(R.id.rowImage);
	        
	        // For the matters type the icon value names a drawable resource in this package;
	        // otherwise it is an image path loaded through imageLoader.
	        if (isMattersActivityType)
	        {
	        	try
	        	{
	        		Resources res = getResources();
	        		String mDrawableName = json.optString(NUSA.keyIcon);
	        		// getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws;
	        		// the catch below logs it and leaves the thumbnail unchanged.
	        		int resID = res.getIdentifier(mDrawableName, "drawable", getPackageName());
	        		Drawable drawable = res.getDrawable(resID);
	        		thumb.setImageDrawable(drawable);
	        	}
	        	catch(Exception ex)
	        	{
	        		Log.e(TAG, ex.toString());
	        		ex.printStackTrace();
	        		Log.d(TAG, "Failed to load " + json.optString(NUSA.keyIcon));
	        	}
	        }
	        else
	        {
	        	String path = json.optString(NUSA.keyIcon);
	        	// Relative paths get HOST prepended, so "img/a.png" becomes HOST + "img/a.png";
	        	// paths already on the site host are used unchanged.
	        	if (!path.contains("www.civicaction.example"))
	        		path = NUSA.HOST+path;
		        imageLoader.DisplayImage(path, thumb);
	        }
	            
			// Html.fromHtml followed by toString drops markup, so only plain title text is shown.
			text.setText(android.text.Html.fromHtml(json.optString(NUSA.keyTitle)).toString());
			
			// Formats the day name, month abbreviation and day number, then the 12-hour time with
			// an AM/PM marker.
			SimpleDateFormat df2 = new SimpleDateFormat("EEE, MMM d @ hh:mm a");
			long meetingDate = json.optLong(NUSA.keyMeetingWhen)*1000L;
			GregorianCalendar now = new GregorianCalendar();
			long today = now.getTimeInMillis();
				
			String txt="";
			// The when and rsvp views are null-checked before use.
			if (when != null)
			{
				txt = String.format("%s", df2.format(new Date(meetingDate)));
				when.setText(txt);			
			}
			if (rsvp != null)
			{
				// The colour is reset first because a recycled row may still carry an RSVP colour
				// from an earlier item.
				rsvp.setTextColor(getResources().getColor(R.color.subtitle_text));
				if (meetingDate - today > 0)
				{
					// This meeting is in the future, concentrate on RSVP
					// (If this meeting is in the past we should be in MeetingFeedbackActivity)
					String strRSVP = json.optString(NUSA.keyMeetingRSVP, "none");
					if (strRSVP==null)
						strRSVP = "None";
					else if (strRSVP.equals("null"))
						strRSVP = "None";
					else if (strRSVP.equals("yes"))
						strRSVP = "Yes";
					else if (strRSVP.equals("no"))
						strRSVP = "No";
					else if (strRSVP.equals("maybe"))
						strRSVP = "Maybe";
					
					txt = String.format("CURRENT RSVP: <b>%s</b>", strRSVP);
					
					// Only Yes, No and Maybe change the colour; any other value keeps the subtitle
					// colour.
					if (strRSVP.equalsIgnoreCase("YES"))	
						rsvp.setTextColor(getResources().getColor(R.color.meeting_rsvp_yes));
					if (strRSVP.equalsIgnoreCase("NO"))	
						rsvp.setTextColor(getResources().getColor(R.color.meeting_rsvp_no));
					if (strRSVP.equalsIgnoreCase("MAYBE"))	
						rsvp.setTextColor(getResources().getColor(R.color.meeting_rsvp_maybe));
				}
				else
				{
					// Reached when the meeting time is now or earlier.
					txt = "How did it go? <b>Leave feedback</b>";
					rsvp.setTextColor(getResources().getColor(R.color.meeting_rsvp_past));
				}
				rsvp.setText(Html.fromHtml(txt));
					
			}
			
			// Need text representation of where meeting is
			LinearLayout llWhere = (LinearLayout) v.findViewById(R.id.meetingWhere);
			// Without a "where" object the whole location block is hidden.
			JSONObject meetingWhere = json.optJSONObject("where");
			if (meetingWhere==null)
				llWhere.setVisibility(View.GONE);
			else
			{
				llWhere.setVisibility(View.VISIBLE);
		        TextView where = (TextView) v.findViewById(R.id.rowWhere);

		        txt = "";
		        String strCity = meetingWhere.optString(NUSA.keyCity);
		        String strState = meetingWhere.optString(NUSA.keyState);
		        String strZip = meetingWhere.optString(NUSA.keyZip);
		        
		        // City and state must both be present; otherwise the where object's own title is
		        // shown instead.
		        if (stringIsReal(strCity) && stringIsReal(strState))
		        {
		        	// Bit weights are city 4, state 2 and zip 1; in this branch val is 6 or 7. For
		        	// example, city C, state S and zip Z give 7 and the text "C, S Z".
		        	int val=0;
		        	if (stringIsReal(strCity))
		        		val+=4;
		        	if (stringIsReal(strState))
		        		val+=2;
		        	if (stringIsReal(strZip))
		        		val+=1;
		        	
		        	switch(val)
		        	{
			        	case 7:
				        	txt = String.format("%s, %s %s", meetingWhere.optString(NUSA.keyCity), meetingWhere.optString(NUSA.keyState), meetingWhere.optString(NUSA.keyZip));
			        		break;
			        	case 6:
				        	txt = String.format("%s, %s", meetingWhere.optString(NUSA.keyCity), meetingWhere.optString(NUSA.keyState));
			        		break;
			        	case 5:
				        	txt = String.format("%s %s", meetingWhere.optString(NUSA.keyCity), meetingWhere.optString(NUSA.keyZip));
			        		break;
			        	case 4:
				        	txt = String.format("%s", meetingWhere.optString(NUSA.keyCity));
			        		break;
			        	case 3:
				        	txt = String.format("%s %s", meetingWhere.optString(NUSA.keyState), meetingWhere.optString(NUSA.keyZip));
			        		break;
			        	case 2:
			        		txt = String.format("%s", meetingWhere.optString(NUSA.keyState));
			        		break;
			        	case 1:
			        		txt = String.format("%s", meetingWhere.optString(NUSA.keyZip));
			        		break;
		        	}
		        }
		        else
		        	txt = meetingWhere.optString(NUSA.keyTitle);
		        
	        	where.setText(txt);
			}
			
			// set background color of row to alternate colors
			if (position%2 == 0)
				v.setBackgroundResource(R.drawable.selector_white_row);
			else
				v.setBackgroundResource(R.drawable.selector_blue_row);
			return v;
	    }
	}	
}
