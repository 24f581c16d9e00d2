/*
 * Only the first view passed to execute is used. doInBackground keeps it in a field, and
 * onPostExecute, which AsyncTask runs on the UI thread, reads it again.
 */
package com.dravetec.android.riders.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the picture whose URL is the view's tag and shows it in the view. No URL, or a failed
 * load, leaves the view as it was.
 */
public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {
    private ImageView imageView;

    @Override
    protected Bitmap doInBackground(ImageView... imageViews) {
        imageView = imageViews[0];
        Object url = imageView.getTag();
        if (url == null) {
            return null;
        }
        try {
            // The tag is turned into text with toString. A malformed URL throws
            // MalformedURLException, which is an IOException and so counts as a failed load.
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            try {
                // A body that is not an image makes decodeStream return null, which is treated the
                // same as a failed load.
                return BitmapFactory.decodeStream(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
