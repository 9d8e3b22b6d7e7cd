/*
 * Runs the home screen: a sectioned list whose rows are Bundles holding resource ids for text,
 * subtext, icon, layout, background and an optional count. On creation it treats a stored token as
 * logged in, shows rows built from zero counts, and requests the user's pending actions over HTTP.
 * The JSON reply is kept in actions, tallied per type into the count fields, and the rows are
 * rebuilt; a type whose count falls to zero fades out first. The inner adapter draws each Bundle
 * by its layout and, on click, opens a list screen with stored JSON through
 * startActivityForResult, while onActivityResult saves returned data or refetches actions.
 */
package com.bribebex.bribebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

	static final String TAG = "BribeBex_MAIN";
	
	// activity result types
	static final int REQUEST_SIGNIN = 1;
	static final int REQUEST_SIGNUP = 2;
	/**
	 * REQUEST_SHARE and REQUEST_MATTERS start screens, but onActivityResult has no case for them,
	 * so their results change nothing.
	 */
	static final int REQUEST_SHARE = 3;
	static final int REQUEST_ACTIONS = 4;
	static final int REQUEST_NEWS = 5;
	static final int REQUEST_MATTERS = 6;
	static final int REQUEST_REPS = 7;
	
	// number of types of list rows
	static final int numberOfTypes = 3;
	
	// track login
	private boolean loggedIn = false;
	
	// use to refresh layout when actions are deleted
	ArrayList<Bundle> rows = null;
	
	// action counts
    public int faxCount;
    /**
     * Each count is recomputed from actions by setActionCount, and getRows adds a row for each
     * type whose count is above zero.
     */
    public int petitionCount;
    public int callCount;
    public int meetingCount;
    public int alertCount;
    
    /**
     * These raw strings are handed to child screens as their "data" extra: actions is the last
     * reply body from the actions request, news_and_blogs and reps hold what the news and reps
     * screens returned, and previewFax comes from the launch intent or a sign-up result.
     */
    private String previewFax = null;
    private String news_and_blogs = null;
    private String reps = null;
    private String actions = null;
    
	// UI
	private ListView list = null;
    MainAdapter adapter;
    MainActivity activity;
    /**
     * Stays true until the first actions reply is handled, so getRows does not show the
     * all-complete row while the counts still hold their starting zeros.
     */
    private boolean delayedRefresh = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Intent input = getIntent();
		
		// easy access
		activity = this;
		
		// unless log manually out, user is logged in until token fails
		loggedIn = (NUSA.getToken(this) != null);
	
		// start with empty data
		news_and_blogs = "";
		actions = "";
		reps = "";
		
