/*
 * Stand-in for GPUImage 1.x's filter of this name (see GPUImageFilter).
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSobelEdgeDetection extends GPUImageFilter {
}
