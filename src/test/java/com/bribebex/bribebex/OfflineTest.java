/*
 * Checks how the screens behave when every request to the server fails. Home still opens, just
 * without the prefetched extras. Sign-in and fax sending show an error dialog and keep their
 * screen open. A news list shows a connection error and stays empty. The fax and article detail
 * screens and call feedback close with RESULT_CANCELED. The helper start gives each screen one
 * fixed intent. Tests that expect a screen to close poll isFinishing through Host.waitFor rather
 * than asserting right after setup.
 */
package com.bribebex.bribebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The paths the screens take when the server cannot be reached. This class runs on its own, with
 * the app's host names pointed at an address where nothing listens (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

   /**
    * Every screen started here gets type "news" and title R.string.read, and only the JSON data
    * differs; setup() runs the activity through create, start and resume before the test acts.
    */
   static <T extends Activity> T start(Class<T> type, String data) {
      Intent intent = new Intent().putExtra("type", "news").putExtra("title", R.string.read).putExtra("data", data);
      return Robolectric.buildActivity(type, intent).setup().get();
   }

   @Test
   public void startStillOpensHomeWithoutPrefetchedData() {
      MainActivity home = Host.launch();
      assertNull(home.getIntent().getStringExtra("previewFax"));
      assertNull(home.getIntent().getStringExtra("news_and_blogs"));
      // Index 1 is the log-in row, the same text the online start shows, so losing the prefetch
      // does not change the logged-out menu.
      assertEquals("Log in | Already signed up? Log in to see your actions",
            Host.rows((ListView) home.findViewById(R.id.mainList)).get(1));
   }

   @Test
   public void signInSaysItCannotLogIn() {
      SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, new Intent()).setup().get();
      Host.type(signIn, R.id.editTextEmail, "pat@example.org");
      Host.type(signIn, R.id.editTextPassword, "secret");
      signIn.findViewById(R.id.buttonLogin).performClick();
      Host.dialog("Unable to Log you in");
      assertFalse(signIn.isFinishing());
   }

   @Test
   public void aListThatCannotLoadShowsConnectionError() {
      // Unlike start, type is the layout id rather than the string "news", and data is empty.
      Intent intent = new Intent().putExtra("type", R.layout.list_row_news).putExtra("title", R.string.read).putExtra("data", "");
      NewsListActivity news = Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
      Host.dialog("Connection Error");
      // The adapter holds zero rows and the action bar's refreshing flag is off, so a failed load
      // leaves neither rows nor a running refresh.
      assertEquals(0, news.list.getAdapter().getCount());
      assertFalse(news.getActionBarHelper().refreshing);
   }

   @Test
   public void detailsThatCannotLoadCloseWithTheirReason() {
      // This fax data has only id and title, and the expected reason extra is "Failed to Retrieve
      // Fax"; the article below expects "Article did not Load".
      FaxDetailActivity fax = start(FaxDetailActivity.class, "{\"id\":\"102\",\"title\":\"A fax\"}");
      Host.waitFor(fax::isFinishing);
      assertEquals(Activity.RESULT_CANCELED, shadowOf(fax).getResultCode());
      assertEquals("Failed to Retrieve Fax", shadowOf(fax).getResultIntent().getStringExtra("reason"));

      NewsDetailActivity article = start(NewsDetailActivity.class, "{\"id\":\"11\",\"title\":\"An article\"}");
      Host.waitFor(article::isFinishing);
      assertEquals("Article did not Load", shadowOf(article).getResultIntent().getStringExtra("reason"));
   }

   @Test
   public void aFaxThatCannotBeSentKeepsTheScreenOpen() {
      // Unlike the detail test above, this data also carries bodies and talking_points arrays.
      FaxDetailActivity fax = start(FaxDetailActivity.class,
            "{\"id\":\"102\",\"title\":\"A fax\",\"bodies\":[\"Body\"],\"talking_points\":[\"Point\"]}");
      fax.findViewById(R.id.buttonSendFax).performClick();
      Host.dialog("We were unable to send the message");
      assertFalse(fax.isFinishing());
   }

   @Test
   public void callFeedbackThatCannotBeSentClosesAsFailed() {
      CallFeedbackActivity feedback = start(CallFeedbackActivity.class, "{\"id\":\"301\"}");
      Host.type(feedback, R.id.editTextOther, "They listened");
      feedback.findViewById(R.id.buttonSendFeedback).performClick();
      Host.waitFor(feedback::isFinishing);
      assertEquals(Activity.RESULT_CANCELED, shadowOf(feedback).getResultCode());
      // Passes whether the result intent has no extras at all or has extras without "reason", so a
      // failed feedback closes with no reason attached.
      assertTrue(shadowOf(feedback).getResultIntent().getExtras() == null
            || !shadowOf(feedback).getResultIntent().hasExtra("reason"));
   }
}
