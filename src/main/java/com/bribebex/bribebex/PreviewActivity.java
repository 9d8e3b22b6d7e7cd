/*
 * Previews a fax letter before the user agrees to send it. The preview JSON comes from the
 * "previewFax" intent extra. If that extra does not parse, the activity fetches the first fax from
 * the server, acting as its own HttpTask handler. refreshView renders the same letter layout as
 * the petition detail, or an error message when no preview is held. The buttons, the back key and
 * the home item all go through activityClose, which packs the reason, the preview JSON and a
 * result code into the result, then finishes.
 */
package com.bribebex.bribebex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class PreviewActivity extends ActionBarActivity implements HttpTask.HttpTaskHandler {
	JSONObject previewFax;
	/**
	 * Holds `this` so the anonymous click listeners can call activityClose.
	 */
	PreviewActivity activity = null;
	static final String TAG="PreviewActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		activity = this;

		String data = getIntent().getStringExtra("previewFax");
		try {
			// An extra that fails to parse is caught, leaving previewFax null so the fax is
			// fetched instead.
			previewFax = new JSONObject(data);
		}
		catch (Exception e) {
			previewFax = null;
			Log.e("PreviewActivity", "ERROR: " + e.toString());
			e.printStackTrace();
		}

		if (previewFax == null) {
			// get the data from server
			HttpTask getFirst = new HttpTask();
			getFirst.setTaskHandler(this);
			HttpGet getFaxRequest = new HttpGet("https://www.civic-actions.example/restful_apps/actions/faxes/first/");
			getFirst.execute(getFaxRequest);

			WebView webview = (WebView)findViewById(R.id.webView);
			// Placeholder page shown until the fetch calls back.
			String html = "<p><p>";
			webview.loadData(html, "text/html", "utf-8");
		}
		else
			refreshView();

		Button send = (Button)findViewById(R.id.buttonSignUp);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "fax" maps to data 1 in activityClose; agreeing to send is not a cancel.
				activity.activityClose(false, "fax");
			}
		});

		Button nothanks = (Button)findViewById(R.id.buttonNoThanks);
		nothanks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.activityClose(true, "User Cancelled Signup");
			}
		});
	}

	public void refreshView() {
		// The size is only logged; the text views read the font again below.
		int size = NUSA.getFont(getApplicationContext());
		Log.d("PreviewActivity", "Font Size: " + size);
		
		if (previewFax != null) {
			JSONArray bodies = previewFax.optJSONArray("bodies");
			String bodyText = NUSA.wrapFont(this, bodies.optString(0));

			String dearText = "Dear <i>" + previewFax.optString("sendto") + "</i>,";
			JSONArray talkingPoints = previewFax.optJSONArray("talking_points");
			String talkingPoint = NUSA.wrapFont(this, dearText + "<br/><br/>" + talkingPoints.optString(0));
			String html = talkingPoint + "<br/><br/>" + bodyText;

			WebView webview = (WebView)findViewById(R.id.webView);
			webview.loadDataWithBaseURL("https://www.civic-actions.example/", html, "text/html", "utf-8", null);

			TextView text = (TextView)findViewById(R.id.textTitle);
			text.setText(previewFax.optString("title"));
			text.setTextSize(NUSA.getFont(this));
			ProgressBar bar = (ProgressBar)findViewById(R.id.progressBar);
			// The spinner stays visible when the first body is empty.
			bar.setVisibility(bodyText.length() > 0 ? View.GONE : View.VISIBLE);
		}
		else {
			WebView webview = (WebView)findViewById(R.id.webView);
			// Shown when no preview is held, whether after a failed fetch or an unparsable
			// response.
			webview.loadData(NUSA.wrapFont(this, "<p>Unable to load.  Please try again later.<p>"), "text/html", "utf-8");

			ProgressBar progress = (ProgressBar)findViewById(R.id.progressBar);
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.preview, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Take appropriate action for each action item click
			case R.id.menu_font:
				Intent intent = new Intent(this, ChangeFont.class);
				// Request code 1001 is matched in onActivityResult to re-render with the new font.
				startActivityForResult(intent, 1001);
				break;
			case android.R.id.home:
				// Go back to previous view
				activityClose(true, "Home Button Pressed");
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Request(" + requestCode + "," + resultCode + "): " + data.getIntExtra("font", -1));
		// Re-renders only when the font screen returns OK for request 1001.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			refreshView();
		}
	}

	@Override
	public void taskSuccessful(String response) {
		Log.d("PreviewActivity", "Response: " + response);
		try {
			// If parsing fails, previewFax keeps its earlier value, which is null on the fetch
			// path.
			previewFax = new JSONObject(response);
		}
		catch (Exception e) {
			Log.e("PreviewActivity", "ERROR: " + e.toString());
			e.printStackTrace();
		}
		finally {
			// Runs whether or not parsing succeeded, so either the letter or the error message
			// replaces the placeholder.
			refreshView();
		}
	}

	@Override
	public void taskFailed() {
		previewFax = null;
		refreshView();
	}
	
	@Override
	public void onBackPressed() {
		activityClose(true, "Back Button Pressed");
		// activityClose has already called finish before the default back handling runs.
		super.onBackPressed();
	}

	public void activityClose(boolean cancelled, String reason) {
		Intent intent = new Intent();
		if (reason != null)
			intent.putExtra("reason", reason);
		// The caller gets the loaded preview JSON whenever one is held.
		if (previewFax != null)
			intent.putExtra("previewFax", previewFax.toString());

		// The default is the cancel code. "fax" maps to confirm and "nothanks" to no-thanks. Every
		// other reason, including "User Cancelled Signup" and the back and home reasons, keeps the
		// cancel code.
		int data = NUSA.codeCancel;
		if (reason.compareTo("fax") == 0)
			data = NUSA.codeConfirm;
		else if (reason.compareTo("nothanks") == 0)
			data = NUSA.codeNoThanks;
		intent.putExtra("data", data);

		// The cancelled flag alone picks the result code, separately from the "data" code above.
		setResult(cancelled ? RESULT_CANCELED : RESULT_OK, intent);
		finish();
	}
}
