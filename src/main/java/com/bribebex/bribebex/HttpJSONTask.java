/*
 * Downloads the body of one URL on a background thread and returns it as a string. Progress
 * percentages and the final outcome go to an HttpJSONTaskHandler on the UI thread. setTaskHandler
 * must be called before execute, because every callback uses the handler without a null check.
 */
package com.bribebex.bribebex;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpJSONTask extends AsyncTask<String, Integer, String> {

   private static final String TAG = "HTTP_JSON";
   HttpJSONTaskHandler taskHandler;

   public interface HttpJSONTaskHandler {
      public void taskSuccessful(String result);
      public void taskFailed();
      public void taskProgress(int percentage);
   }

   public void setTaskHandler(HttpJSONTaskHandler taskHandler) {
      this.taskHandler = taskHandler;
   }

   @Override
   protected String doInBackground(String... sUrl) {
      try {
         // Only the first argument is used, and any other URLs are ignored.
         URL url = new URL(sUrl[0]);
         URLConnection connection = url.openConnection();
         // Both the connect wait and the read wait are limited to 10 seconds, and either one
         // ending in a timeout goes to the catch below.
         connection.setConnectTimeout(10000);
         connection.setReadTimeout(10000);
         connection.connect();

         // this will be useful so that you can show a tipical 0-100% progress bar
         Log.d(TAG, "Headers " + connection.getHeaderFields().toString());
         // getContentLength is -1 when the server sends no length, so 10240 bytes is assumed
         // instead. With that guess, a 20480-byte body reports 200%.
         int fileLength = connection.getContentLength();
         if(fileLength <= 0)
            fileLength = 1024 * 10;

         // download the file
         InputStream input = new BufferedInputStream(url.openStream());
         ByteArrayOutputStream output = new ByteArrayOutputStream(fileLength > 0 ? fileLength : 1024);

         byte data[] = new byte[1024];
         long total = 0;
         int count;
         int percentage = 0;
         while ((count = input.read(data)) != -1) {
            total += count;
            // publishing the progress....
            percentage = (int)(total * 100 / fileLength);
            publishProgress(Integer.valueOf(percentage));
            Log.i(TAG, "Progress: " + percentage);
            output.write(data, 0, count);
         }

         output.flush();
         output.close();
         input.close();
         // ByteArrayOutputStream.toString decodes with the platform default charset.
         return output.toString();

      } catch (Exception e) {
         Log.e(TAG, "Error: " + e.toString());
         e.printStackTrace();
      }
      // Any exception ends up here, and the null result makes onPostExecute call taskFailed.
      return null;
   }

   @Override
   protected void onProgressUpdate(Integer... progress) {
      // Runs on the UI thread with each value passed to publishProgress.
      taskHandler.taskProgress(progress[0]);
   }

   @Override
   protected void onPostExecute(String result) {
      // A non-null string, even an empty one, counts as success.
      if(result != null) {
         taskHandler.taskSuccessful(result);
      } else {
         taskHandler.taskFailed();
      }
   }
};
