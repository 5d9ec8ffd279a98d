/*
 * Stand-in for GPUImage 1.x's contrast filter: keeps its parameter (see GPUImageFilter).
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageContrastFilter extends GPUImageFilter {
    public GPUImageContrastFilter(float contrast) {
        super(contrast);
    }
}
