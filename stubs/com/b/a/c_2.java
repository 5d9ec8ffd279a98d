/*
 * Stand-in for the image loader that the app is built against (an outside library, obfuscated):
 * loads a File at a size into a target. It decodes with BitmapFactory and hands a BitmapDrawable to
 * the target on the main thread.
 */
package com.b.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.b.a.g.a.a_2;
import com.b.a.g.d_2;

import java.io.File;

public class c_2 {
    private final Context context;
    private File file;
    private int width = Integer.MIN_VALUE;
    private int height = Integer.MIN_VALUE;

    private c_2(Context context) {
        this.context = context;
    }

    /** A loader for the given context. */
    public static c_2 b(Context context) {
        return new c_2(context);
    }

    /** The file to load. */
    public c_2 a(File file) {
        this.file = file;
        return this;
    }

    /** The size to load it at. */
    public c_2 a(d_2 options) {
        this.width = options.getWidth();
        this.height = options.getHeight();
        return this;
    }

    /** Loads into the target; a file that can't be decoded leaves the target untouched. */
    public void a(final a_2<BitmapDrawable> target) {
        if (width == Integer.MIN_VALUE) {
            target.getSize(new com.b.a.g.a.d_2() {
                @Override
                public void a(int w, int h) {
                    width = w;
                    height = h;
                }
            });
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onResourceReady(new BitmapDrawable(context.getResources(), bitmap), null);
            }
        });
    }
}
