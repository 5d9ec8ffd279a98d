/*
 * Stand-in for GPUImage 1.x's toon filter: keeps its parameters (see GPUImageFilter).
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageToonFilter extends GPUImageFilter {
    public GPUImageToonFilter(float threshold, float quantizationLevels) {
        super(threshold, quantizationLevels);
    }
}
