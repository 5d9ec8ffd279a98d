/*
 * Stand-in for Play Services' face landmark: a point of a face and its type.
 */
package com.google.android.gms.vision.face;

public final class Landmark {
    public static final int LEFT_EYE = 4;
    public static final int RIGHT_EYE = 10;

    private final int type;

    public Landmark(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
