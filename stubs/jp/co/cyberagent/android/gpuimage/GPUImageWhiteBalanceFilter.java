/*
 * Stand-in for GPUImage 1.x's white balance filter: keeps its parameters (see GPUImageFilter).
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageWhiteBalanceFilter extends GPUImageFilter {
    public GPUImageWhiteBalanceFilter(float temperature, float tint) {
        super(temperature, tint);
    }
}
