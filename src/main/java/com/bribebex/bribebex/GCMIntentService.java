/*
 * Turns push messages delivered through the GCM base service into a single status-bar notification
 * that opens the splash screen. Registration, unregistration and errors are only logged, and
 * onRecoverableError asks for a retry for just one error id. After the base class has dispatched
 * each intent, onHandleIntent releases a wake lock that is shared through NUSAIntentService under
 * its LOCK monitor.
 */
package com.bribebex.bribebex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

   final String TAG = "GCM";

   @Override
   public void onHandleIntent(Intent intent) {
      // The base class dispatches to the callbacks below first, so the wake lock is held until
      // that handling has returned.
      super.onHandleIntent(intent);
      // NUSAReceiver acquired NUSAIntentService's wake lock for this intent
      synchronized (NUSAIntentService.LOCK) {
         // Releasing inside the monitor on LOCK serialises this call with any other code that
         // synchronizes on the same object.
         NUSAIntentService.sWakeLock.release();
      }
   }

   @Override
   public void onRegistered(Context context, String regId) {
      Log.d(TAG, "Registered: " + regId);
   }

   @Override
   public void onUnregistered(Context context, String regId) {
      Log.d(TAG, "Unregistered: " + regId);
   }

   @Override
   public void onMessage(Context context, Intent intent) {
      // data sent by the server
      Log.d(TAG, "Message: " + intent.getExtras());
      Context ctx = getApplicationContext();
      NotificationManager  notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      int icon = R.drawable.icon_logo;
      CharSequence tickerText = "Advocacy Alert";
      long when = System.currentTimeMillis();

      // The notification starts from the older constructor, which sets the icon, ticker and time;
      // the builder below adds the title, text and tap action.
      Notification notification = new Notification(icon, tickerText, when);
      CharSequence contentTitle = "Advocacy Alert";
      // Comes from the "message" extra and is null when the server sent no such key.
      CharSequence contentText = intent.getStringExtra("message");

      Intent notificationIntent = new Intent(this, SplashActivity.class);
      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                  Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                  Intent.FLAG_ACTIVITY_TASK_ON_HOME);
      // Request code 0 and no PendingIntent flags; tapping starts SplashActivity in a fresh task
      // because of the flags added above.
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      notification = Notification.Builder.recoverBuilder(ctx, notification).setContentTitle(contentTitle)
            .setContentText(contentText).setContentIntent(contentIntent).build();

      // The id is always 1, so each new message replaces the notification shown for the previous
      // one instead of stacking.
      notificationManager.notify(1 , notification);
   }

   @Override
   public void onError(Context context, String errorId) {
      Log.d(TAG, "Error: " + errorId);
   }

   @Override
   public boolean onRecoverableError(Context context, String errorId) {
      // decide if retry is needed
      Log.d(TAG, "Recover: " + errorId);
      // Only this exact id gives true; any other id, including null, gives false and no retry.
      return "SERVICE_NOT_AVAILABLE".equals(errorId);
   }

}
