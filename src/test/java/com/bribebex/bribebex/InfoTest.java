/*
 * Tests the information screens and app-wide features: news, representatives, the matters pages,
 * font size, sharing, the refresh indicator and push messages. Screens that need no user are
 * launched from home or with hand-built intents, while reps need a signed-up user because the list
 * follows the user's state. Shares are read through the chooser intent and links through their
 * clickable spans. Push is checked through deliver, which does the system's part of broadcasting
 * the push intent and running the service the receiver starts.
 */
package com.bribebex.bribebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** News, representatives, matters, font size, share, refresh and push. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

   /**
    * Each share goes through a chooser, and the actual share intent rides in its EXTRA_INTENT.
    */
   static Intent shared(Activity from) {
      Intent chooser = shadowOf(from).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
   }

   /** Clicks the link of a text view, as a tap on it would. */
   static Intent tap(Activity activity, View parent, int id) {
      TextView view = (TextView) parent.findViewById(id);
      ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
      // The started intent is recorded on the activity, not the view, so activity must be the one
      // that shows parent.
      return shadowOf(activity).getNextStartedActivity();
   }

   @Test
   public void newsListOpensAnArticleThatLoadsItsBodyAndShares() {
      MainActivity home = Host.launch();
      Host.click((ListView) home.findViewById(R.id.mainList), "Read");
      NewsListActivity news = Host.next(home, NewsListActivity.class);
      // The list opens with no data of its own and fetches it; a count of 2 marks that fetch as
      // done.
      Host.waitFor(() -> news.list.getAdapter().getCount() == 2);
      // Each row reads title, then date and author.
      assertEquals(Arrays.asList("Budget talks resume | Dec 12, 2026 by Staff", "Why calls still matter | Dec 8, 2026 by Jo Park"),
            Host.rows(news.list));

      Host.click(news.list, "Why calls");
      NewsDetailActivity article = Host.next(news, NewsDetailActivity.class);
      // The byline is set at once from the row's data, while the body arrives later and is waited
      // for.
      assertEquals("by Jo Park", Host.text(article, R.id.textName));
      Host.waitFor(() -> ActionsTest.page(article).contains("Offices count every call they get"));
      shadowOf(article).clickMenuItem(R.id.menu_share);
      Intent share = shared(article);
      assertEquals("Why calls still matter", share.getStringExtra(Intent.EXTRA_SUBJECT));
      // The share text is the title followed by the article's link.
      assertEquals("Why calls still matter https://civic-actions.example/blog/12", share.getStringExtra(Intent.EXTRA_TEXT));

      // the list keeps the fetched article, so a second open skips the fetch and still shares
      article.onBackPressed();
      Host.finish(article, news);
      Host.click(news.list, "Why calls");
      NewsDetailActivity again = Host.next(news, NewsDetailActivity.class);
      shadowOf(again).clickMenuItem(R.id.menu_share);
      // The link is still in the share text, so it was kept along with the stored article.
      assertEquals("Why calls still matter https://civic-actions.example/blog/12", shared(again).getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void repsFollowTheUsersStateAndOpenTheirLinks() {
      MainActivity home = Host.launch();
      Host.signUp(home, AccountTest.email(), "100 Main St", "78701");
      Host.click((ListView) home.findViewById(R.id.mainList), "Reps");
      RepsListActivity reps = Host.next(home, RepsListActivity.class);
      // Five rows, with section headers at 0 and 3 and representatives in the other places.
      Host.waitFor(() -> reps.list.getAdapter().getCount() == 5);
      View ann = reps.list.getAdapter().getView(1, null, reps.list);
      assertEquals("FEDERAL", ActionsTest.rowText(reps, 0, R.id.rowText));
      assertEquals("Ann Rivera", ((TextView) ann.findViewById(R.id.rowName)).getText().toString());
      assertEquals("A", ((TextView) ann.findViewById(R.id.rowGrade)).getText().toString());
      assertEquals("Democratic", ((TextView) ann.findViewById(R.id.textParty)).getText().toString());
      assertEquals("STATE", ActionsTest.rowText(reps, 3, R.id.rowText));
      // The state representative in the last row hides its grade view.
      assertEquals(View.GONE, reps.list.getAdapter().getView(4, null, reps.list).findViewById(R.id.rowGrade).getVisibility());

      // a header row opens nothing
      reps.list.performItemClick(reps.list.getAdapter().getView(0, null, reps.list), 0, 0);
      assertNull(shadowOf(reps).getNextStartedActivity());
      // Position 1 is a representative, so this click starts the detail.
      reps.list.performItemClick(ann, 1, 1);
      RepsDetailActivity rep = Host.next(reps, RepsDetailActivity.class);
      // The scroll view turns visible once the detail's fetch is done.
      Host.waitFor(() -> rep.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
      assertEquals("Texas", Host.text(rep, R.id.rowDistrict));
      assertEquals("Votes for local jobs.", Host.text(rep, R.id.textGradeSummary));
      LinearLayout offices = (LinearLayout) rep.findViewById(R.id.offices);
      // One child view is added per office.
      assertEquals(2, offices.getChildCount());
      assertEquals("https://rivera.senate.example", tap(rep, rep.getWindow().getDecorView(), R.id.textWebLink).getDataString());
      assertTrue(tap(rep, rep.getWindow().getDecorView(), R.id.textTwitterLink).getDataString().contains("annrivera"));
      assertTrue(tap(rep, offices.getChildAt(1), R.id.textWhere).getDataString().contains("300 Congress Ave"));
      Intent dial = tap(rep, offices.getChildAt(1), R.id.textPhone);
      // Office phones open the dialer with ACTION_DIAL, unlike the call action's ACTION_CALL, so
      // nothing is dialled without the user.
      assertEquals(Intent.ACTION_DIAL, dial.getAction());
      assertEquals("tel:5125550102", dial.getDataString());

      // another user, another state
      home.getSharedPreferences(NUSA.PREFS_FILE, 0).edit().clear().commit();
      MainActivity other = Host.launch();
      // A zip in another state gives a different list, four rows here.
      Host.signUp(other, AccountTest.email(), "1 Market St", "94103");
      Host.click((ListView) other.findViewById(R.id.mainList), "Reps");
      RepsListActivity caReps = Host.next(other, RepsListActivity.class);
      Host.waitFor(() -> caReps.list.getAdapter().getCount() == 4);
      View mia = caReps.list.getAdapter().getView(1, null, caReps.list);
      assertEquals("Mia Chen", ((TextView) mia.findViewById(R.id.rowName)).getText().toString());

      // a grade without a colour and a rep without a grade profile still show
      View raj = caReps.list.getAdapter().getView(3, null, caReps.list);
      assertEquals("A", ((TextView) raj.findViewById(R.id.rowGrade)).getText().toString());
      caReps.list.performItemClick(raj, 3, 3);
      RepsDetailActivity rajDetail = Host.next(caReps, RepsDetailActivity.class);
      Host.waitFor(() -> rajDetail.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
      // The detail still shows its grade summary heading.
      assertEquals("GRADE SUMMARY", Host.text(rajDetail, R.id.titleGradeSummary));
   }

   @Test
   public void mattersShowTheirIconsAndPageThroughThreePages() {
      MainActivity home = Host.launch();
      Host.click((ListView) home.findViewById(R.id.mainList), "Matters");
      MattersListActivity matters = Host.next(home, MattersListActivity.class);
      // The five matters come with the screen and need no fetch, so nothing is waited for.
      assertEquals(5, matters.list.getAdapter().getCount());
      for (int i = 0; i < 5; i++) {
         View row = matters.list.getAdapter().getView(i, null, matters.list);
         assertNotNull(((ImageView) row.findViewById(R.id.rowImage)).getDrawable());
      }
      Host.click(matters.list, "Impact on Jobs");
      MattersDetailActivity jobs = Host.next(matters, MattersDetailActivity.class);
      ViewPager pager = (ViewPager) jobs.findViewById(R.id.viewPager);
      // Each paging button moves one page and the label follows: two nexts from page 1 reach page
      // 3, and one prev returns to page 2.
      assertEquals("Page 1 of 3", Host.text(jobs, R.id.pageText));
      assertEquals(3, pager.getAdapter().getCount());
      jobs.findViewById(R.id.nextButton).performClick();
      jobs.findViewById(R.id.nextButton).performClick();
      assertEquals("Page 3 of 3", Host.text(jobs, R.id.pageText));
      jobs.findViewById(R.id.prevButton).performClick();
      assertEquals("Page 2 of 3", Host.text(jobs, R.id.pageText));
      // Which pages the pager holds as children depends on the current page, so every child's last
      // page is checked and one match is enough.
      boolean shown = false;
      for (int i = 0; i < pager.getChildCount(); i++) {
         String page = shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL().data;
         // 20px is the default size, the same 20 the font test starts from.
         shown |= page.contains("<body style=\"font-size:20px\">") && page.contains("What the numbers say");
      }
      assertTrue(shown);
   }

   @Test
   public void anUnknownMattersIconLeavesTheRowWithoutOne() {
      // The intent is built by hand, with an icon name that matches no drawable.
      Intent intent = new Intent().putExtra("title", R.string.matters).putExtra("type", R.layout.activity_matters_list)
            .putExtra("data", "{\"nodes\":[{\"title\":\"Unknown\",\"icon\":\"no_such_icon\",\"HTMLFile\":\"jobs\"}]}");
      MattersListActivity matters = Robolectric.buildActivity(MattersListActivity.class, intent).setup().get();
      View row = matters.list.getAdapter().getView(0, null, matters.list);
      // The unknown icon leaves the image empty, while the row still shows its title.
      assertNull(((ImageView) row.findViewById(R.id.rowImage)).getDrawable());
      assertEquals("Unknown", ((TextView) row.findViewById(R.id.rowText)).getText().toString());
   }

   @Test
   public void fontSizeIsStoredAndTheDetailRedraws() {
      // Type "news" with inline data gives the detail its article without a list screen.
      Intent intent = new Intent().putExtra("type", "news").putExtra("data",
            "{\"id\":\"11\",\"title\":\"Budget talks resume\",\"body\":\"<p>Body</p>\"}");
      NewsDetailActivity article = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
      // The title size is 20 until a choice is stored.
      assertEquals(20f, ((TextView) article.findViewById(R.id.textTitle)).getTextSize(), 0.01);
      shadowOf(article).clickMenuItem(R.id.menu_font);
      ChangeFont font = Host.next(article, ChangeFont.class);
      // Every text contains the empty string, so this matches the first showing dialog, the size
      // picker.
      AlertDialog sizes = Host.dialog("");
      View medium = sizes.getListView().getAdapter().getView(2, null, sizes.getListView());
      // Item 2 has the active background, which marks the current size among the choices.
      assertEquals(R.drawable.selector_active_font, shadowOf(medium.getBackground()).getCreatedFromResId());
      // Picking item 4 stores 28 for the app, readable through NUSA.getFont.
      shadowOf(sizes).clickOnItem(4);
      assertEquals(28, NUSA.getFont(font));
      Host.finish(font, article);
      // On the picker's result the detail redraws both its title and its page at the new size.
      assertEquals(28f, ((TextView) article.findViewById(R.id.textTitle)).getTextSize(), 0.01);
      assertTrue(ActionsTest.page(article).contains("font-size:28"));
   }

   @Test
   public void homeShareRowOpensAChooser() {
      MainActivity home = Host.launch();
      Host.click((ListView) home.findViewById(R.id.mainList), "Share");
      Intent share = shared(home);
      assertEquals("text/plain", share.getType());
      // The share text carries the app's mobile link.
      assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.civic-actions.example/mobile"));
   }

   @Test
   public void refreshShowsProgressInTheActionBarWhileLoading() {
      Intent intent = new Intent().putExtra("type", R.layout.list_row_news).putExtra("title", R.string.read)
            .putExtra("data", "{\"nodes\":[]}");
      // nodes is empty, yet the list still fetches on start and ends with two articles.
      NewsListActivity news = Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
      // one article's teaser holds the word "Error", which is no error reply
      Host.waitFor(() -> news.list.getAdapter().getCount() == 2);
      Menu menu = shadowOf(news).getOptionsMenu();
      // Before a refresh the item has no action view. Clicking it swaps in the progress view
      // through ActionBarHelper, which takes it out again when loading ends.
      assertNull(menu.findItem(R.id.menu_refresh).getActionView());
      shadowOf(news).clickMenuItem(R.id.menu_refresh);
      assertNotNull(menu.findItem(R.id.menu_refresh).getActionView());
      Host.waitFor(() -> menu.findItem(R.id.menu_refresh).getActionView() == null);
   }

   @Test
   public void pushRegistrationStoresTheIdAndMessagesNotify() throws Exception {
      Context app = RuntimeEnvironment.getApplication();
      SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
      // A registration broadcast that carries an id stores that id as the device id.
      deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
      assertEquals("reg-42", NUSA.getDID(splash));

      deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Vote today"));
      NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      // The message raises notification 1 with an alert title and the message as text; it is
      // cancelled on tap and opens the splash screen.
      Notification notification = shadowOf(manager).getNotification(1);
      assertEquals("Advocacy Alert", shadowOf(notification).getContentTitle());
      assertEquals("Vote today", shadowOf(notification).getContentText());
      assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
      Intent open = shadowOf(notification.contentIntent).getSavedIntent();
      assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
      // the wake lock that the receiver took for each intent is let go once it is handled
      assertFalse(NUSAIntentService.sWakeLock.isHeld());
   }

   @Test
   public void pushErrorsRetryOnlyWhenTheServiceIsUnavailable() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
      // SERVICE_NOT_AVAILABLE makes the push library start a new register request.
      assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
      deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
      // ACCOUNT_MISSING starts nothing and leaves the registration id empty.
      assertNull(shadowOf(app).getNextStartedService());
      assertEquals("", GCMRegistrar.getRegistrationId(app));
   }

   /** Sends the push service's broadcast and runs the service the receiver starts, as the system would. */
   static void deliver(Intent broadcast) throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      // The app's package is added as the category so that the manifest receiver's filter matches
      // the broadcast.
      broadcast.addCategory(app.getPackageName());
      // Each read removes one service, so this empties the queue and the read below sees only the
      // service this broadcast starts.
      while (shadowOf(app).getNextStartedService() != null) {
         // what was started before
      }
      // the system registers the manifest's receiver; the push service holds its permission
      if (shadowOf(app).getReceiversForIntent(broadcast).isEmpty()) {
         for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(broadcast, PackageManager.GET_RESOLVED_FILTER)) {
            // Each receiver is made from its class name and registered with its manifest filter
            // and required permission.
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance();
            app.registerReceiver(receiver, info.filter, info.activityInfo.permission, null);
         }
      }
      PackageInfo sender = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
      // The app is given the push send permission as granted, so its own broadcast passes the
      // receiver's permission check.
      sender.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
      sender.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
      app.sendBroadcast(broadcast);
      // Idling the main looper runs the receiver, which starts the intent service.
      shadowOf(Looper.getMainLooper()).idle();
      Intent service = shadowOf(app).getNextStartedService();
      assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
      // The started service is created and its onHandleIntent runs at once on this thread, so its
      // effects can be asserted right after.
      Robolectric.buildService(GCMIntentService.class, service).create().get().onHandleIntent(service);
   }
}
