package com.bribebex.bribebex;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the app's screens. It keeps the options menu, so that a screen that loads can show
 * its refresh item as the action bar's progress view until the load ends.
 */
public class ActionBarActivity extends Activity {

   private final ActionBarHelper actionBarHelper = new ActionBarHelper();

   public ActionBarHelper getActionBarHelper() {
      return actionBarHelper;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Subclasses inflate first, so the refresh item exists here; a load started before the
      // menu was made shows its state now.
      actionBarHelper.menu = menu;
      actionBarHelper.setRefreshActionItemState(actionBarHelper.refreshing);
      return super.onCreateOptionsMenu(menu);
   }

   public class ActionBarHelper {
      Menu menu;
      boolean refreshing;

      /**
       * Swaps the refresh item for the indeterminate progress view while refreshing, and back.
       */
      public void setRefreshActionItemState(boolean refreshing) {
         this.refreshing = refreshing;
         MenuItem refresh = (menu != null) ? menu.findItem(R.id.menu_refresh) : null;
         if (refresh == null) {
            return;
         }
         if (refreshing) {
            refresh.setActionView(R.layout.actionbar_indeterminate_progress);
         } else {
            refresh.setActionView(null);
         }
      }
   }
}
