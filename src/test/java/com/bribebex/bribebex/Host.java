package com.bribebex.bribebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
      shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
   }

   /** Clicks the list row whose text (as rows() gives it) starts with text. */
   public static void click(ListView list, String text) {
      List<String> rows = rows(list);
      for (int i = 0; i < rows.size(); i++) {
         if (rows.get(i).startsWith(text)) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            return;
         }
      }
      throw new AssertionError("no row " + text + " in " + rows);
   }

   public static String text(Activity activity, int id) {
      return ((TextView) activity.findViewById(id)).getText().toString();
   }

   public static void type(Activity activity, int field, String text) {
      ((EditText) activity.findViewById(field)).setText(text);
   }

   /** Waits for an alert dialog whose title or message contains text, and returns it. */
   public static AlertDialog dialog(String text) {
      waitFor(() -> {
         AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
         return d != null && d.isShowing() && (String.valueOf(shadowOf(d).getTitle()).contains(text)
               || String.valueOf(shadowOf(d).getMessage()).contains(text));
      });
      return ShadowAlertDialog.getLatestAlertDialog();
   }

   /** Signs a new user up from home's "Take action" row; returns the finished sign-up screen. */
   public static SignUpActivity signUp(MainActivity home, String email, String address, String zip) {
      ListView list = (ListView) home.findViewById(R.id.mainList);
      click(list, "Take action | Sign up");
      SignUpActivity signUp = next(home, SignUpActivity.class);
      type(signUp, R.id.editTextEmail, email);
      type(signUp, R.id.editTextFirst, "Pat");
      type(signUp, R.id.editTextLast, "Lee");
      type(signUp, R.id.editTextAddress, address);
      type(signUp, R.id.editTextZip, zip);
      waitFor(() -> signUp.zipFour != null);
      signUp.findViewById(R.id.buttonSignUp).performClick();
      dialog("Success").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
      finish(signUp, home);
      waitFor(() -> rows(list).get(1).startsWith("Send"));
      return signUp;
   }

   /** The texts a user sees in each row of the list: the row's title and subtitle. */
   public static List<String> rows(ListView list) {
      List<String> rows = new ArrayList<String>();
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
         View row = list.getAdapter().getView(i, null, list);
         String text = ((TextView) row.findViewById(R.id.rowText)).getText().toString();
         TextView sub = (TextView) row.findViewById(R.id.rowSubtext);
         TextView count = (TextView) row.findViewById(R.id.countText);
         rows.add((sub == null ? text : text + " | " + sub.getText())
               + (count == null || count.length() == 0 ? "" : " (" + count.getText() + ")"));
      }
      return rows;
   }
}
