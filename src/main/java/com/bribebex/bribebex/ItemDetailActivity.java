/*
 * Base activity that shows one item held as a JSONObject, while subclasses supply the layout and
 * redraw it in refreshView. The item comes from the "data" extra of the starting intent, or from
 * saved state after recreation. The list position comes from the "position" extra. When the screen
 * closes by the Up or Back button, activityClose sets a result intent that returns the item, its
 * position, a reason and an optional refresh flag. The options menu shares the item as plain text
 * or opens the font picker, and a picked font triggers a redraw.
 */
package com.bribebex.bribebex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ItemDetailActivity extends ActionBarActivity {

   public static final String TAG = "ItemDetail";
   public static final int INTENT_SHARE = 1001;
   public static final int INTENT_FONT = 1002;
   ItemDetailActivity activity;
   public String shareBody = "";
   JSONObject data;
   int position;
   boolean refreshNeeded = false;
   public boolean isMattersActivityType;

   public abstract int layoutId();
   public abstract void refreshView();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      isMattersActivityType = false;
      activity = this;
      // layoutId must return a valid layout because refreshView, called at the end of onCreate,
      // works on the inflated views.
      setContentView(layoutId());
      setTitle(getIntent().getStringExtra("title"));

      // A value of -1 means the caller gave no position, and it is passed back unchanged by
      // activityClose.
      position = getIntent().getIntExtra("position", -1);
      String d = null;

      try {
         // Saved state wins over the intent extra, so edits kept in data survive recreation.
         if(savedInstanceState != null) {
            d = savedInstanceState.getString("data");
         }

         if(d == null) {
            data = new JSONObject(getIntent().getStringExtra("data"));
         } else {
            data = new JSONObject(d);
         }

      } catch (JSONException e) {
         Log.e(TAG, e.toString());
         e.printStackTrace();
      }

      refreshView();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saves the item as its JSON text, which onCreate and onRestoreInstanceState parse back.
      outState.putString("data", data.toString());
   }

   /**
    * Restores the item data saved in {@link #onSaveInstanceState} and refreshes the view.
    *
    * @param inState the data most recently supplied in {@link #onSaveInstanceState}.
    */
   @Override
   protected void onRestoreInstanceState(Bundle inState) {
      super.onRestoreInstanceState(inState);
      try {
         data = new JSONObject(inState.getString("data"));
      } catch (JSONException e) {
         Log.e(TAG, e.toString());
         e.printStackTrace();
      }
      refreshView();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();

      if(isMattersActivityType)
         menuInflater.inflate(R.menu.matters_detail, menu);
      else
         menuInflater.inflate(R.menu.item_detail, menu);

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch( item.getItemId() ) {
         case android.R.id.home:
            // The result is set before finish so the calling activity receives it.
            activityClose(true, "Home Button Pressed");
            finish();
            break;
         case R.id.menu_share:
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_SUBJECT, data.optString("title"));
            share.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            Log.d(TAG, shareBody);
            // INTENT_SHARE tags the chooser launch, and onActivityResult ignores its result.
            startActivityForResult(Intent.createChooser(share, "Share with"), INTENT_SHARE);
            break;

         case R.id.menu_font:
            Intent font = new Intent(this, ChangeFont.class);
            startActivityForResult(font, INTENT_FONT);
            break;
      }

      // The superclass is called for every item, including the ones handled above.
      return super.onOptionsItemSelected(item);
   }

   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only a font pick that returns RESULT_OK redraws the view; a cancel or a share result
      // changes nothing.
      if(requestCode == INTENT_FONT && resultCode == RESULT_OK) {
         // Logs -1 when the result carries no "font" extra.
         Log.d(TAG, "Font (" + requestCode + "," + resultCode +  "): " + data.getIntExtra("font", -1));
         refreshView();
      }
   }

   @Override
   public void onBackPressed() {
      // Sets the result before the superclass finishes the activity.
      activityClose(true, "Back Button Pressed");
      super.onBackPressed();
   }

   public void activityClose(boolean cancelled, String reason) {
      Intent close = new Intent();

      // With no item, the close is always reported as cancelled with "No Data Received", whatever
      // the arguments were.
      if(data == null) {
         cancelled = true;
         reason="No Data Received";
      } else {
         close.putExtra("data", data.toString());
         close.putExtra("position", position);
      }

      if(reason != null) {
         close.putExtra("reason", reason);
      }

      // The flag is sent once and then cleared, so a later close does not repeat it unless it is
      // set again.
      if(refreshNeeded) {
         close.putExtra("refreshneeded", refreshNeeded);
         refreshNeeded = false;
      }

      // For example, activityClose(true, "Back Button Pressed") with data present gives
      // RESULT_CANCELED, with the data, position and reason attached.
      setResult((cancelled) ? RESULT_CANCELED : RESULT_OK, close);
   }
}
