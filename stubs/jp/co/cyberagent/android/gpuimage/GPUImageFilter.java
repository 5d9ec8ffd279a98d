/*
 * Stand-in for GPUImage 1.x (only 2.x is served, under other package names, and GL does not run
 * here): a filter keeps its parameters; the renderer stand-in hands bitmaps back as they are.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
    private final float[] parameters;

    public GPUImageFilter() {
        this(new float[0]);
    }

    protected GPUImageFilter(float... parameters) {
        this.parameters = parameters;
    }
}
