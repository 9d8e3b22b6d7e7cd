/*
 * Shows one petition and lets the user sign or decline it. refreshView sets the title, and if
 * "bodies" is absent it fetches the full action by id, passing the device ID and token as query
 * parameters, then makes the whole response the new `data`. completeRefreshView assembles the
 * letter HTML ("Dear <sendto>," plus the first talking point and the first body), a recipient
 * header of up to three names, the profile image and the share text. The sign button sends a PUT
 * to the same action URL with the same parameters. On success, an alert closes the screen with
 * "SUCCESS"; on failure, an alert leaves the screen open.
 */
package com.bribebex.bribebex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PetitionDetailActivity extends ItemDetailActivity {

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		Button btnNo = (Button)findViewById(R.id.buttonNoThanks);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining closes the screen as cancelled with the reason "DELETE".
				activityClose(true, "DELETE");
				finish();
			}
		});

		Button btnYes = (Button)findViewById(R.id.buttonSignPetition);
		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProgressDialog progress = new ProgressDialog(activity);
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				Resources res = getResources();
				String text = res.getString(R.string.action_sending);
				progress.setMessage(text);

				// Declared final so the request callbacks below can hide it.
				final ProgressBar ind = ((ProgressBar)findViewById(R.id.loadingContent));
				ind.setVisibility(View.VISIBLE);

                HttpTask task = new HttpTask();
                task.setTaskHandler(new HttpTask.HttpTaskHandler() {
                    @Override
                    public void taskSuccessful(String response) {
                        Log.d("ItemDetail","Success.");
                        Log.d("ItemDetail","Response " + response);
                        ind.setVisibility(View.GONE);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Success");
                        builder.setMessage("The message has been sent.");
                        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                // The screen closes only after the user taps OK, reported as not
                                // cancelled.
                                activityClose(false, "SUCCESS");
                                finish();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                    @Override
                    public void taskFailed() {
                        ind.setVisibility(View.GONE);

                        Log.d("ItemDetail", "Failed to Send: " + data.optString("id"));
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("We were unable to send the message at this time.  Please try again later");
                        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // After a failure the screen stays open, so the user can tap sign
                                // again.
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

                // 13 is only the initial capacity; two pairs are added.
                List<NameValuePair> params = new ArrayList<NameValuePair>(13);
                params.add(new BasicNameValuePair("did", NUSA.getDID(activity)));
                params.add(new BasicNameValuePair("t", NUSA.getToken(activity)));

                // Produces an ampersand-joined, URL-encoded query, for example "did=abc&t=x%20y".
                String getParam = URLEncodedUtils.format(params, "utf-8");
                String urlString = "https://www.civic-actions.example/restful_apps/actions/";
                urlString += data.optString("id") + "/?" + getParam;

                // The PUT carries no entity; the device ID and token travel only in the query
                // string.
                HttpPut put = new HttpPut(urlString);
                put.setHeader("Accept", "application/json");
                put.setHeader("Content-type", "application/x-www-form-urlencoded");
                put.setHeader("User-Agent", "Apache-HttpClient/4.1 (java 1.5)");

                task.execute(put);
			}

		});
	}

	@Override
	public int layoutId() {
		return R.layout.detail_petition;
	}

	@Override
	public void refreshView() {
		// Retrieve talking points and other data that is missing
		TextView textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText(Html.fromHtml(data.optString("title")));
		textTitle.setTextSize(NUSA.getFont(this));

        ProgressBar ind = ((ProgressBar)findViewById(R.id.loadingContent));

        // A "bodies" array marks a fully loaded petition; optJSONArray returns null when the key
        // is missing or is not an array.
        JSONArray bodies = data.optJSONArray("bodies");
        if (bodies != null) {
            ind.setVisibility(View.GONE);
            completeRefreshView();
        }
        else {
            ind.setVisibility(View.VISIBLE);
            HttpTask task = new HttpTask();
            task.setTaskHandler(new HttpTask.HttpTaskHandler() {
                @Override
                public void taskSuccessful(String response) {
                    ProgressBar ind = ((ProgressBar)findViewById(R.id.loadingContent));
                    ind.setVisibility(View.GONE);
                    // Parse the full petition from the response
                    try {
                        JSONObject root = new JSONObject(response);
                        // The whole response replaces `data`, unlike the news detail, which
                        // unwraps "nodes".
                        data = root;
                        completeRefreshView();

                    } catch (Exception e) {
                        Log.e("ItemDetail", e.toString());
                        e.printStackTrace();
                    }
                    Log.d("ItemDetail", "Task Succeeded: " + data.optString("title"));
                }

                @Override
                public void taskFailed() {
                    ProgressBar ind = ((ProgressBar)findViewById(R.id.loadingContent));
                    ind.setVisibility(View.GONE);

                    Log.e("ItemDetail", "Task Failed");
                    Toast toast = Toast.makeText(getBaseContext(), "Petition did not Load", Toast.LENGTH_SHORT);
                    toast.show();
                    // A failed load closes the screen as cancelled.
                    activityClose(true, "Failed to Retrieve Petition");
                    finish();
                }
            });

            List<NameValuePair> urlParams = new ArrayList<NameValuePair>(13);
            urlParams.add(new BasicNameValuePair("did", NUSA.getDID(activity)));
            urlParams.add(new BasicNameValuePair("t", NUSA.getToken(activity)));

            String getParams = URLEncodedUtils.format(urlParams, "utf-8");

            String getURL = "https://www.civic-actions.example/restful_apps/actions/"  + data.optString("id") + "/?" + getParams;

            // log without the query string, which carries the token
            Log.d("ItemDetail", "GET URL: https://www.civic-actions.example/restful_apps/actions/" + data.optString("id"));
            HttpGet getRequest = new HttpGet(getURL);
            task.execute(getRequest);
        }
	}

	public void completeRefreshView() {
        JSONArray bodies = data.optJSONArray("bodies");
        // Only the first element of "bodies" is rendered.
        String bodyText = NUSA.wrapFont(this, bodies.optString(0));

        String dearText = "Dear <i>" + data.optString("sendto") + "</i>,";
        JSONArray talkingPoints = data.optJSONArray("talking_points");
        // Only the first talking point is used, after the salutation and a blank line.
        String talkingPoint = NUSA.wrapFont(this, dearText + "<br/><br/>" + talkingPoints.optString(0));

        JSONArray recipients = data.optJSONArray("recipients");
        TextView textRecipients = (TextView)findViewById(R.id.textRecipient);

        // Get User Image from URL
        ImageView img = (ImageView)findViewById(R.id.imgProfile);
        ImageLoader l = ImageLoader.sharedImageLoader(activity);
        l.DisplayImage("https://www.civic-actions.example/"+data.optString("icon"), img);

        // Without a "recipients" array, the recipient text view keeps its layout content.
        if (recipients != null) {
            String boldTitle = "<b>PETITION RECIPIENT";
            // One recipient gives "RECIPIENT:" and any other count gives "RECIPIENTS:".
            if (recipients.length() == 1)
                boldTitle += ":</b><br/>";
            else
                boldTitle += "S:</b><br/>";

            // list at most three recipients
            for(int i = 0; i < recipients.length(); i++) {
                // Stopping at index 3 lists only recipients 0 to 2.
                if (i == 3)
                    break;

                JSONObject recipient = recipients.optJSONObject(i);
                // optString yields empty strings for missing name fields, so gaps appear as
                // spaces.
                boldTitle += recipient.optString("honorific");
                boldTitle += " " + recipient.optString("first_name");
                boldTitle += " " + recipient.optString("last_name");
                boldTitle += "<br/>";
            }
            // For example, 5 recipients show three names followed by "+ 2 more".
            if (recipients.length() > 3) {
                int moreRecipients = recipients.length() - 3;

                boldTitle += "<font color=\"#5B8E65\">+ ";
                boldTitle += moreRecipients;
                boldTitle += " more</font>";
            }
            textRecipients.setText(Html.fromHtml(boldTitle));
        }

		WebView webview = (WebView)findViewById(R.id.webView);

        String html = talkingPoint + "<br/><br/>" + bodyText;
        // The talking point comes before the body, separated by a blank line.
        webview.loadDataWithBaseURL("https://www.civic-actions.example/", html, "text/html", "utf-8", null);

        // update sharing variable
        shareBody = data.optString("title") + " https://civic-actions.example/petition?id=" + data.optString("action_id");
	}
}
