/*
 * Loads images from their URLs on a pool of three background threads and keeps up to 64 decoded
 * bitmaps in an LRU cache keyed by URL. DisplayImage shows a cached bitmap at once. Otherwise it
 * shows the stub, queues a load, caches the result and posts it to the main thread. The
 * view-to-URL map is written by the caller and read by the posted callback. A view that has since
 * asked for another URL therefore keeps its newer image.
 */
package com.bribebex.bribebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One loader for the whole app: images come from the web in the background and are kept in a
 * memory cache under their URL. A view shows stub_id until its image arrives.
 */
public class ImageLoader {

   private static final String TAG = "IMAGE_LOADER";
   private static ImageLoader shared;

   public int stub_id = R.drawable.stub;

   /**
    * The cache's default size counts entries, not bytes, so 64 means 64 bitmaps of any size.
    */
   private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);
   // The URL each view last asked for; a late image for an older URL is not shown.
   private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
   private final ExecutorService executor = Executors.newFixedThreadPool(3);
   private final Handler handler = new Handler(Looper.getMainLooper());

   public static synchronized ImageLoader sharedImageLoader(Context context) {
      // Creation happens under the class lock, so concurrent first calls still make a single
      // instance.
      if (shared == null) {
         shared = new ImageLoader();
      }
      return shared;
   }

   public LruCache<String, Bitmap> getCache() {
      return cache;
   }

   public void DisplayImage(final String url, final ImageView imageView) {
      views.put(imageView, url);
      Bitmap bitmap = cache.get(url);
      if (bitmap != null) {
         imageView.setImageBitmap(bitmap);
         return;
      }
      imageView.setImageResource(stub_id);
      executor.submit(new Runnable() {
         public void run() {
            final Bitmap loaded = load(url);
            // A failed fetch or an undecodable stream caches nothing and leaves the stub showing,
            // so a later DisplayImage for the same URL tries again.
            if (loaded == null) {
               return;
            }
            cache.put(url, loaded);
            handler.post(new Runnable() {
               public void run() {
                  // A view that asked for A and then B drops A's late bitmap here, because the map
                  // now holds B for it.
                  if (url.equals(views.get(imageView))) {
                     imageView.setImageBitmap(loaded);
                  }
               }
            });
         }
      });
   }

   private Bitmap load(String url) {
      try {
         URLConnection connection = new URL(url).openConnection();
         connection.setConnectTimeout(10000);
         connection.setReadTimeout(10000);
         InputStream in = connection.getInputStream();
         Bitmap bitmap = BitmapFactory.decodeStream(in);
         in.close();
         return bitmap;
      } catch (Exception e) {
         Log.e(TAG, url + ": " + e.toString());
         return null;
      }
   }
}
