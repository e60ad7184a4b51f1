/*
 * Downloads an image while blocking the caller and leaves the bytes in a static field shared by
 * all instances, so a caller must read loadedBytes right after its own load and before another
 * load starts.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;

import com.evdelia.webaxn.utils.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the bytes of an image from its address (relative to the "serverimageurl" property when not
 * absolute), on the calling thread. The result is published in
 * loadedBytes (null when the load failed).
 */
public class BitmapLoader {

  public static byte[] loadedBytes;

  private final Context context;

  public BitmapLoader(Context context) {
    this.context = context;
  }

  public void load(String source) {
    // Cleared first so a failed or non-200 load leaves null rather than the previous image.
    loadedBytes = null;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(source.startsWith("http://") || source.startsWith("https://") ? source
          : AppSettings.getInstance(context).getProperty("serverimageurl") + source).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      // Any status other than 200 leaves loadedBytes null.
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
        in.close();
        loadedBytes = out.toByteArray();
      }
    } catch (Exception e) {
      // Errors are logged and swallowed; the caller sees only a null result.
      e.printStackTrace();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
