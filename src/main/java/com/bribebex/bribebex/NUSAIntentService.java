package com.bribebex.bribebex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class NUSAIntentService extends IntentService {
	public NUSAIntentService() {
		super(TAG);
	}

	public static final String TAG = "NUSAIntentService";

	static final Object LOCK = NUSAIntentService.class;
	static PowerManager.WakeLock sWakeLock;

	/**
	 * A partial wake lock, created once under LOCK, keeps the device awake until the service runs.
	 * Actions containing "c2dm" or "gcm" go to GCMIntentService, and all others come here; each
	 * service releases one acquire per intent it handles.
	 */
	static void runIntentInService(Context context, Intent intent) {
		synchronized (LOCK) {
			if (sWakeLock == null) {
				// This is the first time this method is called; create a
				// WakeLock.
				PowerManager pm = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"my_wakelock");
			}
		}

		sWakeLock.acquire();

		final String action = intent.getAction();
		Log.d(TAG, "Received Action: " + action);

		if (action.contains("c2dm")
				|| action.contains("gcm"))
			intent.setClassName(context, GCMIntentService.class.getName());
		else
			intent.setClassName(context, NUSAIntentService.class.getName());
		context.startService(intent);
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		synchronized (LOCK) {
			// Each intent handled here releases one acquire made in runIntentInService.
			sWakeLock.release();
		}
	}
}
