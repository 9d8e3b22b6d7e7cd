/*
 * List screen for phone-call actions, using request code 1003 and opening CallDetailActivity for
 * each item.
 */
package com.bribebex.bribebex;

public class CallListActivity extends ActionListActivity {
	public static final String TAG = "CallListActivity";
	
	@Override
	public String listType() {
		return "phonecall";
	}

	@Override
	public int requestCode() {
		return 1003;
	}

	@Override
	Class<?> detailClass() {	
		return CallDetailActivity.class;
	}
}
