package com.bribebex.bribebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part for the tests and the start: launches the app from the launcher intent,
 * creates each activity that an activity starts, hands results back, and lets time pass.
 */
public class Host {

   /** Lets the main looper and the app's background work run until done holds, for 20 s at most. */
   public static void waitFor(BooleanSupplier done) {
      long end = System.currentTimeMillis() + 20000;
      while (!done.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      }
   }

   /** Starts the launcher activity and returns the home screen it hands over to. */
   public static MainActivity launch() {
      Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
      Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
      return next(splash, MainActivity.class);
   }

   /** Creates the activity that from started next (waiting for it), as the system would. */
   public static <T extends Activity> T next(Activity from, Class<T> type) {
      Intent[] started = new Intent[1];
      waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
      if (!started[0].getComponent().getClassName().equals(type.getName())) {
         throw new AssertionError("started " + started[0].getComponent());
      }
      return Robolectric.buildActivity(type, started[0]).setup().get();
   }

   /** Hands a finished activity's result back to the activity that started it. */
   public static void finish(Activity child, Activity parent) {
      waitFor(child::isFinishing);
      Intent request = shadowOf(parent).peekNextStartedActivityForResult().intent;
      shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
   }

   /** The texts a user sees in each row of the list: the row's title and subtitle. */
   public static List<String> rows(ListView list) {
      List<String> rows = new ArrayList<String>();
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
         View row = list.getAdapter().getView(i, null, list);
         String text = ((TextView) row.findViewById(R.id.rowText)).getText().toString();
         TextView sub = (TextView) row.findViewById(R.id.rowSubtext);
         rows.add(sub == null ? text : text + " | " + sub.getText());
      }
      return rows;
   }
}
