/*
 * Stand-in for the image loader's target: receives the loaded resource and tells the size it wants.
 */
package com.b.a.g.a;

import com.b.a.g.b.b_2;

public abstract class a_2<R> {
    public abstract void onResourceReady(R resource, b_2<? super R> transition);

    public abstract void getSize(d_2 cb);

    public abstract void removeCallback(d_2 cb);
}
