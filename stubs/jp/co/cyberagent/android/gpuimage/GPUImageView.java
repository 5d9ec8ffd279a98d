/*
 * Stand-in for GPUImage 1.x's view: shows the image (GL does not run here, so the filter is kept
 * but not drawn) and saves it as a JPEG under Pictures/<folder>/<name>.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageView extends ImageView {
    private final GPUImage gpuImage;
    private Bitmap bitmap;

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gpuImage = new GPUImage(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.setFilter(filter);
    }

    public GPUImageFilter getFilter() {
        return gpuImage.getFilter();
    }

    public void setImage(File file) {
        bitmap = BitmapFactory.decodeFile(file.getPath());
        requestRender();
    }

    public void requestRender() {
        if (bitmap != null) {
            setImageBitmap(gpuImage.getBitmapWithFilterApplied(bitmap));
        }
    }

    /** Writes the shown image and calls back on the main thread with its Uri, or null on failure. */
    public void saveToPictures(String folderName, String fileName, final OnPictureSavedListener listener) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        File file = new File(folder, fileName);
        Uri uri = null;
        if (bitmap != null && (folder.isDirectory() || folder.mkdirs())) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                gpuImage.getBitmapWithFilterApplied(bitmap).compress(Bitmap.CompressFormat.JPEG, 90, out);
                uri = Uri.fromFile(file);
            } catch (IOException e) {
                uri = null;
            }
        }
        final Uri saved = uri;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPictureSaved(saved);
                }
            }
        });
    }

    public interface OnPictureSavedListener {
        void onPictureSaved(Uri uri);
    }
}
