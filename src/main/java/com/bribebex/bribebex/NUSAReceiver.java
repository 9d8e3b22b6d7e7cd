/*
 * Passes each received broadcast to NUSAIntentService.runIntentInService, which takes a wake lock
 * and starts the matching service, then sets the broadcast result code to OK.
 */
package com.bribebex.bribebex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NUSAReceiver extends BroadcastReceiver {
	public static final String TAG = "NUSAReceiver";

	@Override
	public final void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Log.d(TAG, "Received Action: " + action);

		NUSAIntentService.runIntentInService(context, intent);
		setResult(Activity.RESULT_OK, null, null);
	}
}
