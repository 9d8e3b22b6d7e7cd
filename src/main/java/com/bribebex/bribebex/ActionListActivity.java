/*
 * Builds a list screen of actions of one type, fetched from the actions endpoint with the device's
 * did and t values as query parameters. convertToData flattens the actions of every campaign into
 * one list, keeps those whose type equals listType(), and sorts them by priority; subclasses
 * supply listType(), requestCode() and detailClass(). Tapping an item opens the detail activity
 * for a result, and onActivityResult uses the returned position and reason either to delete the
 * item on the server or to drop it from the list. Deletion can also start from the confirmation
 * dialog in deleteObject.
 */
package com.bribebex.bribebex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ActionListActivity extends ItemListActivity {

	public static final String TAG = "ActionListActivity";
	
	/**
	 * Detail activity that openObject starts for a tapped item.
	 */
	abstract Class<?> detailClass();
	
	@Override
	public String relativePath() {
		// Example result: restful_apps/actions/?did=<did>&t=<token>, with both values URL-encoded
		// as UTF-8 by the same urlEncodedParams that deletes use.
		String paramString = URLEncodedUtils.format(urlEncodedParams(), "utf-8");
		String rel = "restful_apps/actions/?" + paramString;
		return rel;
	}
	
	@Override
	public void deleteObject(int position, final JSONObject json) {
		// Bring up Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.delete_title);
		builder.setMessage(R.string.delete_message);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// Only the positive button sends the request; cancelling or dismissing the dialog sends
		// nothing.
		builder.setPositiveButton(R.string.delete_remove, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			
				// Do Delete Request
				doDelete(json);
				
				dialog.dismiss();
			}
		});
				
		// Display Dialog
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void doDelete(final JSONObject json) {
		// Indeterminate wait
		ProgressDialog progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setMessage("Deleting...");
		// The shared indicator stays visible until one of the two handlers hides it again.
		ind.setVisibility(View.VISIBLE);
		
		final HttpTask delete = new HttpTask();
		delete.setTaskHandler(new HttpTask.HttpTaskHandler() {
			public void taskSuccessful(String response) {
				Log.d(TAG, "Delete successful: (" + json.optString("id") + "): " + response);
				// The row leaves the list only once the server answers; after a failed delete the
				// row stays.
				adapter.remove(json);
				ind.setVisibility(View.GONE);
			}

			public void taskFailed() {
				Log.d(TAG, "Delete failed: " + json.optString("id"));
				ind.setVisibility(View.GONE);
			}
		});
		String paramString = URLEncodedUtils.format(urlEncodedParams(), "utf-8");
		// The item id goes into the path and the credentials go into the query, e.g.
		// actions/42/?did=…&t=…
		String url = "https://www.civic-portal.example/restful_apps/actions/" + json.optString("id") + "/?" + paramString;
		HttpDelete del = new HttpDelete(url);
		delete.execute(del);
	}
	
	/**
	 * Returns a new list on each call, with did first and t second.
	 */
	public List<NameValuePair> urlEncodedParams() {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
		String did = NUSA.getDID(this);
		String token = NUSA.getToken(this);
    	pairs.add(new BasicNameValuePair("did",did));
    	pairs.add(new BasicNameValuePair("t",token));
    	return pairs;
	}
	
	@Override
	public ArrayList<JSONObject> convertToData(String json) {
		ArrayList<JSONObject> data = new ArrayList<JSONObject>();
		try {
			JSONObject list = new JSONObject(json);
			// Expects a top-level object with a "campaigns" array. A missing array or any other
			// exception jumps to the catch, which logs it and returns the items gathered so far,
			// unsorted.
			JSONArray arr = list.getJSONArray("campaigns");
			for (int i = 0; i < arr.length(); ++i) {
				JSONObject o = arr.getJSONObject(i);
				// A campaign with no "actions" array adds nothing, and the others still count.
				JSONArray actions = o.optJSONArray("actions");
				for (int j = 0; actions != null && j < actions.length(); ++j) {
					JSONObject a = actions.optJSONObject(j);
					String type = a.optString("type");
					Log.d(TAG,"ActionTest: " + type);
					// Exact, case-sensitive match against the subclass's type, e.g. the alert list
					// keeps only "alert" actions.
					if (type.compareTo(listType()) == 0) {
						data.add(a);
					}
				}
			}
			// Sort by priority
			Collections.sort(data, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject o1, JSONObject o2) {
					String sp0 = o1.optString("priority");
					String sp1 = o2.optString("priority");
					// Priorities compare as text ignoring case, so "10" sorts before "2"; a
					// missing priority becomes an empty string and sorts first.
					return sp0.compareToIgnoreCase(sp1);
				}
			});
		} catch (Exception e) {
			Log.e(TAG,"ERROR: " + e.toString());
			e.printStackTrace();
		}
		return data;
	}
	
	@Override
	public void openObject(int position, JSONObject json) {
		Intent detail = new Intent(this, detailClass());
		detail.putExtra("type", listType());
		detail.putExtra("position", position);
		// The detail screen gets the item as JSON text plus its position, which it must return so
		// that onActivityResult can find the row.
		detail.putExtra("data", json.toString());
		detail.putExtra("title",getTitle());
		// The icon bitmap is taken only from the image loader's cache, keyed by the full icon URL.
		Bitmap icon = imageLoader.getCache().get("https://www.civic-portal.example/" + json.optString("icon"));
		detail.putExtra("icon", icon);
		startActivityForResult(detail,requestCode());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A missing position defaults to -1 and, like any index outside the current list, ends the
		// handling with no change.
		int position = data.getIntExtra("position", -1);
		if (position < 0 || position >= activity.data.size()) {
			return;
		}
		
		String reason = data.getStringExtra("reason");
		JSONObject obj = activity.data.get(position);
		// A cancelled result with reason DELETE deletes the item on the server; any other result
		// with reason SUCCESS only removes the row locally.
		if (resultCode == RESULT_CANCELED) {
			if (reason.compareTo("DELETE") == 0) {
				doDelete(obj);
			}
		} else {
			if (reason.compareTo("SUCCESS") == 0) {
				adapter.remove(obj);
			}
		}
		
	}

	@Override
	public HttpParams formParameters() {
		return null;
	}
	
}
