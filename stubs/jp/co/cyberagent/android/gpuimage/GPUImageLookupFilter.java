/*
 * Stand-in for GPUImage 1.x's lookup filter: keeps its intensity and its lookup bitmap (see
 * GPUImageFilter).
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageLookupFilter extends GPUImageFilter {
    private Bitmap bitmap;

    public GPUImageLookupFilter(float intensity) {
        super(intensity);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
