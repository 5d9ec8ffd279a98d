/*
 * Stand-in for GPUImage 1.x's sharpen filter: keeps its parameter (see GPUImageFilter).
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSharpenFilter extends GPUImageFilter {
    public GPUImageSharpenFilter(float sharpness) {
        super(sharpness);
    }
}
