/*
 * Lets the user choose an RSVP answer and returns it as an integer code in the result intent under
 * "userrsvp". Codes are 0 for YES, 1 for MAYBE and 2 for NO, used both by the radio buttons and by
 * the row positions in RSVPListAdapter. The caller passes the current answer as "currentrsvp" so
 * the matching button starts checked. Negative codes mark a cancel, and no answer is returned with
 * them.
 */
package com.bribebex.bribebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class ChangeRSVP extends Activity {

	public static final String TAG = "ChangeRSVP";
	
	int size;
	ChangeRSVP activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = this;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rsvp_choice);
		
		// Defaults to -1 when the caller sends no answer, so none of the three buttons starts
		// checked.
		final int currentRSVPCode = getIntent().getIntExtra("currentrsvp", -1);
		
		RadioButton rsvpYes = (RadioButton) findViewById(R.id.radioYes);
		if (currentRSVPCode == 0) {
			rsvpYes.setChecked(true);
		}
		else {
			rsvpYes.setChecked(false);
		}
		rsvpYes.setOnClickListener(new RadioButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				// One tap picks and returns the answer at once; there is no separate confirm step.
				activity.activityClose(false, 0);
			}
		});
		
		RadioButton rsvpMaybe = (RadioButton) findViewById(R.id.radioMaybe);
		if (currentRSVPCode == 1) {
			rsvpMaybe.setChecked(true);
		}
		else {
			rsvpMaybe.setChecked(false);			
		}
		rsvpMaybe.setOnClickListener(new RadioButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.activityClose(false, 1);
			}
		});
		
		RadioButton rsvpNo = (RadioButton) findViewById(R.id.radioNo);
		if (currentRSVPCode == 2) {
			rsvpNo.setChecked(true);			
		}
		else {
			rsvpNo.setChecked(false);
		}
		rsvpNo.setOnClickListener(new RadioButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.activityClose(false, 2);
			}
		});
		
		size = NUSA.getFont(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(new RSVPListAdapter(this), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {		
        		activity.activityClose(false, whichButton);
        	}
        });

		AlertDialog alert = builder.create();
		alert.setOnCancelListener(new AlertDialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Dialog cancel uses code -1, which only shows up in the log because cancelled
				// results carry no answer.
				activity.activityClose(true, -1);
			}});
	}

	@Override
	public void onBackPressed() {
		// Back uses code -2 to tell it apart from a dialog cancel in the log.
		activityClose(true, -2);
		super.onBackPressed();
	}

	public void activityClose(boolean cancelled, int reasonCode) {
		Intent i = new Intent();

		Log.d(TAG, String.format("ChangeRSVP reason = %d", reasonCode));

		// The answer extra is added only on a real choice, so callers must check for RESULT_OK
		// before reading it.
		if (!cancelled) {
			i.putExtra("userrsvp", reasonCode);
		}
		
		setResult(cancelled ? Activity.RESULT_CANCELED : Activity.RESULT_OK, i);
		finish();
	}
	
	/**
	 * Index order matches the answer codes: position 0 is YES, 1 is MAYBE, 2 is NO.
	 */
	static final String[] titles = new String[] { "YES",
												 "MAYBE",
												 "NO"};
		      
	public class RSVPListAdapter extends BaseAdapter {
		
		Context context = null;
		
		public RSVPListAdapter(Context activity) {
			super();
			
			context = activity;
		}
		
		@Override
		public int getCount() {
			return titles.length;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate (R.layout.rsvp_row, null);
			}
			
			
			ImageView img = (ImageView)v.findViewById(R.id.rsvpIcon);
			TextView tv = (TextView)v.findViewById(R.id.fontsize);
			tv.setText(titles[position]);
			tv.setTypeface(null, Typeface.BOLD);
			
			// Each of the three positions gets its own text color and icon; any other position
			// would keep whatever a recycled row last showed.
			if (position == 0) {
				tv.setTextColor(0xFF31A533);
				img.setImageResource(R.drawable.rsvp_yes_large);
			}
			
			if (position == 1) {
				tv.setTextColor(0xFFF6912C);
				img.setImageResource(R.drawable.rsvp_maybe_large);
			}
			
			if (position == 2) {
				tv.setTextColor(0xFFBD000A);
				img.setImageResource(R.drawable.rsvp_no_large);
			}
			
			v.setBackgroundResource(R.drawable.selector_white_row);
			
			return v;
		}
	}
}
