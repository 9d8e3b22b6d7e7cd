/*
 * Shows one representative's detail screen, fetched from a web service and built into views.
 * onCreate hides the scroll view; refreshView shows a spinner and sends a GET whose path carries
 * the inherited data's id and whose query carries device and token values. On success the response
 * is parsed into detailData and completeRefreshView fills in photo, name, party, region, grade,
 * web and Twitter links and one row per office, then reveals the content. On failure the user gets
 * a toast and the activity closes. The options menu opens an RSVP screen, passing the current RSVP
 * code.
 */
package com.bribebex.bribebex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RepsDetailActivity extends ItemDetailActivity
{
	// Request codes
	public static int REQUEST_RSVP = 2001;
	public static int REQUEST_MADE = 2002;
	public static int REQUEST_ADD_CAL = 2003;
	/**
	 * Sent to ChangeRSVP as the "currentrsvp" extra; it stays -1 unless other code assigns it.
	 */
	public int currentRSVPCode = -1;
	
	Button addToCalendar;
	ScrollView content;

	/**
	 * Parsed server response; stays null until a successful load, and completeRefreshView reads
	 * every field from it.
	 */
	public JSONObject detailData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The "Representative" fallback is used only when the inherited data has no "name" key.
		String title = data.optString("name", "Representative");
		setTitle(title);
		
		TextView tv = (TextView) this.findViewById(R.id.textGrade);
        Typeface font = Typeface.createFromAsset(getAssets(), "Roboto-Condensed.ttf");
        tv.setTypeface(font);
        
        tv = (TextView) this.findViewById(R.id.titleGradeSummary);
        font = Typeface.createFromAsset(getAssets(), "Roboto-Condensed.ttf");
        tv.setTypeface(font);
        
        tv = (TextView) this.findViewById(R.id.labelOffices);
        font = Typeface.createFromAsset(getAssets(), "Roboto-Condensed.ttf");
        tv.setTypeface(font);
		
		// Hide the content until the details have loaded
        content = (ScrollView) this.findViewById(R.id.scrollView);
        // Only the last line of completeRefreshView makes it VISIBLE again, so any exception
        // thrown partway through building the view leaves the screen blank.
        content.setVisibility(View.INVISIBLE);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reps_detail, menu);
		
		// Dim the menu icons
		for(int i = 0; i < menu.size(); i++)
		{
			MenuItem mi = menu.getItem(i);
			// setAlpha takes 0 to 255, so 153 leaves each icon at 60 percent opacity.
			mi.getIcon().setAlpha(153);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean wasHandled = false;
		
        // Handle item selection
        if(item.getItemId() == R.id.menu_rsvp)
        {
        	// Whatever result the RSVP screen returns arrives in onActivityResult under
        	// REQUEST_RSVP.
        	Intent changeRSVP = new Intent(this, ChangeRSVP.class);
        	changeRSVP.putExtra("currentrsvp", this.currentRSVPCode);
        	startActivityForResult(changeRSVP, REQUEST_RSVP);
        	wasHandled = true;
        }
        else
        	wasHandled = super.onOptionsItemSelected(item);
        
        	
        // Items this class does not recognise get whatever the superclass's handler returns.
        return wasHandled;
	}

	@Override
	public int layoutId()
	{
		// Gives the superclass the layout resource for this screen.
		return R.layout.detail_rep;
	}

	@Override
	public void refreshView()
	{
	    TextView title = (TextView) this.findViewById(R.id.textTitle);
		// The title comes from the inherited data, which is already present, so it can be shown
		// before the network call returns.
		title.setText(Html.fromHtml(data.optString("title")));

		ProgressBar ind = (ProgressBar) this.findViewById(R.id.loadingContent);
		// The success and failure handlers below both hide this spinner again.
		ind.setVisibility(View.VISIBLE);

		HttpTask task = new HttpTask();
		task.setTaskHandler(new HttpTask.HttpTaskHandler()
		{
			@Override
			public void taskSuccessful(String responseContent)
			{
				ProgressBar ind = (ProgressBar) RepsDetailActivity.this.findViewById(R.id.loadingContent);
				ind.setVisibility(View.GONE);

				try 
				{
					// Assigned before completeRefreshView runs because that method reads every
					// value through this field; if parsing throws, the field keeps its previous
					// value and the view is never rebuilt.
					detailData = new JSONObject(responseContent);
					completeRefreshView();
				} 
				catch (Exception e) 
				{
					// Exceptions from completeRefreshView land here as well, so a bad value such
					// as an unparseable colour is only logged.
					Log.e("ItemDetail", e.toString());
					e.printStackTrace();
				}
					
				if(detailData != null)
					Log.d("ItemDetail", "Task Succeeded: " + detailData.optString("title"));
			}
			
			@Override
			public void taskFailed()
			{
				ProgressBar ind = (ProgressBar) RepsDetailActivity.this.findViewById(R.id.loadingContent);
				ind.setVisibility(View.GONE);
				
				Log.e("ItemDetail", "Task Failed");
				Toast.makeText(getBaseContext(), "Call did not Load", Toast.LENGTH_SHORT).show(); 
				// The screen is closed rather than left showing an empty view.
				activityClose(true, "Failed to Retrieve Call");			
				finish();
			}
		});
		
    	List<NameValuePair> params = new ArrayList<NameValuePair>(13);
    	params.add(new BasicNameValuePair("did", NUSA.getDID(activity)));
    	params.add(new BasicNameValuePair("t", NUSA.getToken(activity)));
    	
        String paramString = URLEncodedUtils.format(params, "utf-8");        
        // The item id from the inherited data becomes a path segment; a missing id gives an empty
        // segment, because optString returns "" then.
        String url = "https://www.civic-app.example/restful_apps/delegation/" + data.optString("id") + "/?" + paramString;
        Log.d("ItemDetail", "GET URL: " + url);
		HttpUriRequest request = new HttpGet(url);
		// The request is handed to HttpTask, and its outcome reaches the success or failure
		// handler set above.
		task.execute(request);

	}
	
	/**
	 * Fills the layout from detailData and must run only after detailData is set. Each optional
	 * part hides its own row when absent: region, grade, website, Twitter and offices. Images are
	 * loaded by joining the host with the "icon" path from the JSON.
	 */
	public void completeRefreshView()
	{
		ImageView repPicture = (ImageView) this.findViewById(R.id.imgProfile);
		
		// Set Image
		ImageLoader.sharedImageLoader(this.activity).DisplayImage("https://www.civic-app.example/" + detailData.optString("icon"), repPicture);
		
		// rowName, rowDistrict
		TextView name = (TextView) this.findViewById(R.id.rowName);
		TextView district = (TextView) this.findViewById(R.id.rowDistrict);
		TextView partyText = (TextView) this.findViewById(R.id.textParty);
		ImageView partyImg = (ImageView) this.findViewById(R.id.imgParty);
		
		String partyName = detailData.optString("party");
		name.setText(Html.fromHtml(detailData.optString("name")).toString());
		partyText.setText(Html.fromHtml(partyName).toString());
		// Only the exact, case-sensitive strings "Democratic" and "Republican" get an icon; any
		// other party, or a missing one (""), hides the image but still shows the text.
		if(partyName.equals("Democratic"))
			partyImg.setImageResource(R.drawable.icon_democrat);
		else if(partyName.equals("Republican"))
			partyImg.setImageResource(R.drawable.icon_republican);
		else
			partyImg.setVisibility(View.GONE);
		
		// The null fallback makes a missing "region" key distinguishable from an empty one, and
		// only a missing key hides the row.
		String region = detailData.optString("region", null);
		if(region != null)
		{
			district.setText(region);
		}
		else
		{
			district.setVisibility(View.GONE);
		}
		
		JSONObject grades = detailData.optJSONObject("grades");
		// A missing "grades" object hides both the grade row and its separator.
		if(grades != null)
		{
			// If the representative has a grade then display it

			// Grade Logo Image
			ImageView gradeCard = (ImageView) this.findViewById(R.id.imgGrade);
			
			// Set Image
			ImageLoader.sharedImageLoader(this.activity).DisplayImage("https://www.civic-app.example/" + grades.optString("icon"), gradeCard);
			
			// Grade Title (OVERALL GRADE)
			TextView gradeText = (TextView) this.findViewById(R.id.textGrade);
			gradeText.setText(grades.optString("title", "OVERALL GRADE"));

			// Grade Description
			JSONObject profile = detailData.optJSONObject("profile");
			// An empty object lets the optString defaults below supply the title, an empty
			// description and black text.
			if (profile == null) profile = new JSONObject();
			
			TextView profileTitle = (TextView) this.findViewById(R.id.titleGradeSummary);
			TextView profileText = (TextView) this.findViewById(R.id.textGradeSummary);
			profileTitle.setText(profile.optString("title", "GRADE SUMMARY"));
			profileText.setText(profile.optString("description", ""));
			// parseColor accepts #RRGGBB, #AARRGGBB or a colour name. Anything else throws and
			// stops the rest of the view setup, so the fallback is a full #RRGGBB.
			profileText.setTextColor(Color.parseColor(profile.optString("color", "#000000")));
		} 
		else
		{
			// If the representative has NO grade then hide it
			LinearLayout gradeRow = (LinearLayout) this.findViewById(R.id.rowGrade);
			gradeRow.setVisibility(View.GONE);
			
			View sep = this.findViewById(R.id.rowGradeSep);
			sep.setVisibility(View.GONE);
		}
		
		SpannableStringBuilder sb = new SpannableStringBuilder();
		
        TextView webLink = (TextView) this.findViewById(R.id.textWebLink);
		// Null fallback again, so only a missing "website" key hides the web row.
		final String webSite = detailData.optString("website", null);
		if(webSite != null)
		{
			sb.append(webSite);
			// Colour and underline come from separate spans because the ClickableSpan below
			// overrides updateDrawState and so applies no link styling of its own.
			sb.setSpan(new ForegroundColorSpan(0xFF0878B8), 0, webSite.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new UnderlineSpan(), 0, webSite.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ClickableSpan clickSpan = new ClickableSpan() 
			{
				@Override
				public void onClick(View widget) 
				{
					Intent webIntent = new Intent(Intent.ACTION_VIEW);
					webIntent.setData(Uri.parse(webSite));
					// The raw website string is used as the URI as given.
					startActivity(webIntent);
				}
				
				@Override
				public void updateDrawState(TextPaint ds)
				{
					// Do nothing to remove underline
				}
			};
			sb.setSpan(clickSpan, 0, webSite.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			webLink.setText(sb);
			// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
			webLink.setMovementMethod(LinkMovementMethod.getInstance());
		} 
		else
		{
			LinearLayout webLinkLL = (LinearLayout) this.findViewById(R.id.rowWebLink);
			webLinkLL.setVisibility(View.GONE);
		}
		
		// A fresh builder keeps the website text and spans out of the Twitter link.
		sb = new SpannableStringBuilder();
		
		
		final String twitterHandle = detailData.optString("twitter", null);
		
        TextView twitLink = (TextView) this.findViewById(R.id.textTwitterLink);
		if(twitterHandle != null)
		{
			// The handle is shown with a leading "@", e.g. "example" becomes "@example", and that
			// prefixed form is also put into both URLs.
			final String twitHandle = "@" + twitterHandle;
			sb.append(twitHandle);
			sb.setSpan(new ForegroundColorSpan(0xFF0878B8), 0, twitHandle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new UnderlineSpan(), 0, twitHandle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ClickableSpan clickSpan = new ClickableSpan() 
			{
				@Override
				public void onClick(View widget) 
				{
					// The app-scheme URI is tried first; if starting it throws, for example
					// because no installed app handles it, the web URL is opened instead.
					try
					{
						Intent to = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + twitHandle));
						startActivity(to);
					}
					catch(Exception e)
					{
						Intent to = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/" + twitHandle));
						startActivity(to);
					}
				}
				
				@Override
				public void updateDrawState(TextPaint ds)
				{
					// Do nothing to remove underline
				}
			};
			sb.setSpan(clickSpan, 0, twitHandle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			twitLink.setText(sb);
			twitLink.setMovementMethod(LinkMovementMethod.getInstance());		}
		else
		{
			LinearLayout twitterLinkLL = (LinearLayout) this.findViewById(R.id.rowTwitterLink);
			twitterLinkLL.setVisibility(View.GONE);
		}
		
		// If both the weblink and twitter link are missing, then we don't show rowLinks
		if(twitterHandle == null && webSite == null)
		{
			LinearLayout linksLL = (LinearLayout) this.findViewById(R.id.rowLinks);
			linksLL.setVisibility(View.GONE);
			
			View sep = this.findViewById(R.id.rowLinkSep);
			sep.setVisibility(View.GONE);
		}
		
	    LinearLayout officesLL = (LinearLayout) this.findViewById(R.id.offices);
	    // Clearing first means a second load replaces the office rows instead of appending
	    // duplicates.
	    officesLL.removeAllViews();

		// Add Offices
		JSONArray offices = detailData.optJSONArray("offices");
		if(offices != null)
		{
		    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			for(int c = 0; c < offices.length(); c++)
			{	
				final JSONObject office = offices.optJSONObject(c);
				// Entries that are not JSON objects are skipped, but the counter still advances,
				// which keeps default titles tied to array positions.
				if(office == null)
					continue;
				
				// The parent is passed only for layout parameters, and attachToRoot is false
				// because the row is added explicitly at the end of the loop.
				View v = inflater.inflate(R.layout.office_row, officesLL, false);
	
				TextView title = (TextView) v.findViewById(R.id.rowTitle);
				TextView address = (TextView) v.findViewById(R.id.textWhere);
				TextView phone = (TextView) v.findViewById(R.id.textPhone);
		
				// The default title uses the zero-based index, so the first untitled office reads
				// "Office 0".
				title.setText(office.optString("title", "Office " + Integer.toString(c)));
			    
				JSONObject officeAddress = office.optJSONObject("address");
				if(officeAddress != null)
				{				
					final String suite = officeAddress.optString("suite", null);
					final String street = officeAddress.optString("street");
					final String city = officeAddress.optString("city"); 
					final String state = officeAddress.optString("state"); 
					final String zip = officeAddress.optString("zip"); 

					String fullAddress = new String();
					// A missing street, city, state or zip is left empty.
					// Example: street "1 Main St", city "Springfield", state "IL", zip "62701"
					// gives "1 Main St\r\nSpringfield, IL 62701". A non-empty suite adds its own
					// line after the street.
					fullAddress += street + "\r\n";
					if(suite != null && suite.length() > 0)
						fullAddress += suite + "\r\n";
					fullAddress += city + ", " + state + " " + zip;
	
					final String theOfficeAddress = fullAddress;
					
					SpannableStringBuilder sb2 = new SpannableStringBuilder();
					sb2.append(fullAddress);
					sb2.setSpan(new ForegroundColorSpan(0xFF0878B8), 0, fullAddress.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sb2.setSpan(new UnderlineSpan(), 0, fullAddress.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ClickableSpan clickSpan = new ClickableSpan() 
					{
						@Override
						public void onClick(View widget) 
						{
							// The displayed address text, line breaks included, is inserted as the
							// query of a maps URL.
							String displayText = String.format("http://maps.google.com/maps?q=%s", theOfficeAddress);
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(displayText));
							startActivity(intent);
						}
						
						@Override
						public void updateDrawState(TextPaint ds)
						{
							// Do nothing to remove underline
						}
					};
					sb2.setSpan(clickSpan, 0, fullAddress.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					address.setText(sb2);
					address.setMovementMethod(LinkMovementMethod.getInstance());
				}
				
				// A missing "phone" key gives "", so the row still gets a phone field with no
				// visible number.
				final String phoneNumber = office.optString("phone");
				SpannableStringBuilder sb2 = new SpannableStringBuilder();
				sb2.append(phoneNumber);
				sb2.setSpan(new ForegroundColorSpan(0xFF0878B8), 0, phoneNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb2.setSpan(new UnderlineSpan(), 0, phoneNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ClickableSpan clickSpan = new ClickableSpan() 
				{
					@Override
					public void onClick(View widget) 
					{
						// ACTION_DIAL opens the dialer with the number filled in rather than
						// placing the call.
						String dialPhoneNumber = String.format("tel:%s", phoneNumber);
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse(dialPhoneNumber));
						startActivity(callIntent);
					}
					
					@Override
					public void updateDrawState(TextPaint ds)
					{
						// Do nothing to remove underline
					}
				};
				sb2.setSpan(clickSpan, 0, phoneNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				phone.setText(sb2);
				phone.setMovementMethod(LinkMovementMethod.getInstance());

				// Add Office
				officesLL.addView(v);
			}
		
		}
		
		// Show the content
		content.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Finds an installed app among the four listed packages that accepts a plain-text ACTION_SEND.
	 * The outer loop follows the array order, so an earlier package wins even if a later one
	 * appears first in the query results. A match is by package-name prefix, and the returned
	 * intent is bound to that package. Returns null when none is installed.
	 */
	public Intent findTwitterClient() 
	{
        final String[] twitterApps = {
                "com.twitter.android",
                "com.twidroid",
                "com.handmark.tweetcaster",
                "com.thedeck.android" };
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.setType("text/plain");

        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(
                tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Pick the first installed client, in order of preference
        for (int i = 0; i < twitterApps.length; i++) {
            for (ResolveInfo resolveInfo : list) {
                String p = resolveInfo.activityInfo.packageName;
                if (p != null && p.startsWith(twitterApps[i])) {
                    tweetIntent.setPackage(p);
                    return tweetIntent;
                }
            }
        }
        return null;
	}

	/**
	 * Formats a digit string by inserting characters counted from the end. Example: "5551234567"
	 * becomes "555123-4567", then "555) 123-4567", then "(555) 123-4567". Inputs shorter than ten
	 * characters make a substring index negative and throw; extra leading characters stay before
	 * the parenthesis, so "15551234567" gives "1(555) 123-4567".
	 */
	public static String formatPhoneNumber(String paramString)
	{
	    String str = paramString.substring(0, paramString.length() - 4) + "-" + paramString.substring(paramString.length() - 4, paramString.length());
	    str = str.substring(0, str.length() - 8) + ") " + str.substring(str.length() - 8, str.length());
	    str = str.substring(0, str.length() - 13) + "(" + str.substring(str.length() - 13, str.length());
	    return str;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
        // Every result, including REQUEST_RSVP from the RSVP screen, is passed straight to the
        // superclass with no handling here.
        super.onActivityResult(requestCode, resultCode, intent);
	}
	
}
