/*
 * Drives the account screens end to end under Robolectric: sign-up with its address lookup, sign
 * in, the home list and the preview fax. Host creates each started activity and hands results
 * back, and its waitFor lets background requests finish. Each test signs up a new random email, so
 * users made by earlier tests on the server do not collide. Clearing the shared preferences file
 * makes the app behave as a fresh installation for the same user or another one.
 */
package com.bribebex.bribebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home, sign in, sign up with the address check, preview fax. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

   /**
    * The first eight hex digits of a random UUID give a new address per call; the server refuses
    * an address it already has, as the last test shows.
    */
   static String email() {
      return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
   }

   @Test
   public void signUpVerifiesAddressAndTurnsHomeLoggedIn() {
      MainActivity home = Host.launch();
      SignUpActivity signUp = Host.signUp(home, email(), "100 Main St", "78701");

      assertEquals("Fax Congress: protect local jobs", Host.text(signUp, R.id.textTitle));
      assertEquals("Austin", Host.text(signUp, R.id.editTextCity));
      assertEquals("Texas", ((Spinner) signUp.findViewById(R.id.spinnerState)).getSelectedItem());
      // zipFour is filled by the address lookup that typing the zip triggers; Host.signUp waits
      // for it before pressing sign up.
      assertEquals("1234", signUp.zipFour);
      // The token that sign-up returns in its result intent is the one home has stored.
      assertEquals(shadowOf(signUp).getResultIntent().getStringExtra("token"), NUSA.getToken(home));
      // the fax signed up with counts as sent: one fax is left
      assertEquals(Arrays.asList("Take action",
            "Send | Fax your representatives (1)",
            "Sign | Add your name to a petition (1)",
            "Call | Phone your representatives (1)",
            "Meet | Meet with your representatives (2)",
            "Alerts",
            "Alert | Read the latest alerts (1)",
            "Stay informed",
            "Read | News and blog posts",
            "Reps | Your representatives and their grades",
            "Matters | Why this matters",
            "Multiply impact",
            "Share | Tell your friends about the app"),
            Host.rows((ListView) home.findViewById(R.id.mainList)));
   }

   @Test
   public void homeRowsAndMenuOpenTheirScreens() throws Exception {
      MainActivity home = Host.launch();
      Host.signUp(home, email(), "100 Main St", "78701");
      ListView list = (ListView) home.findViewById(R.id.mainList);
      // Each entry pairs a row prefix with the activity that row must start. "Alert |" is used
      // rather than "Alert" because Host.click takes the first row starting with the prefix, and
      // the "Alerts" header comes earlier in the list.
      String[][] rows = {{"Send", "FaxListActivity"}, {"Sign", "PetitionListActivity"}, {"Call", "CallListActivity"},
            {"Meet", "MeetingListActivity"}, {"Alert |", "AlertListActivity"}, {"Read", "NewsListActivity"},
            {"Reps", "RepsListActivity"}, {"Matters", "MattersListActivity"}};
      for (String[] row : rows) {
         Host.click(list, row[0]);
         Intent started = shadowOf(home).getNextStartedActivity();
         assertEquals("com.bribebex.bribebex." + row[1], started.getComponent().getClassName());
         // row[0] is the message, so a failure names the row whose intent lacks an extra.
         assertTrue(row[0], started.hasExtra("data") && started.hasExtra("type") && started.hasExtra("title"));
      }
      Host.click(list, "Meet");
      Intent meet = shadowOf(home).getNextStartedActivity();
      // The Meet row starts its list with the meeting row layout as type; its data holds the two
      // campaigns that home shows as (2).
      assertEquals(R.layout.list_row_meeting, meet.getIntExtra("type", 0));
      assertEquals(2, new JSONObject(meet.getStringExtra("data")).getJSONArray("campaigns").length());

      // The settings item leads to the sign-in screen.
      shadowOf(home).clickMenuItem(R.id.menu_settings);
      assertEquals(SignInActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
   }

   @Test
   public void signInReturnsUserAndTokenAndHomeLoadsActions() {
      String email = email();
      MainActivity first = Host.launch();
      SignUpActivity signUp = Host.signUp(first, email, "100 Main St", "78701");
      // Sign-up hands the password back in its result intent, and it is reused here to sign in as
      // the same user.
      String password = shadowOf(signUp).getResultIntent().getStringExtra("password");
      String token = NUSA.getToken(first);
      // the same user on a new installation
      first.getSharedPreferences(NUSA.PREFS_FILE, 0).edit().clear().commit();

      MainActivity home = Host.launch();
      ListView list = (ListView) home.findViewById(R.id.mainList);
      // With no stored user, home offers a "Log in" row.
      Host.click(list, "Log in");
      SignInActivity signIn = Host.next(home, SignInActivity.class);
      Host.type(signIn, R.id.editTextEmail, email);
      Host.type(signIn, R.id.editTextPassword, password);
      signIn.findViewById(R.id.buttonLogin).performClick();
      Host.finish(signIn, home);
      // Row 1 turns into "Send" only after home has reloaded the user's actions on the sign-in
      // result.
      Host.waitFor(() -> Host.rows(list).get(1).startsWith("Send"));

      // Signing in stores the same token that sign-up got, and a user record that holds the email.
      assertEquals(token, NUSA.getToken(home));
      assertTrue(NUSA.getUser(home).contains(email));
      shadowOf(home).clickMenuItem(R.id.menu_settings);
      // Settings now reopens sign in with the stored email already filled in.
      SignInActivity again = Host.next(home, SignInActivity.class);
      assertEquals(email, Host.text(again, R.id.editTextEmail));
   }

   @Test
   public void previewSendAndNoThanksReturnToSignUpWithTheirCodes() {
      MainActivity home = Host.launch();
      Host.click((ListView) home.findViewById(R.id.mainList), "Take action | Sign up");
      SignUpActivity signUp = Host.next(home, SignUpActivity.class);

      signUp.findViewById(R.id.buttonViewDetail).performClick();
      PreviewActivity preview = Host.next(signUp, PreviewActivity.class);
      assertEquals("Fax Congress: protect local jobs", Host.text(preview, R.id.textTitle));
      preview.findViewById(R.id.buttonSignUp).performClick();
      // Preview answers with 1 and RESULT_OK for sign up, and sign-up stays open so the form can
      // be finished.
      assertEquals(1, shadowOf(preview).getResultIntent().getIntExtra("data", -1));
      assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
      Host.finish(preview, signUp);
      assertFalse(signUp.isFinishing());

      signUp.findViewById(R.id.buttonViewDetail).performClick();
      preview = Host.next(signUp, PreviewActivity.class);
      preview.findViewById(R.id.buttonNoThanks).performClick();
      // "No thanks" answers with 2, and sign-up then finishes itself with RESULT_CANCELED.
      assertEquals(2, shadowOf(preview).getResultIntent().getIntExtra("data", -1));
      Host.finish(preview, signUp);
      assertTrue(signUp.isFinishing());
      assertEquals(Activity.RESULT_CANCELED, shadowOf(signUp).getResultCode());
   }

   @Test
   public void previewFetchesTheFaxWhenNotGiven() {
      // An empty intent carries no fax, so preview has to fetch it before a title appears.
      PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, new Intent()).setup().get();
      Host.waitFor(() -> Host.text(preview, R.id.textTitle).length() > 0);
      assertEquals("Fax Congress: protect local jobs", Host.text(preview, R.id.textTitle));
   }

   @Test
   public void signInNamesMissingFieldsAndRefusesBadCredentials() {
      SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, new Intent()).setup().get();
      signIn.findViewById(R.id.buttonLogin).performClick();
      // With both fields empty, a single dialog names both of them.
      String message = String.valueOf(shadowOf(Host.dialog("Please fill out")).getMessage());
      assertTrue(message, message.contains("Email") && message.contains("Password"));

      Host.type(signIn, R.id.editTextEmail, "pat");
      Host.type(signIn, R.id.editTextPassword, "secret");
      signIn.findViewById(R.id.buttonLogin).performClick();
      message = String.valueOf(shadowOf(Host.dialog("Please fill out")).getMessage());
      // "pat" is not accepted as an email, so only Email is named, while the password counts as
      // filled.
      assertTrue(message, message.contains("Email") && !message.contains("Password"));

      Host.type(signIn, R.id.editTextEmail, email());
      signIn.findViewById(R.id.buttonLogin).performClick();
      // A well-formed but unknown email passes the form check, the server refuses it, and the
      // screen stays open.
      Host.dialog("invalid");
      assertFalse(signIn.isFinishing());
   }

   @Test
   public void signUpExplainsWhatIsWrong() {
      MainActivity home = Host.launch();
      String taken = email();
      Host.signUp(home, taken, "100 Main St", "78701");
      // Clearing the preferences makes the app forget the user, so home offers sign-up again,
      // while the email stays taken on the server.
      home.getSharedPreferences(NUSA.PREFS_FILE, 0).edit().clear().commit();
      home = Host.launch();
      Host.click((ListView) home.findViewById(R.id.mainList), "Take action | Sign up");
      SignUpActivity signUp = Host.next(home, SignUpActivity.class);

      // an empty field is named
      Host.type(signUp, R.id.editTextEmail, taken);
      Host.type(signUp, R.id.editTextLast, "Lee");
      Host.type(signUp, R.id.editTextAddress, "1 Nowhere Rd");
      signUp.findViewById(R.id.buttonSignUp).performClick();
      String message = String.valueOf(shadowOf(Host.dialog("Please fill out")).getMessage());
      // Email was typed and is left out, while first name and zip are named; the city row is
      // visible here, and the city is typed into it further down.
      assertTrue(message, message.contains("First name") && message.contains("Zip") && !message.contains("Email"));
      assertEquals(View.VISIBLE, signUp.findViewById(R.id.layoutCity).getVisibility());

      // a zip the address service does not know
      Host.type(signUp, R.id.editTextZip, "99999");
      // Typing an unknown zip raises the verify dialog by itself and leaves the city empty.
      Host.dialog("Please verify that your address is correct.").dismiss();
      assertEquals("", Host.text(signUp, R.id.editTextCity));
      // signing up with it asks once, and does not verify again and again
      Host.type(signUp, R.id.editTextFirst, "Pat");
      Host.type(signUp, R.id.editTextCity, "Nowhere");
      signUp.findViewById(R.id.buttonSignUp).performClick();
      AlertDialog refused = Host.dialog("Please verify that your address is correct.");
      // until is fixed at now plus one second, so waitFor keeps the looper and background work
      // running for that second. The same dialog still being the latest shows that no further
      // lookup raised another one.
      long until = System.currentTimeMillis() + 1000;
      Host.waitFor(() -> System.currentTimeMillis() > until);
      assertSame(refused, ShadowAlertDialog.getLatestAlertDialog());

      // a zip with several cities: the first pick gives the state and keeps the city typed
      Host.type(signUp, R.id.editTextCity, "Beverly Hills");
      Host.type(signUp, R.id.editTextZip, "90210");
      Spinner state = (Spinner) signUp.findViewById(R.id.spinnerState);
      // The state arrives from the background lookup, so the test waits for it instead of
      // asserting at once.
      Host.waitFor(() -> "California".equals(state.getSelectedItem()));
      assertEquals("Beverly Hills", Host.text(signUp, R.id.editTextCity));

      // the server refuses an email that is taken
      signUp.findViewById(R.id.buttonSignUp).performClick();
      // The email signed up at the start of the test is refused by the server, and the form stays
      // open for correction.
      Host.dialog("is already registered");
      assertFalse(signUp.isFinishing());
   }
}