Log.d(TAG, "NEWS: "+news_and_blogs);
		
		previewFax = input.getStringExtra("previewFax");
		
		if (actions == null) {
			Log.d(TAG, "TODO - add actions");
		}

		list = (ListView) findViewById(R.id.mainList);
    	// Rows are built before any reply arrives: without a token this gives the sign-in and
    	// take-action rows; with a token, all counts zero and delayedRefresh still true, the
    	// action section holds only its header until getActions finishes.
    	adapter = new MainAdapter(this, getRows(loggedIn));
		list.setAdapter(adapter);
		// The adapter is also the click listener, so clicks are resolved against the same rows
		// list it draws.
		list.setOnItemClickListener(adapter);
    	
    	// using action count, update rows as needed
    	refreshData();
	}

	/**
	 * Requests the user's actions and updates counts and rows when the reply arrives. It returns
	 * at once when no token is stored or the stored token is the text "null", so a logged-out user
	 * sends no request.
	 */
	public void getActions() {
		String token = NUSA.getToken(this); // will use to determine if logged in
    	Log.d(TAG, "Token: "+ token);
		if (token == null || token.equals("null")) return; // abort
		Log.d(TAG, "Get Actions");
		HttpTask task = new HttpTask();
		task.setTaskHandler(new HttpTask.HttpTaskHandler() {
			@Override
			public void taskSuccessful(String result) {
				// get old values to compare
				int oldFaxCount = faxCount;
				int oldPetitionCount = petitionCount;
				int oldMeetingCount = meetingCount;
				int oldCallCount = callCount;
				int oldAlertCount = alertCount;
				// Cleared when any row fades out, because fadeOutRow rebuilds the list itself;
				// rebuilding here as well would drop the row before its fade could be seen.
				boolean updateList = true;
				
				// update
				actions = result;
				// From here on, zero counts mean nothing is pending, so getRows may show the
				// complete row.
				delayedRefresh = false;
				// Example for the checks below: faxCount was 2 and the new reply has no fax
				// entries, so it becomes 0 and the send row fades out; a type that was already 0
				// before the reply fades nothing.
				setActionCount();
				
				// detect when an action count goes to zero
				if (faxCount != oldFaxCount && faxCount == 0) { fadeOutRow(R.string.send); updateList = false; }
				if (petitionCount != oldPetitionCount && petitionCount == 0) { fadeOutRow(R.string.sign); updateList = false; }
				if (callCount != oldCallCount && callCount == 0) { fadeOutRow(R.string.call); updateList = false; }
				if (meetingCount != oldMeetingCount && meetingCount == 0) { fadeOutRow(R.string.meet); updateList = false; }
				if (alertCount != oldAlertCount && alertCount == 0) { fadeOutRow(R.string.alert); updateList = false; }

				
				// if none were empty
				if (updateList) {
					rows = getRows(loggedIn);
					adapter.setRows(rows);
					adapter.notifyDataSetChanged();
				}
				
			}
			// On failure actions, the counts and the rows all keep their previous values.
			@Override
			public void taskFailed() {
				// do nothing
			}
		});
		// The device id and token are appended as the did and t query parameters, form-encoded as
		// UTF-8.
		String paramString = URLEncodedUtils.format(urlEncodedParams(), "utf-8");
		String url = "https://www.civic-actions.example/restful_apps/actions/?"+paramString;
		Log.d(TAG, "URL: "+ url);
		HttpGet get = new HttpGet(url);		
		get.addHeader( "WWW-Authenticate", "" );
		get.setHeader( "Accept", "application/json" );
		get.setHeader( "Content-type", "application/x-www-form-urlencoded");
		get.setHeader( "User-Agent", "Apache-HttpClient/4.1 (java 1.5)");
		task.execute(get);
	}
	/**
	 * Returns exactly two pairs, did then t, read from NUSA storage on each call.
	 */
	public List<NameValuePair> urlEncodedParams() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
        pairs.add(new BasicNameValuePair("did", NUSA.getDID(this)));
        pairs.add(new BasicNameValuePair("t", NUSA.getToken(this)));     
        return pairs;
	}
	
	/**
	 * Reads actions as an object with a campaigns array, each campaign holding its own actions
	 * array, and tallies entries by their type field; other type names are not counted. Counts are
	 * zeroed only after the campaigns array is found, so unparsable JSON keeps the previous
	 * counts, while an exception part-way through the loops leaves partial tallies.
	 */
	public void setActionCount() {
		try {
			// read actions
			JSONObject json = new JSONObject(actions);
			JSONArray campaigns = json.getJSONArray("campaigns");
			// reset
		    faxCount = 0;
		    petitionCount = 0;
		    callCount = 0;
		    meetingCount = 0;
		    alertCount = 0;
		    for (int i = 0; i < campaigns.length(); i++) {
		    	// This local array shadows the actions field inside the loop; the field keeps the
		    	// raw reply string.
		    	JSONArray actions = campaigns.getJSONObject(i).getJSONArray("actions");
		    	for (int j = 0; j < actions.length(); j++) {
		    		// optString gives an empty string when type is absent, which matches none of
		    		// the names below.
		    		String type = actions.optJSONObject(j).optString("type");
		    		if (type.compareTo("fax") == 0) faxCount++;
		    		else if (type.compareTo("petition") == 0) petitionCount++;
		    		else if (type.compareTo("meeting") == 0) meetingCount++;
		    		else if (type.compareTo("phonecall") == 0) callCount++;
		    		else if (type.compareTo("alert") == 0) alertCount++;
		    	}
		    }
		} catch(Exception e) {
    		Log.e(TAG, "ERROR: "+ e.toString());
    		e.printStackTrace();
    	}
		Log.d(TAG, "Setting Action Counts - "+faxCount+" "+petitionCount+" "+callCount+" "+alertCount);
	}
	
    /**
     * Only starts the request; the list changes later, when the reply is handled.
     */
    public void refreshData() {
    	getActions();
    	Log.d(TAG, "refreshing data");
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item opens sign-in; every other item goes to the default handling.
		switch (item.getItemId()) {
			case R.id.menu_settings:
				// settings opens sign in
				Intent signIn = new Intent(this, SignInActivity.class);
				startActivityForResult(signIn, REQUEST_SIGNIN);
	        	break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // If cancelled
	    if (resultCode == Activity.RESULT_CANCELED) {
	    	// A cancelled action screen still triggers getActions; other cancelled results change
	    	// nothing here.
	    	switch (requestCode) {
	    	case REQUEST_ACTIONS:
	    		getActions();
	    		break;
	    	}
	    }
	    else {
		    switch(requestCode) {
		    case REQUEST_SIGNIN:
		    	// Stores the returned user and token, clears reps so the reps screen starts from
		    	// empty data, and refetches actions; this case reads data, so a successful sign-in
		    	// must return an intent.
		    	NUSA.setUser(data.getStringExtra("user"), this);
		    	NUSA.setToken(data.getStringExtra("token"), this);
	    		loggedIn = true;
    			reps = "";
				refreshData();
	    		break;
		    case REQUEST_SIGNUP:
		    	String token = data.getStringExtra("token");
		    	// A sign-up result without a token leaves the login state and rows unchanged.
		    	if (token != null) {
		    		NUSA.setToken(token, this);	// save token
		    		loggedIn = true;
		    		reps = ""; // refresh reps
			    	refreshData();
		    	}
	    		break;
		    case REQUEST_ACTIONS:
		    	getActions();
		    	break;
		    case REQUEST_NEWS:
		    	// The loaded data is kept so the news or reps screen gets it back as its data
		    	// extra when reopened.
		    	activity.news_and_blogs =  data.getStringExtra("data");
		    	break;
		    case REQUEST_REPS:
		    	activity.reps =  data.getStringExtra("data");
		    	break;
		    }
	    }
	    // Runs for any sign-up result code, cancelled included, so previewFax is replaced,
	    // possibly by null, whenever the sign-up screen returns an intent.
	    if (requestCode == REQUEST_SIGNUP && data != null)
	    	previewFax = data.getStringExtra("previewFax");	    
	}
	
	/**
	 * Finds each row whose text id matches and fades its on-screen view, then rebuilds rows from
	 * the current counts so the emptied type disappears. It relies on rows holding the same Bundle
	 * objects now shown, since getView tags each view with its Bundle and findViewWithTag looks
	 * the view up by that tag.
	 */
	public void fadeOutRow(int text) {
		for (Bundle b : rows) {
			if (b.getInt("text") == text) {
				final View v = list.findViewWithTag(b);
				// A row that is scrolled off screen has no view, so nothing animates and the list
				// is rebuilt at once.
				if (v != null){
					AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
					// The fade lasts 1500 ms, and the list is rebuilt only in onAnimationEnd,
					// after the row is fully transparent.
					animation1.setDuration(1500);
					animation1.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							// after fading out refresh rows
							rows = getRows(loggedIn);
							adapter.setRows(rows);
							adapter.notifyDataSetChanged();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// IGNORE
					}

					@Override
					public void onAnimationStart(Animation animation) {
						// IGNORE
					}
				});
				v.startAnimation(animation1);
					
				}
				else {
					rows = getRows(loggedIn);
					adapter.setRows(rows);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Builds rows in display order: action header; then sign-in and take-action rows, one complete
	 * row, or a row per nonzero action type; an alert header and row when alerts exist; the
	 * stay-informed header with read, reps and matters; the share header and row. Example: logged
	 * in with 2 faxes and 1 alert gives header, send, alert header, alert, info header, read,
	 * reps, matters, share header, share.
	 */
	private ArrayList<Bundle> getRows(boolean loggedIn) {
		// create this experience
		ArrayList<Bundle> rows = new ArrayList<Bundle>();
		
		// take action section
		// -------------------
		Bundle actionHeader = new Bundle();
		actionHeader.putInt("text", R.string.header_action);
		actionHeader.putInt("layout", R.layout.main_header);
    	actionHeader.putInt("background", R.color.action_header);
		rows.add(actionHeader);
		
		// if not logged in, show login
		if (!loggedIn) {
			Bundle loginAction = new Bundle();
			loginAction.putInt("text", R.string.login_action);
			loginAction.putInt("subtext", R.string.login_action_substr);
			loginAction.putInt("layout", R.layout.main_row);
			loginAction.putInt("icon", R.drawable.icon_signin);
			rows.add(loginAction);
			// add take action row
			Bundle takeAction = new Bundle();
			takeAction.putInt("text", R.string.initial_action);
			takeAction.putInt("subtext", R.string.initial_action_substr);
			takeAction.putInt("layout", R.layout.main_row);
			takeAction.putInt("icon", R.drawable.icon_action);
			rows.add(takeAction);
		}
		// otherwise actions
		else {
			// if no actions (complete)
			if (faxCount == 0 && petitionCount == 0 && callCount == 0 && meetingCount == 0 && !delayedRefresh) {
				Bundle completeAction = new Bundle();
				completeAction.putInt("text", R.string.complete_action);
				completeAction.putInt("subtext", R.string.complete_action_substr);
				completeAction.putInt("layout", R.layout.main_complete);
				rows.add(completeAction);
			}
			else {
				if (faxCount > 0) {
					Bundle sendAction = new Bundle();
					sendAction.putInt("text", R.string.send);
					sendAction.putInt("subtext", R.string.send_substr);
					sendAction.putInt("layout", R.layout.main_row);
					sendAction.putInt("icon", R.drawable.icon_message);
					sendAction.putInt("actionCount", faxCount);
					rows.add(sendAction);
				}
				if (petitionCount > 0) {
					Bundle signAction = new Bundle();
					signAction.putInt("text", R.string.sign);
					signAction.putInt("subtext", R.string.sign_substr);
					signAction.putInt("layout", R.layout.main_row);
					signAction.putInt("icon", R.drawable.icon_petition);
					signAction.putInt("actionCount", petitionCount);
					rows.add(signAction);
				}
				if (callCount > 0) {
					Bundle callAction = new Bundle();
					callAction.putInt("text", R.string.call);
					callAction.putInt("subtext", R.string.call_substr);
					callAction.putInt("layout", R.layout.main_row);
					callAction.putInt("icon", R.drawable.icon_call);
					callAction.putInt("actionCount", callCount);
					rows.add(callAction);
				}
				if (meetingCount > 0) {
					Bundle meetAction = new Bundle();
					meetAction.putInt("text", R.string.meet);
					meetAction.putInt("subtext", R.string.meet_substr);
					meetAction.putInt("layout", R.layout.main_row);
					meetAction.putInt("icon", R.drawable.icon_meet);
					meetAction.putInt("actionCount", meetingCount);
					rows.add(meetAction);
				}
			}
		}
		// --------------------
		
		// if there are alerts
		if (alertCount > 0) {
			Bundle alertHeader = new Bundle();
			alertHeader.putInt("text", R.string.alerts);
			alertHeader.putInt("layout", R.layout.main_header);
	    	alertHeader.putInt("background", R.color.alert_header);
			rows.add(alertHeader);
			Bundle alertAction = new Bundle();
			alertAction.putInt("text", R.string.alert);
			alertAction.putInt("subtext", R.string.alert_substr);
			alertAction.putInt("layout", R.layout.main_row);
			alertAction.putInt("icon", R.drawable.icon_alert);
			alertAction.putInt("actionCount", alertCount);
			// The alert row carries a background only so getView colours its count text with the
			// alert colour.
			alertAction.putInt("background", R.color.alert_header);
			rows.add(alertAction);
		}

		// stay informed section
		// ---------------------
		Bundle infoHeader = new Bundle();
		infoHeader.putInt("text", R.string.stay_informed);
		infoHeader.putInt("layout", R.layout.main_header);
    	infoHeader.putInt("background", R.color.info_header);
		rows.add(infoHeader);
		// add read row
		Bundle readAction = new Bundle();
		readAction.putInt("text", R.string.read);
		readAction.putInt("subtext", R.string.read_substr);
		readAction.putInt("layout", R.layout.main_row);
		readAction.putInt("icon", R.drawable.icon_news);
		rows.add(readAction);
		// add reps row
		Bundle repsAction = new Bundle();
		repsAction.putInt("text", R.string.reps);
		repsAction.putInt("subtext", R.string.reps_substr);
		repsAction.putInt("layout", R.layout.main_row);
		repsAction.putInt("icon", R.drawable.icon_reps);
		rows.add(repsAction);
		// add matters row
		Bundle mattersAction = new Bundle();
		mattersAction.putInt("text", R.string.matters);
		mattersAction.putInt("subtext", R.string.matters_substr);
		mattersAction.putInt("layout", R.layout.main_row);
		mattersAction.putInt("icon", R.drawable.icon_why);
		rows.add(mattersAction);
		// ----------------------
		
		// multiply action impact section
		// -------------------
		Bundle impHeader = new Bundle();
		impHeader.putInt("text", R.string.multiply_impact);
		impHeader.putInt("layout", R.layout.main_header);
    	impHeader.putInt("background", R.color.share_header);
		rows.add(impHeader);
		// add share row
		Bundle shareAction = new Bundle();
		shareAction.putInt("text", R.string.share);
		shareAction.putInt("subtext", R.string.share_substr);
		shareAction.putInt("layout", R.layout.main_row);
		shareAction.putInt("icon", R.drawable.icon_share);
		rows.add(shareAction);
		// ----------------------
		
		return rows;
	}

	/**
	 * Adapts the Bundle rows to three view types: headers, clickable main_row rows and the
	 * complete row. setRows only swaps the list, so callers must follow it with
	 * notifyDataSetChanged. As an inner class, its getResources and startActivityForResult calls
	 * go to the enclosing activity.
	 */
	public class MainAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	    
	    private MainActivity activity;
	    private ArrayList<Bundle> rows;
	    private LayoutInflater inflater=null;
	    
	    public MainAdapter(MainActivity mainActivity, ArrayList<Bundle> initialRows) {
	        activity = mainActivity;
	        rows = initialRows;
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    public void setRows(ArrayList<Bundle> newRows) {
	    	rows = newRows;
	    }
	    
	    public int getCount() {
	        return rows.size();
	    }
	
	    public Object getItem(int position) {
	        return position;
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    /**
	     * Inflates the row's layout only when no recycled view is given; reuse works because
	     * getItemViewType gives each layout built by getRows its own type. A missing background
	     * falls back to the action header colour for the count text, and a zero or missing
	     * actionCount shows an empty count.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View vi=convertView;
	    	Bundle row = rows.get(position);
	    	int layout = row.getInt("layout");
	    	if(convertView==null)
	            vi = inflater.inflate(layout, null);
	    	TextView text = null;
	    	TextView subtext = null;
	    	ImageView thumb = null;
	    	int actionCountColor = row.getInt("background", R.color.action_header);
	    	int actionCount = row.getInt("actionCount");
	    	String actionCountStr;
	    	if (actionCount == 0) actionCountStr = "";
	    	else actionCountStr = ""+actionCount;
	    	switch (layout) {
	    	case R.layout.main_row:
	        	text = (TextView) vi.findViewById(R.id.rowText);
	        	subtext = (TextView) vi.findViewById(R.id.rowSubtext);
	        	thumb = (ImageView) vi.findViewById(R.id.rowImage);
	    		TextView countText = (TextView) vi.findViewById(R.id.countText);
		    	subtext.setText(getResources().getString(row.getInt("subtext")));
		    	text.setText(getResources().getString(row.getInt("text")));
                thumb.setImageDrawable(getResources().getDrawable(row.getInt("icon")));
	    		countText.setText(actionCountStr);
	    		countText.setTextColor(getResources().getColor(actionCountColor));
	    		break;
	    	case R.layout.main_complete:
	    		subtext = (TextView) vi.findViewById(R.id.rowSubtext);
	    		text = (TextView) vi.findViewById(R.id.rowText);
		    	subtext.setText(getResources().getString(row.getInt("subtext")));
		    	text.setText(getResources().getString(row.getInt("text")));
		    	break;
	    	default:
	    		text = (TextView) vi.findViewById(R.id.rowText);
		    	text.setText(getResources().getString(row.getInt("text")));
		    	// Headers set a background colour id in getRows; this branch applies it to the
		    	// whole row.
		    	vi.setBackgroundColor(getResources().getColor(row.getInt("background")));
		    	break;
		    }
	    	
	    	// The tag links the view to its Bundle so fadeOutRow can find the on-screen view of a
	    	// row.
	    	vi.setTag(row);
	    	
	        return vi;
	    }
	    public int getViewTypeCount(){
	    	return numberOfTypes;
	    }
	    
	    /**
	     * Returned indices must stay within 0 to numberOfTypes minus one; a new layout needs a new
	     * index here and a larger numberOfTypes.
	     */
	    public int getItemViewType(int position){
	    	int layout = rows.get(position).getInt("layout");
	    	int index;
	    	switch (layout) {
	    	case R.layout.main_row:
	    		index = 1;
	    		break;
	    	case R.layout.main_complete:
	    		index = 2;
	    		break;
	    	default:
	    		index = 0;
	    	}
	        return index;
	    }
	    
	    /**
	     * Only main_row rows respond to clicks; headers and the complete row are disabled, which
	     * is why areAllItemsEnabled returns false.
	     */
	    public boolean isEnabled(int position) {
	    	return (rows.get(position).getInt("layout") == R.layout.main_row);
	    }
	    public boolean areAllItemsEnabled(){
	    	return false;
	    }
	    /**
	     * Dispatches on the row's text resource id, so each clickable row needs a unique text id
	     * matching a case here. Action screens receive the raw actions JSON and come back as
	     * REQUEST_ACTIONS, which refetches counts; news and reps screens receive their saved data.
	     */
	    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
	    	Bundle row = rows.get(position);
	    	int text = row.getInt("text");
	    	switch (text) {
	    	case R.string.send:
				Intent faxActivity = new Intent(activity, FaxListActivity.class);
				faxActivity.putExtra("type", R.layout.list_row_action);
				faxActivity.putExtra("icon", row.getInt("icon"));
				faxActivity.putExtra("title", R.string.send_title);
				faxActivity.putExtra("data", activity.actions);
				startActivityForResult(faxActivity, REQUEST_ACTIONS);
				break;
	    	case R.string.sign:
				Intent petitionActivity = new Intent(activity, PetitionListActivity.class);
				petitionActivity.putExtra("type", R.layout.list_row_action);
				petitionActivity.putExtra("icon", row.getInt("icon"));
				petitionActivity.putExtra("title", R.string.sign);
				petitionActivity.putExtra("data", activity.actions);
				startActivityForResult(petitionActivity, REQUEST_ACTIONS);
				break;
	    	case R.string.call:
				Intent callActivity = new Intent(activity, CallListActivity.class);
				callActivity.putExtra("type", R.layout.list_row_action);
				callActivity.putExtra("icon", row.getInt("icon"));
				callActivity.putExtra("title", R.string.call);
				callActivity.putExtra("data", activity.actions);
				startActivityForResult(callActivity, REQUEST_ACTIONS);
				break;
	    	case R.string.meet:
				Intent meeting = new Intent(activity, MeetingListActivity.class);
				meeting.putExtra("type", R.layout.list_row_meeting);
				meeting.putExtra("icon", row.getInt("icon"));
				meeting.putExtra("title", R.string.meet);
				meeting.putExtra("data", activity.actions);
				startActivityForResult(meeting, REQUEST_ACTIONS);
		    	break;
	    	case R.string.alert:
				Intent alert = new Intent(activity, AlertListActivity.class);
				alert.putExtra("type", R.layout.list_row_alert);
				alert.putExtra("icon", row.getInt("icon"));
				alert.putExtra("title", R.string.alert);
				alert.putExtra("data", activity.actions);
				startActivityForResult(alert, REQUEST_ACTIONS);
		    	break;
	    	case R.string.read:
				Intent news = new Intent(activity, NewsListActivity.class);
				news.putExtra("type", R.layout.list_row_news);
				news.putExtra("icon", row.getInt("icon"));
				news.putExtra("title", R.string.read);
				news.putExtra("data", activity.news_and_blogs);
				startActivityForResult(news, REQUEST_NEWS);
		    	break;
	    	case R.string.matters:
	    		// built-in list of topics
	    		String matters = "{\"nodes\":[{\"pageTitle\":\"Vulnerable Americans\",\"title\":\"Impact on Vulnerable Americans\",type:\"matters\",HTMLFile:\"americans\",icon:\"risk_icon\"},{\"pageTitle\":\"Population\",\"title\":\"Impact on Population\",type:\"matters\",HTMLFile:\"population\",icon:\"population_icon\"},{\"pageTitle\":\"Taxes & Spending\",\"title\":\"Impact on Taxes & Spending\",type:\"matters\",HTMLFile:\"taxes\",icon:\"donate_icon\"},{\"pageTitle\":\"Jobs\",\"title\":\"Impact on Jobs\",type:\"matters\",HTMLFile:\"jobs\",icon:\"jobs_icon\"},{\"pageTitle\":\"Environment\",\"title\":\"Impact on Environment\",type:\"matters\",HTMLFile:\"environment\",icon:\"environment_icon\"}]}";
				Intent matter = new Intent(activity, MattersListActivity.class);
				matter.putExtra("type", R.layout.activity_matters_list);
				matter.putExtra("icon", row.getInt("icon"));
				matter.putExtra("title", R.string.matters);
				matter.putExtra("data", matters);
				startActivityForResult(matter, REQUEST_MATTERS);
		    	break;
	    	case R.string.reps:
				Intent rep = new Intent(activity, RepsListActivity.class);
				rep.putExtra("type", R.layout.list_row_reps);
				rep.putExtra("icon", row.getInt("icon"));
				rep.putExtra("title", R.string.reps);
				rep.putExtra("data", activity.reps);
				startActivityForResult(rep, REQUEST_REPS);
		    	break;
	    	case R.string.initial_action:
				Intent signup = new Intent(activity, SignUpActivity.class);
				// previewFax is null unless it came from the launch intent or an earlier sign-up
				// result.
				signup.putExtra("previewFax", previewFax);
				startActivityForResult(signup, REQUEST_SIGNUP);
		    	break;
	    	case R.string.login_action:
				Intent signIn = new Intent(activity, SignInActivity.class);
				startActivityForResult(signIn, REQUEST_SIGNIN);
		    	break;
	    	case R.string.share:
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share BribeBex");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Promote Sensible Immigration Reform & get the BribeBex mobile App http://www.civic-actions.example/mobile");
				// The share text goes through the system chooser.
				startActivityForResult(Intent.createChooser(sendIntent, "Share with"), REQUEST_SHARE);
				break;
			default:
	    	}
	    }
	}
}
