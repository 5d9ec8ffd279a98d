/*
 * An abstract RelativeLayout base for editor features that holds a context, display name, icon
 * resource id and click callback. Subclasses in this package read the package-private fields
 * directly, and Filter fires the callback with the tapped filter and the one tapped before it.
 */
package com.allefen.remo.feature;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class Feature extends RelativeLayout {
    Context context;
    String name;
    private int icon;
    OnFeatureClicked onFeatureClicked;

    Feature(Context context, String name, int icon) {
        super(context);
        this.context = context;
        this.name = name;
        this.icon = icon;
    }

    public OnFeatureClicked getOnFeatureClicked() {
        return onFeatureClicked;
    }

    public void setOnFeatureClicked(OnFeatureClicked onFeatureClicked) {
        this.onFeatureClicked = onFeatureClicked;
    }

    public interface OnFeatureClicked {
        void onFeatureClicked(Filter currentFilter, Filter previousFilter);
    }

    /**
     * This inflation-time constructor leaves context, name and icon unset, so getName returns null
     * and getIcon returns 0.
     */
    public Feature(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return this.icon;
    }
}
