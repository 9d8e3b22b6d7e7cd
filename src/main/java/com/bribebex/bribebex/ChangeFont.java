/*
 * Shows a dialog with one row per font size and returns the chosen size to the caller as an
 * activity result. A tap stores the index through NUSA.setFont and closes with RESULT_OK.
 * Cancelling the dialog or pressing back closes with RESULT_CANCELED. activityClose puts the size
 * in the result and adds a reason.
 */
package com.bribebex.bribebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ChangeFont extends Activity {

	public static final String TAG = "ChangeFont";
	
	/**
	 * Holds the current font size when the screen opens and is replaced by the picked size;
	 * activityClose reads it.
	 */
	int size;
	ChangeFont activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = this;
		size = NUSA.getFont(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(new FontListAdapter(this), new DialogInterface.OnClickListener() {
        	
        	public void onClick(DialogInterface dialog, int whichButton) {
        		// The tapped row index picks the size from NUSA.font_sizes, so the titles array
        		// and that array must have the same order and length.
        		activity.size = NUSA.font_sizes[whichButton];

        		NUSA.setFont(activity, whichButton);
        		activity.activityClose(false,"Selected Font Size");
        	}
        });

		AlertDialog alert = builder.create();
		alert.setOnCancelListener(new AlertDialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.activityClose(true,"User Cancelled");
			}});
		alert.show();
	}

	@Override
	public void onBackPressed() {
		activityClose(true,"Back Button Pressed");
		super.onBackPressed();
	}

	public void activityClose(boolean cancelled, String reason) {
		Intent i = new Intent();

		Log.d(TAG,reason);

		// A size of zero or less turns any close into a cancel with reason Error, and the font
		// extra is then left out.
		if (size>0) {
			i.putExtra("font", size);
		} else {
			cancelled=true;
			reason = "Error";
		}
		
		if (reason!=null) {
			i.putExtra("reason", reason);
		}
		
		setResult(cancelled ? Activity.RESULT_CANCELED : Activity.RESULT_OK, i);
		finish();
	}
	
	/**
	 * Row labels by index, from smallest to largest; the order must match NUSA.font_sizes.
	 */
	static final String[] titles = new String[] { "Tiny Font",
												 "Small Font",
												 "Medium Font",
												 "Large Font",
												 "Huge Font"};
		      
	public class FontListAdapter extends BaseAdapter {
		
		Context context = null;
		
		public FontListAdapter(Context activity) {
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
				v = inflater.inflate (R.layout.font_row, null);
			}
			
			
			TextView tv = (TextView)v.findViewById(R.id.fontsize);
			tv.setText(titles[position]);
			// Each label is drawn at the size it stands for, so the list previews the sizes.
			tv.setTextSize(NUSA.font_sizes[position]);
			
			// The row whose index equals the stored font index gets the active background; every
			// other row gets the plain one.
			if (position != NUSA.getFontIndex(context)) {
				v.setBackgroundResource(R.drawable.selector_white_row);
			} else {
				v.setBackgroundResource(R.drawable.selector_active_font);
			}
			return v;
		}
	}
}
