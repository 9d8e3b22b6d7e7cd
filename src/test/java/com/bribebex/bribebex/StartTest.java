/*
 * Drives the launcher's splash screen while the server answers. The first test goes through
 * Host.launch and checks the whole hand-over. Home's intent must carry the prefetched preview fax
 * (id "101") and news (two nodes), a push REGISTER service start must be recorded, and the
 * logged-out menu must show nine rows. The other two tests let the splash timer's ticks pile up,
 * with and without a recreate, and require that exactly one activity is started.
 */
package com.bribebex.bribebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher's splash registers for push, prefetches and hands over to home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

   @Test
   public void splashPrefetchesAndOpensLoggedOutHome() throws Exception {
      MainActivity home = Host.launch();

      Intent toMain = home.getIntent();
      assertEquals("101", new JSONObject(toMain.getStringExtra("previewFax")).getString("id"));
      assertEquals(2, new JSONObject(toMain.getStringExtra("news_and_blogs")).getJSONArray("nodes").length());
      // getNextStartedService removes and returns the oldest recorded service start; its REGISTER
      // action and PendingIntent "app" extra match what GCMRegistrar.register sends.
      Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
      assertNotNull(register.getParcelableExtra("app"));

      assertEquals(Arrays.asList("Take action",
            "Log in | Already signed up? Log in to see your actions",
            "Take action | Sign up and send your first fax",
            "Stay informed",
            "Read | News and blog posts",
            "Reps | Your representatives and their grades",
            "Matters | Why this matters",
            "Multiply impact",
            "Share | Tell your friends about the app"),
            Host.rows((ListView) home.findViewById(R.id.mainList)));
      // The home screen must also have a support action bar.
      assertTrue(home.getSupportActionBar() != null);
   }

   @Test
   public void splashOpensHomeOnceWhenTicksQueueUp() throws Exception {
      // setup() runs the splash through resume, so its timer is already running when the thread
      // sleeps.
      Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
      // the main thread is busy while the timer queues every tick, as on a slow start
      Thread.sleep(1500);
      // idleFor runs the tasks queued on the main looper and moves the clock one second, so all
      // piled-up ticks run at once; getNextStartedActivity removes each intent it returns, so
      // non-null then null means exactly one start.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      assertNotNull(shadowOf(splash).getNextStartedActivity());
      assertNull(shadowOf(splash).getNextStartedActivity());
   }

   @Test
   public void splashTurnedWhileShowingOpensHomeOnce() throws Exception {
      ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
      // recreate destroys the splash and builds a new instance as a configuration change would;
      // splash.get() afterwards returns that new instance, which the checks below use.
      splash.recreate();
      Thread.sleep(1500);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
      assertNull(shadowOf(splash.get()).getNextStartedActivity());
   }
}
