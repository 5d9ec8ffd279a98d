/*
 * Stand-in for GPUImage 1.x's brightness filter: keeps its parameter (see GPUImageFilter).
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBrightnessFilter extends GPUImageFilter {
    public GPUImageBrightnessFilter(float brightness) {
        super(brightness);
    }
}
