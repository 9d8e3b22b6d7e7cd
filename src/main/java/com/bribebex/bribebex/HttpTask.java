/*
 * Runs one Apache HttpClient request on a background thread and sends the outcome to an
 * HttpTaskHandler on the UI thread. The body is read as UTF-8 line by line. A 2xx status returns
 * the body unchanged. Any other status returns the body behind a prefix that ERROR_REPLY matches,
 * so the caller still gets a non-null result. Only an exception produces null, which becomes
 * taskFailed. setTaskHandler must come before execute.
 */
package com.bribebex.bribebex;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpTask extends AsyncTask<HttpUriRequest, Void, String> {

   private static final String TAG = "HTTP_TASK";
   /** What a non-2xx result looks like: it starts with "<kind> Error (<status>)". */
   static final String ERROR_REPLY = "(?s)[A-Za-z ]*Error \\(\\d+\\).*";
   HttpTaskHandler taskHandler;

   public interface HttpTaskHandler {
      public void taskSuccessful(String result);
      public void taskFailed();
   }

   public void setTaskHandler(HttpTaskHandler taskHandler) {
      this.taskHandler = taskHandler;
   }

   @Override
   protected String doInBackground(HttpUriRequest... request) {

      // Only the first request passed to execute is sent.
      HttpUriRequest req = request[0];
      HttpParams httpParameters = new BasicHttpParams();

      // Timeouts

      int timeoutConnection = 1000 * 10;
      // Waits at most 10 seconds to connect, while waiting for data may take 15 seconds.
      HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

      // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.

      int timeoutSocket = 1000 * 15;
      HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

      // A new client with these timeouts is built for every task.
      HttpClient client = new DefaultHttpClient(httpParameters);

      try {
         Log.d(TAG, "URL: (" + req.getMethod() + ") " + req.getURI());
         HttpResponse response = client.execute(req);
         // A response with no entity would make getEntity return null, and the resulting exception
         // ends in the null result below.
         BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
         StringBuilder response_body = new StringBuilder();
         String nextLine = null;
         while ((nextLine = reader.readLine()) != null) {
            // Every line, including the last, gets "\n" appended, so CRLF line ends become LF and
            // the result always ends in a newline when the body is not empty.
            response_body.append(nextLine).append("\n");
         }

         // The status is checked only after the whole body has been read, so error replies carry
         // the server's body text.
         StatusLine statusLine = response.getStatusLine();
         // Non-2xx statuses still come back as a non-null result; callers spot them with
         // ERROR_REPLY, which every branch here matches.
         if (statusLine.getStatusCode() == 401)
            return "Unauthorized Error (" + statusLine.getStatusCode() + ") " + response_body.toString();
         else if (statusLine.getStatusCode() == 404)
            return "Not Found Error (" + statusLine.getStatusCode() + ") " + response_body.toString();
         else if (statusLine.getStatusCode() == 410)
            return "Gone Error (" + statusLine.getStatusCode() + ") " + response_body.toString();
         else if (statusLine.getStatusCode() == 500)
            return "Server Error (" + statusLine.getStatusCode() + ") " + response_body.toString();
         else if (statusLine.getStatusCode() < 200 || statusLine.getStatusCode() > 299)
            return "Response Error (" + statusLine.getStatusCode() + ") " + statusLine.getReasonPhrase() + "\n" + response_body.toString();
         else
            return response_body.toString();

      } catch (Exception e) {
         Log.e(TAG, e.toString());
         e.printStackTrace();
      }
      // Reached only through the catch, which tells onPostExecute to call taskFailed.
      return null;
   }

   @Override
   protected void onPostExecute(String result) {
      if(result != null) {
         taskHandler.taskSuccessful(result);
      } else {
         taskHandler.taskFailed();
      }
   }
};
