/*
 * List screen for fax actions, using request code 1002 and opening FaxDetailActivity for each
 * item.
 */
package com.bribebex.bribebex;

public class FaxListActivity extends ActionListActivity {

	public static final String TAG = "FaxListActivity";
	
	@Override
	public String listType() {
		return "fax";
	}

	@Override
	public int requestCode() {
		return 1002;
	}

	@Override
	Class<?> detailClass() {
		return FaxDetailActivity.class;
	}

}
