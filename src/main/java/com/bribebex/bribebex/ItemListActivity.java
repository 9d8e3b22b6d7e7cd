/*
 * Base activity that lists JSONObjects and refreshes them from the server. Subclasses turn the raw
 * JSON text into the list (convertToData) and handle a tap (openObject) or a long press
 * (deleteObject). The raw JSON from the intent's "data" extra, or from saved state, is kept in
 * jsonData and converted into data. An empty list starts a GET to the site's base URL plus
 * relativePath through HttpTask. A successful reply replaces both the list and the raw text and is
 * also set as the activity result. An error reply or failure shows a connection dialog. The inner
 * adapter draws each row and sends clicks back to the activity.
 */
package com.bribebex.bribebex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public abstract class ItemListActivity extends ActionBarActivity {

   private static final String TAG = "ITEM_LIST";
   /**
    * Both defaults are overwritten in onCreate from the "type" and "icon" extras.
    */
   public int rowType = R.layout.list_row_action;
   public int defaultIcon = R.drawable.ic_menu_share;

   /**
    * Raw JSON behind data, saved in onSaveInstanceState so the list can be rebuilt by
    * convertToData.
    */
   public String jsonData = null;

   protected ItemListActivity activity = null;

   /**
    * The adapter holds this same list until setData gives it a new one after a refresh.
    */
   protected ArrayList<JSONObject> data = null;
   public ImageLoader imageLoader;
   ProgressDialog dialog;
   protected ItemListAdapter adapter;
   protected ListView list;
   public ProgressBar ind;
   /**
    * True only from onCreate until the first onResume.
    */
   boolean first;
   /**
    * Set in onCreate when the screen title equals the matters string; it changes how icons load
    * and hides the options menu.
    */
   public boolean isMattersActivityType;

   public abstract String relativePath();
   public abstract HttpParams formParameters();
   public abstract String listType();
   public abstract int requestCode();
   public abstract void openObject(int position, JSONObject object);
   public abstract void deleteObject(int position, JSONObject object);
   public abstract ArrayList<JSONObject> convertToData(String jsonData);

   /**
    * Besides supplying the rows, the adapter is also registered as the list's click and long-click
    * listener.
    */
   public class ItemListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

      LayoutInflater inflater = null;
      public ImageLoader imageLoader;
      /**
       * Lets the Runnable in remove call notifyDataSetChanged on this adapter.
       */
      final ItemListAdapter adapter = this;
      private ItemListActivity activity;
      private ArrayList<JSONObject> data;

      public ItemListAdapter(ItemListActivity a, ArrayList<JSONObject> d, ImageLoader l) {
         activity = a;
         data = d;
         imageLoader = l;
         inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      }

      public int getCount() {
         // A null list counts as empty rather than throwing.
         return (data != null) ? data.size() : 0;
      }

      public void setData(ArrayList<JSONObject>  d) {
         // Only swaps the reference; the caller must still call notifyDataSetChanged.
         if(data != d) {
            data = d;
         }
      }

      public JSONObject getItem(int position) {
         return data.get(position);
      }

      public long getItemId(int position) {
         return position;
      }

      public int getPosition(JSONObject item) {
         return data.indexOf(item);
      }

      /**
       * Removes the item from the shared list, then redraws on the UI thread. When the list
       * becomes empty the activity finishes, except on news rows.
       */
      protected void remove(JSONObject item) {

         Log.v(TAG, "Removing: " + item.optString("title"));
         data.remove(item);

         ItemListActivity.this.runOnUiThread(new Runnable() {
            public void run() {
               adapter.notifyDataSetChanged();
               if(data.isEmpty() && rowType != R.layout.list_row_news ) {
                  // TODO: activity should handle the no data clean
                  finish();
               }
            }
         });
      }

      /**
       * Every row uses the one rowType layout, so there is a single view type.
       */
      public int getViewTypeCount() {
         return 1;
      }

      public int getItemViewType(int position) {
         return 0;
      }

      @Override
      public boolean isEnabled(int position) {
         return true;
      }

      public boolean areAllItemsEnabled() {
         return true;
      }

      public View getView(int position, View convertView, ViewGroup parent) {
         View vi = convertView;

         // The same rowType layout is inflated for every row, so a recycled convertView already
         // has the text and image views looked up below.
         JSONObject object = data.get(position);
         if(convertView == null) {
            vi = inflater.inflate(activity.rowType, null);
         }

         TextView text = (TextView)vi.findViewById(R.id.rowText);
         TextView sub = (TextView)vi.findViewById(R.id.rowSubtext);
         ImageView thumb = (ImageView)vi.findViewById(R.id.rowImage);

        // Inside this inner class these names resolve to the enclosing activity, so the flag and
        // getResources are the activity's.
        if(isMattersActivityType)
         {
            try
            {
               Resources res =getResources();
               String mDrawableName=object.optString("icon");
               // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws; the
               // exception is logged and the thumbnail keeps its previous image.
               int resID=res.getIdentifier(mDrawableName ,"drawable", getPackageName());
               Drawable drawable = res.getDrawable(resID );
               thumb.setImageDrawable(drawable);
            } catch (Exception e) {
               Log.e(TAG, e.toString());
               e.printStackTrace();
               Log.d(TAG, "Failed to load " + object.optString("icon"));
            }
         }
         else{
        	 String path = object.optString("icon");
        	 if(!path.contains("www.advocacy.example"))
        	 {
        	 path = "https://www.advocacy.example/" + path;
        	 }
            imageLoader.DisplayImage(path , thumb);
         }

         // Html.fromHtml strips tags and decodes entities, and toString drops the styling, so the
         // title is plain text.
         text.setText(Html.fromHtml(object.optString("title")).toString());


         // Row layouts without a rowSubtext view skip the date line.
         if(sub != null) {
            String text_date = object.optString("date");
            String text_author = object.optString("author");
            String total = null;

            // With date "Monday" and author "staff" this shows "Monday by staff"; with no author
            // it shows just "Monday".
            if( text_author != null &&  text_author.length() >0) {
               total = String.format("%s by %s", text_date, text_author);
            } else {
               total = String.format("%s", text_date);
            }
            sub.setText(total);
         }

         // Rows alternate, with even positions white and odd positions blue.
         if(position % 2 == 0) {
            vi.setBackgroundResource(R.drawable.selector_white_row);
         } else {
            vi.setBackgroundResource(R.drawable.selector_blue_row);
         }

         return vi;

      }

      public void onItemClick(AdapterView<?> l, View v, int position, long id) {
         Log.d(TAG, "onItemClick");
         Integer tag = (Integer)v.getTag();
         // A row whose view is tagged 9999 ignores taps, while untagged rows open their item.
         if(tag == null || tag != 9999) {
            JSONObject object = data.get(position);
            activity.openObject(position,object);
         }
      }

      public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
         Log.d(TAG, "onItemLongClick");

         JSONObject object = getItem(position);
         activity.deleteObject(position,object);
         // Returning true consumes the long press, so no click follows it.
         return true;
      }
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.item_list);
      activity = this;
      first = true;
      imageLoader = ImageLoader.sharedImageLoader(this);

      Intent intent = getIntent();
      rowType = intent.getIntExtra("type", R.layout.list_row_action);
      defaultIcon = intent.getIntExtra("icon", R.drawable.ic_home);
      // The "title" extra is a string resource id, with the app name as the fallback.
      setTitle(getResources().getString(intent.getIntExtra("title", R.string.app_name)));
      String currentTitle = getResources().getString(intent.getIntExtra("title", R.string.app_name));
      String mattersTitle = getResources().getString(R.string.matters);
      // The matters mode depends only on the title text matching the matters string.
      isMattersActivityType = currentTitle.equals(mattersTitle);
      Log.d(TAG, "currentTitle " + currentTitle);
      Log.d(TAG, "mattersTitle " + mattersTitle);


      imageLoader.stub_id = defaultIcon;
      ind = (ProgressBar)findViewById(R.id.loadingContent);

      list = (ListView) findViewById(R.id.itemList);

      if(savedInstanceState == null) {
         jsonData = getIntent().getStringExtra("data");
         // convertToData must return a non-null list, because isEmpty is called on it below.
         data = convertToData(getIntent().getStringExtra("data"));
      } else {
         jsonData = savedInstanceState.getString("data");
         data = convertToData(jsonData);
      }

      // The adapter gets the same list object that data points to.
      adapter = new ItemListAdapter(activity, activity.data, imageLoader);
      list.setAdapter(adapter);
      list.setOnItemClickListener(adapter);
      list.setOnItemLongClickListener(adapter);

      // With nothing to show, a fetch starts at once, and the empty-state background appears
      // except on news and reps rows.
      if(data.isEmpty()) {
         if(rowType != R.layout.list_row_news && rowType != R.layout.list_row_reps) {
            list.setBackgroundResource(R.drawable.no_actions);
         }
         refreshData();
      }
	   }

   @Override
   public void onResume() {
      super.onResume();
      // Only when the list is still null on the first resume is a fetch started; otherwise the
      // rows are redrawn, for example after returning from a detail screen.
      if(first  && data == null) {
         refreshData();
      } else if (data != null) {
         adapter.notifyDataSetChanged();
      }

      first = false;
   }

@Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The raw text is saved, including a reply from the last refresh, because jsonData is
      // updated with it.
      outState.putString("data", activity.jsonData);
   }

@Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      // The matters screen gets no options menu and so no refresh item.
      if (!isMattersActivityType)
         menuInflater.inflate(R.menu.item_list, menu);

      return super.onCreateOptionsMenu(menu);
   }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
      switch( item.getItemId() ) {
         case android.R.id.home:
            finish();
            break;
         case R.id.menu_refresh:
            refreshData();
            break;
      }

      return super.onOptionsItemSelected(item);

   }

   /**
    * Safe to call again because dialog is nulled after dismissal; the progress bar is hidden in
    * every case.
    */
   public void dismissProgressDialog() {
      if(dialog != null) {
         dialog.dismiss();
         dialog = null;
      }
      ind.setVisibility(View.GONE);
   }

   /**
    * Shows both the action-bar refresh state and the inline progress bar until one of the
    * callbacks below clears them; those callbacks run on the UI thread through onPostExecute.
    */
   public void refreshData() {
      Log.d(TAG, "refreshing");
      getActionBarHelper().setRefreshActionItemState(true);

      HttpTask task = new HttpTask();
      ind.setVisibility(View.VISIBLE);

      task.setTaskHandler(new HttpTask.HttpTaskHandler() {

         public void taskSuccessful(String result) {

            Intent close = new Intent();

            getActionBarHelper().setRefreshActionItemState(false);

            // HttpTask returns non-2xx replies as text that starts with "<kind> Error (<status>)",
            // so this check separates them; the raw reply is also set as the result for the caller.
            if(!result.matches(HttpTask.ERROR_REPLY)) {
               close.putExtra("data", result);
               setResult(RESULT_OK, close);
               activity.data = activity.convertToData(result);
               activity.jsonData = result;

               // The empty-state background is cleared only when rows arrived, except on news
               // rows.
               if(!activity.data.isEmpty() && rowType != R.layout.list_row_news) {
                  list.setBackgroundDrawable(null);
               }
               adapter.setData(activity.data);

               runOnUiThread(new Runnable() {
                  public void run() {
                     dismissProgressDialog();
                     adapter.notifyDataSetChanged();
                  }
               });


            } else {
               // For an error reply such as "Server Error (500) ...", the current list and
               // jsonData are kept and a dialog is shown.
               setResult(RESULT_CANCELED);
               dismissProgressDialog();
               handleWebServiceError(null);
            }
         }

         // Called when HttpTask caught an exception and returned null.
         public void taskFailed() {
            Log.e(TAG, "Refresh Failed");
            dismissProgressDialog();
            getActionBarHelper().setRefreshActionItemState(false);
            handleWebServiceError(null);
         }
      });

      HttpGet get = new HttpGet("https://www.advocacy.example/" + relativePath());
      HttpParams p = formParameters();
      // formParameters may return null, in which case the request keeps its own parameters.
      if (p != null)
         get.setParams(p);
      task.execute(get);
   }

   private void handleWebServiceError(String result) {
      // The argument is only logged, and both callers pass null.
      Log.e(TAG, "handleWebServiceError - " + result);
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setTitle("Connection Error");

      String msg =  "There was a connection problem with the server.  Please tap \"Refresh\" to try again.";

      // set dialog message
      alertDialogBuilder
         .setMessage(msg)
         .setCancelable(false)
         .setNegativeButton("Ok",new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog,int id) {
                  dialog.cancel();
               }
            });

      AlertDialog alertDialog = alertDialogBuilder.create();
      alertDialog.show();
   }
}
