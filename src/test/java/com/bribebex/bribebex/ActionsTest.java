/*
 * Tests each action type from its list to its detail and on to completion, using a newly signed-up
 * user whose home counts show one fax, petition and call and two meetings. Sending, signing,
 * feedback or removal takes an item off its list, and the list finishes itself once it is empty.
 * On that result home reloads its rows from the server, so most checks wait on home's rows rather
 * than assert at once. The helpers open a home row and read list rows, single row fields and the
 * HTML a detail loaded.
 */
package com.bribebex.bribebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The action lists, their detail screens, feedback, RSVP and delete. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

   /**
    * Host.signUp returns only once home shows the actions, and each call makes a new user.
    */
   static MainActivity home() {
      MainActivity home = Host.launch();
      Host.signUp(home, AccountTest.email(), "100 Main St", "78701");
      return home;
   }

   /**
    * Host.click takes the first row whose text starts with row, so row must be a prefix that no
    * earlier row shares.
    */
   static <T extends ItemListActivity> T open(MainActivity home, String row, Class<T> type) {
      Host.click((ListView) home.findViewById(R.id.mainList), row);
      return Host.next(home, type);
   }

   static List<String> rows(ItemListActivity list) {
      return Host.rows(list.list);
   }

   static String page(Activity activity) {
      // The detail screens put their HTML into the web view with loadDataWithBaseURL, and the data
      // of the last such call is the page shown.
      return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
   }

   @Test
   public void faxDetailLoadsAndSendingRemovesItEverywhere() {
      MainActivity home = home();
      FaxListActivity faxes = open(home, "Send", FaxListActivity.class);
      // The only fax row reads title, then date, as Host.rows joins them.
      assertEquals(Arrays.asList("Fax your governor about spending | Dec 3, 2026"), rows(faxes));

      Host.click(faxes.list, "Fax your governor");
      FaxDetailActivity fax = Host.next(faxes, FaxDetailActivity.class);
      // Recipient and body come from a fetch after the screen opens, hence the wait.
      Host.waitFor(() -> Host.text(fax, R.id.textRecipient).contains("Gov. Eve Stone"));
      assertTrue(Host.text(fax, R.id.textRecipient).startsWith("FAX RECIPIENT:"));
      assertTrue(page(fax).contains("Dear <i>Governor</i>,") && page(fax).contains("Please balance the budget."));

      fax.findViewById(R.id.buttonSendFax).performClick();
      // Dismissing the sent dialog finishes the detail, and with its only fax gone the list
      // finishes too.
      Host.dialog("The message has been sent.").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
      Host.finish(fax, faxes);
      assertTrue(faxes.isFinishing());
      Host.finish(faxes, home);
      // the Send row fades out once the server has no fax left for this user
      ListView list = (ListView) home.findViewById(R.id.mainList);
      // Row 0 is the "Take action" header, so row 1 is the first action; once the fax is done, the
      // petition row moves up into it.
      Host.waitFor(() -> !Host.rows(list).get(1).startsWith("Send"));
      assertEquals("Sign | Add your name to a petition (1)", Host.rows(list).get(1));
   }

   @Test
   public void signingNoThanksAndLongPressEmptyTheListsUntilAllIsDone() {
      MainActivity home = home();
      ListView list = (ListView) home.findViewById(R.id.mainList);
      PetitionListActivity petitions = open(home, "Sign", PetitionListActivity.class);
      Host.click(petitions.list, "Sign: clean water");
      PetitionDetailActivity petition = Host.next(petitions, PetitionDetailActivity.class);
      Host.waitFor(() -> Host.text(petition, R.id.textRecipient).contains("PETITION RECIPIENT:"));
      assertTrue(page(petition).contains("We ask for safe drinking water."));
      petition.findViewById(R.id.buttonSignPetition).performClick();
      Host.dialog("The message has been sent.").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
      Host.finish(petition, petitions);
      assertTrue(petitions.isFinishing());
      Host.finish(petitions, home);

      FaxListActivity faxes = open(home, "Send", FaxListActivity.class);
      Host.click(faxes.list, "Fax your governor");
      FaxDetailActivity fax = Host.next(faxes, FaxDetailActivity.class);
      Host.waitFor(() -> Host.text(fax, R.id.textRecipient).length() > 0);
      // "No thanks" removes the fax as sending does, but without the sent dialog.
      fax.findViewById(R.id.buttonNoThanks).performClick();
      Host.finish(fax, faxes);
      // The list finishes only after the removal comes back, hence a wait instead of an assert.
      Host.waitFor(faxes::isFinishing);
      Host.finish(faxes, home);

      for (Class<? extends ItemListActivity> type : Arrays.asList(CallListActivity.class, MeetingListActivity.class)) {
         // Calls and meetings are both emptied by long-pressing their first row until the list
         // finishes itself.
         ItemListActivity actions = open(home, type == CallListActivity.class ? "Call" : "Meet", type);
         while (!actions.isFinishing()) {
            int before = actions.list.getAdapter().getCount();
            View first = actions.list.getAdapter().getView(0, null, actions.list);
            // The listener is called directly with a new row view, as a long press at position 0
            // would call it.
            actions.list.getOnItemLongClickListener().onItemLongClick(actions.list, first, 0, 0);
            Host.dialog("Remove this action from your list?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // before is read afresh each round, so each wait ends when that removal lands; at a
            // count of zero the list finishes, which ends the loop.
            Host.waitFor(() -> actions.list.getAdapter().getCount() < before);
         }
         Host.finish(actions, home);
      }
      // home reloads from the server, which has none of them left
      Host.waitFor(() -> Host.rows(list).get(1).startsWith("All done!"));
      // With every action gone, the take-action section is its header plus "All done!", so
      // "Alerts" becomes the third row.
      assertEquals("Alerts", Host.rows(list).get(2));
   }

   @Test
   public void callNowDialsAndFeedbackCompletesTheCall() {
      MainActivity home = home();
      CallListActivity calls = open(home, "Call", CallListActivity.class);
      Host.click(calls.list, "Call about the farm bill");
      CallDetailActivity call = Host.next(calls, CallDetailActivity.class);
      Host.waitFor(() -> Host.text(call, R.id.textRecipient).startsWith("Sen. Ann Rivera"));
      assertTrue(Host.text(call, R.id.textRecipient).contains("Washington office"));
      assertTrue(Host.text(call, R.id.textPhoneNumber).startsWith("Call Now: "));

      call.findViewById(R.id.buttonCallNow).performClick();
      Intent dial = shadowOf(call).getNextStartedActivity();
      // Call Now dials at once with ACTION_CALL, and the number goes into the tel URI as digits
      // only.
      assertEquals(Intent.ACTION_CALL, dial.getAction());
      assertEquals("tel:2025550101", dial.getDataString());

      call.findViewById(R.id.buttonMadeCall).performClick();
      CallFeedbackActivity feedback = Host.next(call, CallFeedbackActivity.class);
      feedback.findViewById(R.id.buttonSendFeedback).performClick();
      // Sending feedback with no answer chosen is refused with a dialog; picking an answer first
      // lets it through.
      Host.dialog("Nothing to send").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
      feedback.findViewById(R.id.radioBusy).performClick();
      feedback.findViewById(R.id.buttonSendFeedback).performClick();
      Host.finish(feedback, call);
      Host.finish(call, calls);
      // Feedback completes the call, which finishes the detail and then the list it was the only
      // call of.
      assertTrue(calls.isFinishing());
      Host.finish(calls, home);
      // Row 3 held the Call row after sign-up, and the wait ends when home's reload has dropped
      // it.
      Host.waitFor(() -> !Host.rows((ListView) home.findViewById(R.id.mainList)).get(3).startsWith("Call"));
   }

   @Test
   public void meetingsRsvpAndFeedback() {
      MainActivity home = home();
      MeetingListActivity meetings = open(home, "Meet", MeetingListActivity.class);
      assertEquals(Arrays.asList("Town hall with Rep. Nguyen", "Coffee with Sen. Rivera"),
            Arrays.asList(rowText(meetings, 0, R.id.rowText), rowText(meetings, 1, R.id.rowText)));
      // The first meeting is upcoming and shows its RSVP; the second shows a feedback prompt in
      // the same view.
      assertEquals("CURRENT RSVP: None", rowText(meetings, 0, R.id.rowRSVP));
      assertEquals("How did it go? Leave feedback", rowText(meetings, 1, R.id.rowRSVP));
      assertEquals("Austin, TX 78701", rowText(meetings, 0, R.id.rowWhere));

      Host.click(meetings.list, "Town hall");
      MeetingDetailActivity meeting = Host.next(meetings, MeetingDetailActivity.class);
      Host.waitFor(() -> meeting.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
      assertTrue(Host.text(meeting, R.id.textWhere).contains("City Library\r\n100 Main St\r\nAustin, TX 78701"));
      assertTrue(Host.text(meeting, R.id.textWhere).endsWith("5125550199"));
      assertEquals("1. Jobs first.\n2. Protect the budget.", Host.text(meeting, R.id.textTalkingPoints));
      assertEquals("Bring a friend.", Host.text(meeting, R.id.textNotes));
      assertTrue(Host.text(meeting, R.id.textWhen).contains("@"));

      meeting.findViewById(R.id.addCalendarButton).performClick();
      Intent calendar = shadowOf(meeting).getNextStartedActivity();
      assertEquals(Intent.ACTION_EDIT, calendar.getAction());
      // The calendar entry spans one hour, and its repeat rule stops after one occurrence.
      assertEquals(3600 * 1000L, calendar.getLongExtra("endTime", 0) - calendar.getLongExtra("beginTime", 0));
      assertTrue(calendar.getStringExtra("rrule").endsWith(";COUNT=1"));
      meeting.findViewById(R.id.getDirectionsButton).performClick();
      // Directions use the street, city, state and zip of the meeting as the destination.
      assertTrue(shadowOf(meeting).getNextStartedActivity().getDataString().contains("daddr=100 Main St Austin, TX 78701"));

      meeting.findViewById(R.id.rsvpLayout).performClick();
      ChangeRSVP rsvp = Host.next(meeting, ChangeRSVP.class);
      rsvp.findViewById(R.id.radioMaybe).performClick();
      Host.finish(rsvp, meeting);
      // The detail shows the new RSVP in capitals as soon as the picker returns.
      assertEquals("MAYBE", Host.text(meeting, R.id.textRSVP));
      meeting.onBackPressed();
      Host.finish(meeting, meetings);
      // The list row shows it in title case, and only after going back to the list.
      Host.waitFor(() -> rowText(meetings, 0, R.id.rowRSVP).equals("CURRENT RSVP: Maybe"));

      Host.click(meetings.list, "Coffee");
      // The row of a past meeting opens feedback instead of the detail.
      MeetingFeedbackActivity feedback = Host.next(meetings, MeetingFeedbackActivity.class);
      Host.type(feedback, R.id.editTextOther, "Short but useful");
      feedback.findViewById(R.id.buttonSendFeedback).performClick();
      Host.finish(feedback, meetings);
      // The meeting with sent feedback leaves the list at once, without a reload.
      assertEquals(1, meetings.list.getAdapter().getCount());
      meetings.refreshData();
      // A new fetch shows that the server dropped it too; jsonData is the list's raw data.
      Host.waitFor(() -> !meetings.jsonData.contains("Coffee"));
   }

   static String rowText(ItemListActivity list, int position, int id) {
      View row = list.list.getAdapter().getView(position, null, list.list);
      // Each call inflates a new row from the adapter, so it reads what the adapter binds now.
      return ((TextView) row.findViewById(id)).getText().toString();
   }

   @Test
   public void alertDetailLoadsItsBody() {
      MainActivity home = home();
      AlertListActivity alerts = open(home, "Alert |", AlertListActivity.class);
      // Alert rows show their date in rowWhen.
      assertEquals("Dec 10, 2026", rowText(alerts, 0, R.id.rowWhen));
      Host.click(alerts.list, "Vote on the budget");
      AlertDetailActivity alert = Host.next(alerts, AlertDetailActivity.class);
      // The wait is for any page to load, since the body arrives by a fetch.
      Host.waitFor(() -> shadowOf((WebView) alert.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
      assertTrue(page(alert).contains("The budget vote is on Thursday."));
   }
}
