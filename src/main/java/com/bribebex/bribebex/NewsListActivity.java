/*
 * Turns the articles endpoint into a news list and opens each row in NewsDetailActivity.
 * convertToData parses a response into one JSONObject per entry of "nodes". openObject passes the
 * row JSON, its position and any cached icon bitmap to the detail screen. onActivityResult writes
 * the returned JSON back into `this.data` at that position.
 */
package com.bribebex.bribebex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsListActivity extends ItemListActivity {
	private static final String TAG = "NEWS_LIST";

	@SuppressWarnings("deprecation")
	protected AndroidHttpClient client;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public ArrayList<JSONObject> convertToData(String response) {
		ArrayList<JSONObject> returnVal = new ArrayList<JSONObject>();
		// Any parse error is logged, and the rows added so far are returned (none if the root or
		// "nodes" fails), so the caller never gets an exception.
		try {
			// Json Parsing
			JSONObject root = new JSONObject(response);
			JSONArray list = root.getJSONArray("nodes");
			Log.v(TAG, "Total Nodes: " + list.length());
			for (int i = 0; i < list.length(); i++) {
				JSONObject obj = list.getJSONObject(i);
				returnVal.add(obj);

				Log.v(TAG, "List: " + obj.optString("icon"));
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		return returnVal;
	}

	@Override
	public String relativePath() {
		return "restful_apps/articles/";
	}

	@Override
	public int requestCode() { return 1001; }
	
	@Override
	public void openObject(int position, JSONObject object) {
		// Open Detail Activity
		Intent intent = new Intent(activity, NewsDetailActivity.class);
		intent.putExtra("type", object.optString("type"));
		intent.putExtra("position", position);
		intent.putExtra("title", getTitle());
		intent.putExtra("data", object.toString());

		// The cache key is the site root plus the row's icon path; if nothing is cached, the
		// "icon" extra is null.
		String urlAddress = "https://www.civic-actions.example/" + object.optString("icon");
		Bitmap cachedImage = imageLoader.getCache().get(urlAddress);
		intent.putExtra("icon", cachedImage);

		startActivityForResult(intent, requestCode());
	}

	@Override
	public void deleteObject(int position, JSONObject object) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// refresh selected object
			String rawData = data.getStringExtra("data");
			JSONObject object = new JSONObject(rawData);
			// A default of -1 means the list is left unchanged when no position comes back.
			int index = data.getIntExtra("position", -1);
			Log.d(TAG, "Received (" + index + "): " + object.optString("title"));
			// Replaces the row that was opened with the JSON the detail screen returned.
			if (index >= 0)
				this.data.set(index, object);
		}
		catch (Exception e) {
			Log.e(TAG, "ActivityResult: Request(" + requestCode + ") Result(" + resultCode + ") Data: " + (data == null ? null : data.getExtras()));
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public HttpParams formParameters() {
		// No form parameters are supplied for this list.
		return null;
	}

	@Override
	public String listType() {
		return "news";
	}
}
