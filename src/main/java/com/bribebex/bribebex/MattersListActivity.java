/*
 * Lists matter entries parsed from JSON and opens each one in MattersDetailActivity. convertToData
 * turns a response holding a nodes array into a list of objects. openObject sends the chosen
 * object, its position and its HTMLFile name to the detail screen, starting it for a result under
 * request code 1001. onActivityResult writes the returned object back into the inherited data list
 * at that position.
 */
package com.bribebex.bribebex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MattersListActivity extends ItemListActivity {
	private final static String TAG = "MATTERS_LIST";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public ArrayList<JSONObject> convertToData(String jsonData) {
		// Convert
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		try {
			JSONTokener json;
			json = new JSONTokener(jsonData);

			// Expects a top-level object with a nodes array; each node needs a title string, or
			// getString throws and ends the parse.
			JSONObject object = new JSONObject(json);
			JSONArray nodes = object.getJSONArray("nodes");

			Log.v(TAG, "Total Nodes: " + nodes.length());

			for(int i = 0; i < nodes.length(); i++) {
				JSONObject item = nodes.getJSONObject(i);
				items.add(item);

				Log.v(TAG, "List: " + item.getString("title"));
			}

			return items;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			// Any parse failure, including a single node without a title, gives null instead of a
			// partial list.
			return null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		try {
			JSONObject json = new JSONObject(data.getStringExtra("data"));
			// Falls back to -1 when the extra is absent, so the position check below skips the
			// update.
			int pos = data.getIntExtra("position", -1);
			
			Log.d(TAG, "Received (" + pos + "): " + json.optString("title"));

			// Since we have a result, replace old object
			if (pos >= 0) this.data.set(pos, json);
		} catch (Exception e) {
			// A null result intent also lands here, through the NullPointerException thrown by
			// data.getStringExtra.
			Log.e(TAG, "ActivityResult: Request(" + requestCode + ") Result(" + resultCode + ") Data: " + (data == null ? null : data.getExtras()));
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String listType() {
		return "matters";
	}

	@Override
	public int requestCode() {
		return 1001;
	}

	@Override
	public HttpParams formParameters() {
		return null;
	}

	@Override
	public String relativePath() {
		return null;
	}

	@Override
	public void openObject(int position, JSONObject obj) {
		Log.d(TAG, "openObject: " + obj.optString("HTMLFile"));
		
		// The whole object travels as a JSON string under "data", and the position lets a returned
		// result replace the matching list entry.
		Intent intent = new Intent(activity, MattersDetailActivity.class);
		intent.putExtra("type", obj.optString("type"));
		intent.putExtra("position", position);
		intent.putExtra("title", obj.optString("pageTitle"));
		intent.putExtra("data", obj.toString());
		intent.putExtra("HTMLFile", obj.optString("HTMLFile"));

		startActivityForResult(intent, requestCode());
	}

	@Override
	public void deleteObject(int position, JSONObject obj) {
		//TODO: Write Delete Method
	}
}
