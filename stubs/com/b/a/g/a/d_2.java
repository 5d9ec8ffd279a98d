/*
 * Stand-in for the image loader's size callback: a target answers with the width and height it wants.
 */
package com.b.a.g.a;

public interface d_2 {
    void a(int width, int height);
}
