/*
 * Shows one meeting's details, lets the user set an RSVP, add the meeting to the calendar, get
 * directions and dial the venue. onCreate wires buttons and label fonts. refreshView shows the
 * title from the current data, then fetches the full meeting record, replaces the shared data
 * object and calls completeRefreshView to fill the remaining views. RSVP changes go out to
 * ChangeRSVP and come back through onActivityResult, which updates the display through setRSVP and
 * PUTs the choice to the same actions endpoint that refreshView reads from.
 */
package com.bribebex.bribebex;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingDetailActivity extends ItemDetailActivity
{
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on REQUEST_RSVP, so
	 * results for the other two codes pass through to the superclass call alone.
	 */
	static public int REQUEST_RSVP = 2001;
	static public int REQUEST_MADE = 2002;
	static public int REQUEST_ADD_CAL = 2003;
	
	public String TAG = "MeetingDetail";

	Button addToCalendar;
	
	/**
	 * RSVP state: -1 means none chosen, 0 yes, 1 maybe, 2 no. It is written by setRSVP, sent to
	 * ChangeRSVP as "currentrsvp" and compared with the returned code to decide whether a refresh
	 * is needed.
	 */
	public int currentRSVPCode = -1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Starts with the unchosen RSVP panel showing; completeRefreshView replaces it once the
        // server reports an RSVP. Like every view lookup here, it needs the layout from layoutId
        // to be in place already.
        setRSVP(-1);
        
        setTitle("Meeting");
        
        addToCalendar = (Button)findViewById(R.id.addCalendarButton);
        addToCalendar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	TextView title = (TextView)findViewById(R.id.textTitle);
		
				// "when" is in epoch seconds, so it is scaled to milliseconds, e.g. 1,000,000 s
				// becomes 1,000,000,000 ms.
				long meetingDate = data.optLong("when") * 1000;
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTimeInMillis(meetingDate);
		
				// Opens the calendar's event editor prefilled with the meeting. The result comes
				// back under REQUEST_ADD_CAL.
				Intent i = new Intent(Intent.ACTION_EDIT);
			    i.setType("vnd.android.cursor.item/event");
			    i.putExtra("beginTime", meetingDate);
			    i.putExtra("allDay", false);
			    // A single occurrence: the meeting does not repeat.
			    i.putExtra("rrule", "FREQ=YEARLY;COUNT=1");
			    // The event is given a fixed one-hour length: 3600 * 1000 = 3,600,000 ms after the
			    // start.
			    i.putExtra("endTime", meetingDate+3600*1000);
			    i.putExtra("title", title.getText().toString());
			    
			    startActivityForResult(i, REQUEST_ADD_CAL);
			}
    	});
        
        Button getDirections = (Button)findViewById(R.id.getDirectionsButton);
        getDirections.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	
		        // Builds a maps directions query from the four address parts of the "where"
		        // object. completeRefreshView hides this button when any of those parts is empty.
		        JSONObject where = data.optJSONObject("where");
		        
		        String displayText = String.format("http://maps.google.com/maps?daddr=%s %s, %s %s",
		        		where.opt("street"),where.opt("city"), where.opt("state"), where.opt("zip"));
			       Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
			                Uri.parse(displayText));
			       startActivity(intent);
			}
		});
        
        TextView yourRsvpLabel = (TextView)findViewById(R.id.textYourRSVP);
        // Each section label gets the same condensed face; the face is loaded from assets again
        // for every label.
        Typeface robotoCondensed = Typeface.createFromAsset(this.getAssets(),"Roboto-Condensed.ttf");
        yourRsvpLabel.setTypeface(robotoCondensed);

        TextView whenLabel = (TextView)findViewById(R.id.labelWhen);
        robotoCondensed = Typeface.createFromAsset(this.getAssets(),"Roboto-Condensed.ttf"); 
        whenLabel.setTypeface(robotoCondensed);

        TextView whereLabel = (TextView)findViewById(R.id.labelWhere);
        robotoCondensed = Typeface.createFromAsset(this.getAssets(),"Roboto-Condensed.ttf"); 
        whereLabel.setTypeface(robotoCondensed);

        TextView whatLabel = (TextView)findViewById(R.id.labelWhat);
        robotoCondensed = Typeface.createFromAsset(this.getAssets(),"Roboto-Condensed.ttf"); 
        whatLabel.setTypeface(robotoCondensed);
        
        TextView talkLabel = (TextView)findViewById(R.id.labelTalk);
        robotoCondensed = Typeface.createFromAsset(this.getAssets(),"Roboto-Condensed.ttf"); 
        talkLabel.setTypeface(robotoCondensed);
        
        TextView notesLabel = (TextView)findViewById(R.id.labelNotes);
        robotoCondensed = Typeface.createFromAsset(this.getAssets(),"Roboto-Condensed.ttf"); 
        notesLabel.setTypeface(robotoCondensed);
        
        RelativeLayout rsvpLayout = (RelativeLayout)findViewById(R.id.rsvpLayout);
        // Tapping the RSVP area does the same as the menu's RSVP item.
        rsvpLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				changeRSVP();
			}
        });
    }
    
    //Create our menu items
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	     getMenuInflater().inflate(R.menu.meeting_detail, menu);
	     
	     // Dims every menu icon to alpha 0x99, i.e. 153 of 255.
	     for(int i = 0; i < menu.size(); i++)
	     {
	    	 MenuItem menuItem = menu.getItem(i);
	    	 Drawable d = menuItem.getIcon();
	    	 d.setAlpha(0x99);
	     }

	     return true;
	 }
	    
	 //Handle Selection of Menu Items
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     // Returning changeRSVP's true marks the item as handled; every other item goes to the
	     // superclass.
	     if(item.getItemId() == R.id.menu_rsvp) {
	    	 return changeRSVP();
	     } else {
	    	 return super.onOptionsItemSelected(item);
	     }
	 }
	 
	 public boolean changeRSVP()
	 {
    	 Intent changeRSVP = new Intent(this, ChangeRSVP.class);
    	 // The current code lets ChangeRSVP show the existing choice; its reply arrives in
    	 // onActivityResult under REQUEST_RSVP.
    	 changeRSVP.putExtra("currentrsvp", currentRSVPCode);
         startActivityForResult(changeRSVP,REQUEST_RSVP);
         
         return true;
	 }
	
    @Override
    public int layoutId() {
        return R.layout.detail_meeting;
    }
    
    @Override
    public void refreshView() {
    	TextView title = (TextView)findViewById(R.id.textTitle);
        // The title comes from the data already held, so it shows before the full record arrives.
        title.setText(Html.fromHtml(data.optString("title")));
        title.setTextSize(NUSA.getFont(this));
        
            ProgressBar loadingIndicator = (ProgressBar)findViewById(R.id.loadingContent);
            loadingIndicator.setVisibility(View.VISIBLE);
            
            HttpTask task = new HttpTask();
	        
	        // Callbacks run when the GET finishes. Both hide the loading indicator first.
	        task.setTaskHandler(new HttpTask.HttpTaskHandler() {
	        	
				public void taskSuccessful(String result) {
					ProgressBar loadingIndicator = (ProgressBar)findViewById(R.id.loadingContent);
	            	loadingIndicator.setVisibility(View.GONE);
	            	
					try {
						// Replaces the shared data with the full record; completeRefreshView and
						// later RSVP requests read from this object. If parsing throws, data keeps
						// its earlier value and only a toast is shown.
						data = new JSONObject(result);
						completeRefreshView();
					} catch (Exception e) {
						Log.e(TAG, e.toString());
			        	e.printStackTrace();
			    	
			    		Toast.makeText(getBaseContext(), "Error reading meeting information.", Toast.LENGTH_SHORT).show();
					}
					
					Log.d(TAG, "Task Succeeded: " + data.optString("title"));
				}
				
				public void taskFailed() {
					ProgressBar loadingIndicator = (ProgressBar)findViewById(R.id.loadingContent);
	            	loadingIndicator.setVisibility(View.GONE);
	            	
					Log.e(TAG, "Task Failed");
					Toast.makeText(getBaseContext(), "Meeting did not Load", Toast.LENGTH_SHORT).show();
					// A failed load closes the screen, so the user never sees a half-filled
					// meeting.
					activityClose(true, "Failed to Retrieve Meeting");
					
					MeetingDetailActivity.this.finish();
				}			
			});
	        
	        //Send URL fetch request for Meeting information
	        List <NameValuePair> params = new ArrayList <NameValuePair>(13);
	        // Device id and token go in the query string as "did" and "t"; URLEncodedUtils
	        // percent-encodes them as UTF-8.
	        params.add(new BasicNameValuePair("did", NUSA.getDID(activity)));
	        params.add(new BasicNameValuePair("t", NUSA.getToken(activity)));
	        String paramString = URLEncodedUtils.format(params, "utf-8");
	        
	        // The meeting id is read from the old data before the response replaces it.
	        String url = "https://www.civic-actions.example/restful_apps/actions/"+data.optString("id")+"/?" + paramString;
	        
	        //Log without the query string so the token stays out of the log
	        Log.d(TAG, "GET URL: " + "https://www.civic-actions.example/restful_apps/actions/"+data.optString("id")+"/");
	        
	        task.execute(new HttpGet(url));
    }
    
    boolean stringIsReal(String toCheck)
    {
    	// True only for a non-null, non-empty string.
    	return (toCheck != null && toCheck.length() > 0);
    }
    
    public void completeRefreshView() {
    	//--Meeting Icon--------------------------------------------------------------------------
    	ImageView profile = (ImageView)findViewById(R.id.imgProfile);
    	ImageLoader.sharedImageLoader(activity).DisplayImage("https://www.civic-actions.example/"+data.optString("icon"), profile);
    	
    	//--Meeting Body--------------------------------------------------------------------------
    	TextView tvWhat = (TextView)findViewById(R.id.textWhat);
        // Only the first entry of "bodies" is shown.
        tvWhat.setText(data.optJSONArray("bodies").optString(0));
        tvWhat.setTextSize(NUSA.getFont(this));
    	
    	//--Meeting Talking Points----------------------------------------------------------------
        TextView tvTalkingPoints = (TextView)findViewById(R.id.textTalkingPoints);
        JSONArray talkingPoints = data.optJSONArray("talking_points");
        String pts = new String();
        
        // Numbers the points from 1 and joins them with HTML breaks, so two points "A" and "B"
        // become "1. A<br/>2. B" with no trailing break.
        for(int i = 0; i < talkingPoints.length(); i++) {
        	pts += String.format("%d. %s", i+1, talkingPoints.optString(i));
       		if(i < talkingPoints.length()-1) {
       			pts += "<br/>";
       		}
        }
        
        tvTalkingPoints.setText(Html.fromHtml(pts));
        tvTalkingPoints.setTextSize(NUSA.getFont(this));
        // Lets links inside the HTML text respond to taps.
        tvTalkingPoints.setMovementMethod(LinkMovementMethod.getInstance());
        
        TextView tvNotes = (TextView)findViewById(R.id.textNotes);
        String notes = data.optString("rationale");
        tvNotes.setText(Html.fromHtml(notes));
        tvNotes.setTextSize(NUSA.getFont(this));
        tvNotes.setMovementMethod(LinkMovementMethod.getInstance());
        
        SpannableStringBuilder whenText = new SpannableStringBuilder();
        SpannableStringBuilder phoneText = new SpannableStringBuilder();
        
        long meetingDate = data.optLong("when")*1000; //get when in epoch time and convert into milliseconds
        SimpleDateFormat df2 = new SimpleDateFormat("EEE, MMM d @ hh:mm a"); //form a string with format
        String displayText = String.format("%s", df2.format(new Date(meetingDate))); //displays the text
        whenText.append(displayText); // appends the text to whenText
        // The pattern always contains a literal comma and "@", so both indexOf calls find them.
        // The first span colours the weekday before the comma; the second colours the time after
        // "@", including its leading space.
        int comma = displayText.indexOf(","); //finds the position where , is
        whenText.setSpan(new ForegroundColorSpan(0xFF0878B8), 0, comma, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //set the span for the ForegroundColor of the text
        int atsign = displayText.indexOf("@"); //finds the position where @ is
        whenText.setSpan(new ForegroundColorSpan(0xFF0878B8), atsign+1, displayText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //set the span for the ForegroundColor of the text
        
        TextView tvWhen = (TextView)findViewById(R.id.textWhen);
        tvWhen.setText(whenText);
        tvWhen.setTextSize(NUSA.getFont(this));
        
        //RSVP Status    
        String rsvpStr = data.optString("rsvp", null);
        if(rsvpStr != null) {
        	if(rsvpStr.equalsIgnoreCase("YES")) {
        		currentRSVPCode = 0;        	}
        	else if(rsvpStr.equalsIgnoreCase("MAYBE")) {
        		currentRSVPCode = 1;
        	}
        	else if(rsvpStr.equalsIgnoreCase("NO")) {
        		currentRSVPCode = 2;
        	}
        	
        	setRSVP(currentRSVPCode);
        }
  
        
		TextView tvWhere = (TextView)findViewById(R.id.textWhere);
		
		//--getting Meeting information
        JSONObject where= data.optJSONObject("where");
        SpannableStringBuilder whereText = new SpannableStringBuilder();
        
        if(where != null) {	


			// The venue title is always the first line. The street line and the "city, state zip"
			// line are added only when all four parts are non-empty.
			String titleStr = where.optString("title");
			String streetStr = where.optString("street");
			String cityStr = where.optString("city");
			String stateStr = where.optString("state");
			String zipStr = where.optString("zip");
			
			whereText.append(titleStr);
			whereText.append("\r\n");
			
			if(stringIsReal(streetStr) && stringIsReal(cityStr) && stringIsReal(stateStr) && stringIsReal(zipStr))
			{
				whereText.append(streetStr);
				whereText.append("\r\n");
				whereText.append(String.format("%s, %s %s\n", cityStr, stateStr, zipStr));
			}
			else
			{
				View directionsButton = findViewById(R.id.getDirectionsButton);
				// INVISIBLE keeps the button's space in the layout while hiding it, so there is
				// nothing to tap for an incomplete address.
				directionsButton.setVisibility(View.INVISIBLE);
			}
			
			String phone = where.optString("phone");
			
			if(phone != null) {				
				phoneText.append(phone);
				// The phone text is coloured, underlined and made clickable over its full length,
				// so a tap anywhere on it dials.
				phoneText.setSpan(new ForegroundColorSpan(0xFF0878B8), 0, phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				phoneText.setSpan(new UnderlineSpan(), 0, phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				ClickableSpan clickSpan = new ClickableSpan() {
	
					@Override
					public void onClick(View widget) {
						//Open the dialer with the meeting location's number
						String phoneNumber = String.format("tel:%s", phone);
			            // ACTION_DIAL only fills in the dialer; the user still places the call.
			            Intent callIntent = new Intent(Intent.ACTION_DIAL);
			            callIntent.setData(Uri.parse(phoneNumber));
			            startActivity(callIntent);
					}
	
					// Left empty so the ClickableSpan does not restyle the text, keeping the
					// colour and underline spans set above.
					@Override
					public void updateDrawState(TextPaint ds) {
						// Intentionally empty: keeps the styling from the other spans
					}
				};
				
				phoneText.setSpan(clickSpan, 0, phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

        } else {
        	whereText.append("");
    		// With no "where" object, both the separator and the whole where section are removed
    		// from the layout.
    		View sep = findViewById(R.id.sepWhere);
    		LinearLayout lWhere = (LinearLayout)findViewById(R.id.layoutWhere);
    		sep.setVisibility(View.GONE);
    		lWhere.setVisibility(View.GONE);
    	}	
        

        // Address lines come first, then the phone span. LinkMovementMethod is what makes the
        // ClickableSpan respond.
        tvWhere.setText(TextUtils.concat(whereText, phoneText));
        tvWhere.setTextSize(NUSA.getFont(this));
        tvWhere.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Reads every calendar event with no filter, to check whether this meeting was already
        // added.
        Cursor mCursor = getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
				new String[] {"calendar_id", "title", "description","dtstart", "dtend", "eventLocation"}, null,null, null);
				
        
        
		        // The add button is disabled when any event's start equals the meeting time to the
		        // millisecond; break stops later events from enabling it again. With no events,
		        // the button keeps its current state.
		        if ((mCursor != null) && (mCursor.getCount() > 0)) {
		        	mCursor.moveToFirst();
		        	do{
		        		String mCursorStart = mCursor.getString(mCursor.getColumnIndex("dtstart"));
		        		long eventStartDate = Long.parseLong(mCursorStart);
		        		if(meetingDate == eventStartDate){
		        			addToCalendar.setEnabled(false);
		        			
		        			//We've found a match. Drop out of this loop
		        			break;
		        		}
		        		else{
		        			addToCalendar.setEnabled(true);
		        		}
		        	}
		        	while(mCursor.moveToNext());
		        	}
		        if (mCursor != null) mCursor.close();
		    	
		        // Sets shareBody, a field not declared in this class, to the text used when the
		        // meeting is shared.
		        shareBody = "I'm going, will you join me? " + data.optString("title");
                //Show Scroll View, all loaded
                ScrollView mainScroll = (ScrollView)findViewById(R.id.scrollView);
                // The content stays hidden until every view above is filled.
                mainScroll.setVisibility(View.VISIBLE);
	        }
        
    
    
    /**
     * Formats the last ten characters as "(XXX) XXX-XXXX" working from the end: "5551234567"
     * becomes "555123-4567", then "555) 123-4567", then "(555) 123-4567". Fewer than ten
     * characters makes a substring index negative and throws.
     */
    public static String formatPhoneNumber(String s)
	{
		 //format to (XXX) XXX-XXXX
		 s = s.substring(0,s.length()-4) + "-" + s.substring(s.length()-4,s.length());
		 s = s.substring(0,s.length()-8) + ") " + s.substring(s.length()-8,s.length());
		 s = s.substring(0,s.length()-13) + "(" + s.substring(s.length()-13,s.length());
		 
		 return s;
	}
    
    /**
     * Shows the RSVP state and records it in currentRSVPCode. A negative code shows the unchosen
     * panel. Codes 0 to 2 set the label text, colour and icon; any higher code shows the chosen
     * panel with whatever it showed before.
     */
    public void setRSVP(int rsvpCode)
    {
    	RelativeLayout unchosen = (RelativeLayout)findViewById(R.id.rsvpUnchosen);
    	LinearLayout chosen = (LinearLayout)findViewById(R.id.rsvpChosen);
    	
    	ImageView img = (ImageView)findViewById(R.id.imgRSVP);
    	TextView tv = (TextView)findViewById(R.id.textRSVP);
    	tv.setTypeface(null, Typeface.BOLD);
   
    	
    	currentRSVPCode = rsvpCode;
    	
    	if(rsvpCode < 0) {
    		unchosen.setVisibility(View.VISIBLE);
    		chosen.setVisibility(View.GONE);
    	} else {
    		unchosen.setVisibility(View.GONE);
    		chosen.setVisibility(View.VISIBLE);
    		
    		if(rsvpCode == 0) {
    			tv.setTextColor(0xFF31A533);
    			// The label text set here is what onActivityResult sends, lowercased, as the
    			// "rsvp" value.
    			tv.setText("YES");
    			img.setImageResource(R.drawable.rsvp_yes_large);
    		}
    		
    		if(rsvpCode == 1) {
				tv.setText("MAYBE");
				tv.setTextColor(0xFFF6912C);
				img.setImageResource(R.drawable.rsvp_maybe_large);
    		}
    		
    		if(rsvpCode == 2) {
				tv.setText("NO");
				tv.setTextColor(0xFFBD000A);
				img.setImageResource(R.drawable.rsvp_no_large);
	    	}
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only an accepted ChangeRSVP result is handled. A missing "userrsvp" extra reads as -1,
        // which shows the unchosen panel and sends nothing.
        if(requestCode == REQUEST_RSVP && resultCode == Activity.RESULT_OK) {
    		int rsvpCode = intent.getIntExtra("userrsvp", -1);
    		
    		if(currentRSVPCode != rsvpCode) {
    			// refreshNeeded is a field not declared in this class; it is set only when the
    			// choice actually changed.
    			refreshNeeded = true;
    		}
    		
    		setRSVP(rsvpCode);
    		
            if(rsvpCode >= 0) {
            	//send it via API
            	TextView tv = (TextView)findViewById(R.id.textRSVP);
            	
                HttpTask task = new HttpTask();
    	        
    	        // The response is only logged and a failure is ignored, so the screen keeps the
    	        // new choice whether or not the server accepted it.
    	        task.setTaskHandler(new HttpTask.HttpTaskHandler() {
    	        	
    				public void taskSuccessful(String result) {
    					Log.d(TAG, result);
    				}
    				
    				public void taskFailed() {
    				}			
    			});
    	        
    	        //Send RSVP update request
    	        List <NameValuePair> paramList = new ArrayList <NameValuePair>(13);
    	        // The same did and t query parameters as the GET in refreshView, aimed at the same
    	        // meeting id.
    	        paramList.add(new BasicNameValuePair("did", NUSA.getDID(activity)));
    	        paramList.add(new BasicNameValuePair("t", NUSA.getToken(activity)));
    	        String paramListString = URLEncodedUtils.format(paramList, "utf-8");
    	        
    	        HttpPut put = new HttpPut("https://www.civic-actions.example/restful_apps/actions/"+data.optString("id")+"/?" + paramListString);		
    			
    	        //Set the HTTP Parameters
    	        put.setParams(new BasicHttpParams());
    	        put.setHeader("Accept", "application/json");
    	        put.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.5)");
    			
    	        //Set the RSVP as the body of the PUT request
    	        String rsvp = tv.getText().toString().toLowerCase();
    	        
    	        // Form body of the update: the meeting id, type "meeting", empty feedback and the
    	        // lowercased RSVP word, e.g. "yes".
    	        List <NameValuePair> params = new ArrayList <NameValuePair>(13);
    	        params.add(new BasicNameValuePair("id", this.data.optString("id")));
    	        params.add(new BasicNameValuePair("type", "meeting"));
    	        params.add(new BasicNameValuePair("feedback", ""));
    	        params.add(new BasicNameValuePair("rsvp", rsvp));
    	        String paramString = URLEncodedUtils.format(params, "utf-8");
    	    	
    	        Log.d(TAG,"params " + paramString);
    	        
    	        AbstractHttpEntity ent = null;
    			
    			try {
    				// The form entity is built from params; the paramString above is used only for
    				// logging.
    				ent = new UrlEncodedFormEntity(params);
    			} catch (UnsupportedEncodingException e1) {
    				e1.printStackTrace();
    			}

    			ent.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
    			ent.setContentEncoding("UTF-8");
    			
    			Log.d(TAG,"ent: " + ent.toString());
    			 
    			// Read the contents of the entity and log it as a String.
    			// A form entity's content can be read again, so reading it here for the log still
    			// leaves it sendable below.
    			StringBuilder sb = new StringBuilder();
    			try {
    				InputStream in = ent.getContent();
    				
    				BufferedReader r = new BufferedReader(new InputStreamReader(in));
    				String line;
    	

    				while((line = r.readLine()) != null) {
    					sb.append(line);
    				}
    				in.close();

    				Log.d(TAG,"ent: " + sb.toString());
    			} catch(Exception ex)
    			{
    				ex.printStackTrace();
    			}
        

    			//send request
    	        put.setEntity(ent);
    	        		
    	        // The PUT carries the did and t query string in its URL and the form body as its
    	        // entity.
    	        task.execute(put);
            	
            }
        }
    }
}
