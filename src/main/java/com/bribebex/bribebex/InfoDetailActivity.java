/*
 * Detail screen whose layout id is 0 and whose view refresh does nothing.
 */
package com.bribebex.bribebex;

public class InfoDetailActivity extends ItemDetailActivity {
   public int layoutId() {
      return 0;
   }
   public void refreshView() {
   }

}
