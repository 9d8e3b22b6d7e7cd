package com.bribebex.bribebex;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * A random id made on the first call and kept in the app's files, so it stays the same for as
 * long as the app is installed.
 */
public class Installation {

   private static final String FILE = "INSTALLATION";

   public static synchronized String id(Context context) {
      File installation = new File(context.getFilesDir(), FILE);
      try {
         if (!installation.exists()) {
            FileOutputStream out = new FileOutputStream(installation);
            out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
            out.close();
         }
         FileInputStream in = new FileInputStream(installation);
         byte[] bytes = new byte[(int) installation.length()];
         int read = in.read(bytes);
         in.close();
         return new String(bytes, 0, Math.max(read, 0), "UTF-8");
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }
}
