/*
 * A feature subclass whose only member forwards context, name and icon to the base.
 */
package com.allefen.remo.feature;

import android.content.Context;

public class Stickers extends Feature {
    public Stickers(Context context, String name, int icon) {
        super(context, name, icon);
    }
}
