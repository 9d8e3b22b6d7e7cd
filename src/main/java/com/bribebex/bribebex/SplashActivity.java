/*
 * Shows a splash screen for about 1.5 seconds while it checks the GCM registration and loads JSON
 * strings over HTTP, then opens MainActivity with them. onCreate requests a GCM ID if none is
 * stored, starts a timer that moves the progress bar, and starts the news download and then either
 * the actions or the preview-fax download. onStart reads the user. The download callbacks store
 * their results in fields, and goToMain later copies whichever of those fields are set into the
 * intent.
 */
package com.bribebex.bribebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.android.gcm.GCMRegistrar;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
	final String TAG 				= "SPLASH";
	final String SENDER_ID 			= "YOUR_GCM_SENDER_ID";
	
	private ProgressBar progressBar;
	private Timer updateTimer;
	/**
	 * Counts timer ticks from 0, not bytes downloaded, and keeps rising past 100 until the timer
	 * stops.
	 */
	int currentProgress = 0;
	private String news;
	private String actions;
	private String user;
	private String previewFax;
	
	SplashActivity activity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		activity = this;
		
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		// An empty ID means no registration is stored, so one is requested. The new ID is not
		// awaited here.
		if (regId.equals("")) {
			Log.d(TAG, "Registering for ID: "+SENDER_ID);
			GCMRegistrar.register(this, SENDER_ID);
		} else {
			Log.d(TAG, "Already registered: "+regId);
		}
		
		this.progressBar = ((ProgressBar)this.findViewById(R.id.progressBar));
		progressBar.setMax(100);
		currentProgress = 0;
		progressBar.setProgress(currentProgress);
		
		// A new instance has no timer yet, so this only cancels one left by an earlier onCreate on
		// the same object.
		if (updateTimer!=null) {
			updateTimer.cancel();
			updateTimer.purge();
		}
		// Advance the progress bar one step every 10 ms
		updateTimer = new Timer();
        updateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				updateTimerTick();
			}
		}
        , 0, 10);

		getNews();
		getActions();
	}
	
	/**
	 * TimerTask runs on the Timer's own thread, so each tick is moved to the UI thread before it
	 * touches the view.
	 */
	public void updateTimerTick() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateProgressBar();
			}
		});
	}
	
	public void updateProgressBar() {
		currentProgress++;
		progressBar.setProgress(currentProgress);
		// The bar passes its maximum on the 101st tick, so at 10 ms per tick the splash shows for
		// about one second, then waits another 500 ms before leaving. Ticks already queued when the
		// timer stops pass by, so the home screen opens once.
		if (currentProgress==101) {
			updateTimer.cancel();
			updateTimer.purge();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// A splash that was closed leaves the start to no one, and one that was turned
					// to its new instance.
					if (!isFinishing() && !isChangingConfigurations()) goToMain();
				}
			}, 500);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs each time the activity starts, so the user is read before the delayed goToMain
		// copies it.
		user = NUSA.getUser(this);
	}
	
	public void getNews() {
		HttpJSONTask httpJSONTask = new HttpJSONTask();
	    httpJSONTask.setTaskHandler( new HttpJSONTask.HttpJSONTaskHandler() {
			@Override
			public void taskSuccessful(String jsonResult) {
				news = jsonResult;
				Log.d(TAG, "NEWS: "+news);
			}

			@Override
			public void taskProgress(int progress) {
				// The news download fills the first half of the bar, for example 60 percent gives
				// 30.
				progressBar.setProgress(progress/2);
			}

			@Override
			public void taskFailed() {
			}
	    });
	    httpJSONTask.execute(new String[]{"https://www.bribebex.com/restful_apps/articles/"});
	}
	
	public void getActions() {
		String token = NUSA.getToken(this);
		// A missing token picks the preview fax instead of the actions, so only one of previewFax
		// and actions is set here.
		if (token==null) {
			Log.d(TAG, "Get Preview");
			getPreviewFax();
		} else {
			Log.d(TAG, "Get Actions");
			HttpJSONTask httpJSONTask = new HttpJSONTask();
			httpJSONTask.setTaskHandler( new HttpJSONTask.HttpJSONTaskHandler() {
				@Override
				public void taskSuccessful(String jsonResult) {
					progressBar.setProgress(100);
					actions = jsonResult;
				}
	
				@Override
				public void taskProgress(int progress) {
					// The actions download fills the second half, for example 60 percent gives 80.
					progressBar.setProgress((progress/2)+50);
				}
	
				@Override
				public void taskFailed() {
				}
			});
			httpJSONTask.execute(new String[]{"https://www.bribebex.com/restful_apps/actions/"});
		}
	}
	
	public void getPreviewFax() {
		HttpJSONTask httpJSONTask = new HttpJSONTask();
		httpJSONTask.setTaskHandler( new HttpJSONTask.HttpJSONTaskHandler() {
			@Override
			public void taskSuccessful(String jsonResult) {
				progressBar.setProgress(100);
				previewFax = jsonResult;
				Log.d(TAG, "Received Fax: "+jsonResult);
			}

			@Override
			public void taskProgress(int progress) {
				progressBar.setProgress((progress/2)+50);
			}

			@Override
			public void taskFailed() {
			}
		});
		Log.d(TAG, "https://www.bribebex.com/restful_apps/actions/faxes/first/");
		httpJSONTask.execute(new String[]{"https://www.bribebex.com/restful_apps/actions/faxes/first/"});
	}
	
    /**
     * Extras are added only for non-null fields, so a download that failed or had not finished by
     * then is left out. finish() then closes the splash.
     */
    private void goToMain() {
    	Log.d(TAG, "Go To Main");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent toMain = new Intent(getApplicationContext(), MainActivity.class);
				if (news!=null) { toMain.putExtra("news_and_blogs", news); }
				if (previewFax!=null) { toMain.putExtra("previewFax", previewFax); }
				if (actions!=null) { toMain.putExtra("actions_and_info", actions); }
				if (user!=null) { toMain.putExtra("user", user); }
				startActivity(toMain);
				finish();
			}});
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the result and its extras.
		Log.d(TAG, "Request: "+requestCode+" Result: "+resultCode+" Extras: "+data.getExtras().toString());
	}
}
