/*
 * Shows one news item held in the inherited `data` JSON. refreshView fills in the date, the author
 * line, the title, the image and the teaser, and sets the share text. If the item has no "body",
 * it fetches the full article by id, replaces `data` with the first entry of the response's
 * "nodes", and calls completeRefreshView to render the body. dismissProgressDialog hides the
 * inline spinner, which refreshView looks up, so refreshView must run before it.
 */
package com.bribebex.bribebex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewsDetailActivity extends ItemDetailActivity {
	/**
	 * dismissProgressDialog dismisses this only when it is non-null and then nulls it, so repeated
	 * calls do no harm.
	 */
	ProgressDialog dialog;
	/**
	 * Assigned in refreshView and dereferenced unconditionally in dismissProgressDialog.
	 */
	ProgressBar ind;

	@Override
	public void refreshView() {
		TextView textDate = (TextView)findViewById(R.id.textDate);
		textDate.setText(Html.fromHtml(data.optString("date")));
		textDate.setTextSize(NUSA.getFont(this));
		
		TextView textName = (TextView)findViewById(R.id.textName);
		String author = data.optString("author");
		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		// The author line is hidden only when the launching intent's "type" equals "news"; any
		// other type shows "by <author>".
		if (type.compareTo("news") == 0) { textName.setVisibility(View.GONE); }
		else {
			textName.setVisibility(View.VISIBLE);
			textName.setText(Html.fromHtml("by " + author));
		}
		ind = ((ProgressBar)findViewById(R.id.loadingContent));
		
		TextView textTitle = (TextView)findViewById(R.id.textTitle);
		String name = data.optString("title");
		textTitle.setText(Html.fromHtml("<b>" + name + "</b>"));
		textTitle.setTextSize(NUSA.getFont(this));
		
		// Image
		ImageView icon = (ImageView)findViewById(R.id.newsImage);
		ImageLoader loader = ImageLoader.sharedImageLoader(this);
		String url = data.optString("icon");
		loader.DisplayImage(url, icon);
		// end of Image
		
		// Description Text
		String teaser = data.optString("teaser");
		
		WebView webview = (WebView)findViewById(R.id.webView);
		// The teaser is shown first as a placeholder until the full body is available; the style
		// rule removes the page margin.
		String html = "<head><style type='text/css'>body{margin:0;padding:0}</style>" + NUSA.wrapFont(this, teaser);
		webview.loadDataWithBaseURL("https://www.civic-actions.example/", html, "text/html", "utf-8", null);
		
		ind.setVisibility(View.VISIBLE);
		
		// Set the shared body variable
		shareBody = Html.fromHtml(data.optString("title")) + " https://civic-actions.example" + data.optString("url");
		// check to see if we need to load object or if we already have it
		String body = data.optString("body");
		// optString returns an empty string for a missing key, so the length test alone decides
		// whether the full body is already present.
		if (body != null && body.length() > 0) {
			// load webview content here
			dismissProgressDialog();
			completeRefreshView();
		}
		else {
			// Fetch the full object
			HttpTask task = new HttpTask();
			task.setTaskHandler(new HttpTask.HttpTaskHandler() {
				@Override
				public void taskSuccessful(String response) {
					dismissProgressDialog();
					// Create list from string response
					try {
						JSONTokener parser = new JSONTokener(response);
						JSONObject root = new JSONObject(parser);

						JSONArray list = root.getJSONArray("nodes");
						Log.d("ItemDetail", "Total Nodes: " + list.length());
						// Only the first node is used, and it replaces `data` for
						// completeRefreshView and for anything that later reads `data`.
						data = list.getJSONObject(0);
						
						completeRefreshView();
						
					} catch (Exception e) {
						// On a parse failure the teaser stays on screen, and the success log below
						// still runs against the old `data`.
						Log.e("ItemDetail", e.toString());
						e.printStackTrace();
					}
					Log.d("ItemDetail", "Task Succeeded: " + Html.fromHtml(data.optString("title")));
				}

				@Override
				public void taskFailed() {
					dismissProgressDialog();

					Log.e("ItemDetail", "Task Failed");
					Toast toast = Toast.makeText(getBaseContext(), "Article did not Load", Toast.LENGTH_SHORT);
					toast.show();
					// Reports the close as cancelled before finishing.
					activityClose(true, "Article did not Load");
					finish();
				}
			});

			// The local `url` is reused here as the request address, built from the item's id.
			url = "https://www.civic-actions.example/restful_apps/articles/" + data.optString("id");

			Log.d("ItemDetail", "GET URL: " + url);
			HttpGet getRequest = new HttpGet(url);
			task.execute(getRequest);
		}
	}
	
	public void completeRefreshView() {
		WebView webview = (WebView)findViewById(R.id.webView);
		// Unlike the teaser, the style prefix is passed through wrapFont together with the body.
		String html = NUSA.wrapFont(this, "<head><style type='text/css'>body{margin:0;padding:0}</style>" + data.optString("body"));
		webview.loadDataWithBaseURL("https://www.civic-actions.example/", html, "text/html", "utf-8", null);
		
		// Image
		ImageView icon = (ImageView)findViewById(R.id.newsImage);
		ImageLoader loader = ImageLoader.sharedImageLoader(this);
		String url = data.optString("icon");
		// The image is redisplayed because the fetched object may carry a different "icon" than
		// the list row did.
		loader.DisplayImage(url, icon);
	}

	public void dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// This runs even when there is no dialog, so the inline spinner is always hidden.
		ind.setVisibility(View.GONE);
	}
	
	@Override
	public int layoutId() {
		return R.layout.detail_news;
	}
	
}
