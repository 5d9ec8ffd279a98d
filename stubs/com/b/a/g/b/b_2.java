/*
 * Stand-in for the image loader's transition; this stand-in shows resources without one.
 */
package com.b.a.g.b;

public interface b_2<R> {
}
