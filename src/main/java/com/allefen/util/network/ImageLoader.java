/*
 * Performs a one-shot image load. with starts a loader, load sets the URL, and into fetches the
 * bytes through PeelCloud on a background task, decodes them and sets the bitmap on the view on
 * the UI thread.
 */
package com.allefen.util.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.Log2;

import java.io.IOException;

/**
 * Loads an image from a URL into an ImageView: fetched in the background, shown on the main thread.
 */
public final class ImageLoader {

    private static final String LOG_TAG = ImageLoader.class.getName();

    private Uri uri;

    private ImageLoader() {
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public ImageLoader load(Uri uri) {
        this.uri = uri;
        return this;
    }

    public void into(final ImageView view) {
        // load must come before into, because uri is read here on the caller's thread.
        final String url = uri.toString();
        BackgroundTasks.runInBackground(LOG_TAG, "load " + url, new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = PeelCloud.getBytes(url);
                    // BitmapFactory returns null for bytes it cannot decode, and that null is
                    // still handed to the view.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    BackgroundTasks.runOnUiThread(LOG_TAG, "show " + url, new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    // On an IOException the view is left as it was.
                    Log2.error(LOG_TAG, "no image at " + url, e);
                }
            }
        });
    }
}
