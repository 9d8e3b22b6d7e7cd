/*
 * Configures the action list for petitions: list type "petition", request code 1004, and
 * PetitionDetailActivity as the detail screen.
 */
package com.bribebex.bribebex;

public class PetitionListActivity extends ActionListActivity {
	public static final String TAG="PetitionListActivity";

	@Override
	public String listType() {
		return "petition";
	}

	@Override
	public int requestCode() {
		return 1004;
	}

	@Override
	Class<?> detailClass() {
		return PetitionDetailActivity.class;
	}
}
