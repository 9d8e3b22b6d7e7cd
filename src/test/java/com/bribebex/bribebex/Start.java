package com.bribebex.bribebex;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches the app from its launcher intent and prints the home screen's
 * rows. Not a test; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
   @Test
   public void start() {
      MainActivity home = Host.launch();
      for (String row : Host.rows((ListView) home.findViewById(R.id.mainList))) {
         System.out.println(row);
      }
   }
}
