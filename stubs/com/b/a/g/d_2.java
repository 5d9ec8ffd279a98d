/*
 * Stand-in for the image loader's request options: the size to load at.
 */
package com.b.a.g;

public class d_2 {
    private final int width;
    private final int height;

    private d_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static d_2 a(int width, int height) {
        return new d_2(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
