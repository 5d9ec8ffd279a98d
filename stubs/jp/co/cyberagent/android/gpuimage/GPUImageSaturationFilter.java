/*
 * Stand-in for GPUImage 1.x's saturation filter: keeps its parameter (see GPUImageFilter).
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {
    public GPUImageSaturationFilter(float saturation) {
        super(saturation);
    }
}
