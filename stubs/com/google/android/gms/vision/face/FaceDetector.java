/*
 * Stand-in for Play Services' face detector. The real detector runs inside Play Services on a
 * device; this one reports one face, with both eyes, for each frame that has a bitmap.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.Arrays;

public class FaceDetector {
    public static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;
    public static final int FAST_MODE = 0;
    public static final int ACCURATE_MODE = 1;

    private boolean released;

    private FaceDetector() {
    }

    public SparseArray<Face> detect(Frame frame) {
        if (released) {
            throw new IllegalStateException("detector released");
        }
        SparseArray<Face> faces = new SparseArray<>();
        if (frame.getBitmap() != null) {
            faces.put(0, new Face(Arrays.asList(new Landmark(Landmark.LEFT_EYE), new Landmark(Landmark.RIGHT_EYE))));
        }
        return faces;
    }

    public void release() {
        released = true;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean tracking) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
