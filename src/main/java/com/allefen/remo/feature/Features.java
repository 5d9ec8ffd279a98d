/*
 * An immutable Gson-mapped container that bundles one instance of each feature type with a list of
 * supported feature names. The SerializedName annotations bind each field to a capitalised JSON
 * key such as "Filter" or "SupportedFeatures", and the getters return the stored references
 * unchanged.
 */
package com.allefen.remo.feature;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class Features {

    @SerializedName("Filter")
    private final Filter filter;

    @SerializedName("Doodle")
    private final Doodle doodle;

    @SerializedName("Save")
    private final Save save;

    @SerializedName("Share")
    private final Share share;

    @SerializedName("Stickers")
    private final Stickers stickers;

    @SerializedName("Dismiss")
    private final Dismiss dismiss;

    /**
     * The list is kept as given, neither copied nor wrapped, so callers share it with whoever
     * built this object.
     */
    @SerializedName("SupportedFeatures")
    private final List<String> supportedFeatures;

    public Features(Filter filter, Doodle doodle, Save save, Share share, Stickers stickers, Dismiss dismiss, List<String> supportedFeatures) {
        this.filter = filter;
        this.doodle = doodle;
        this.save = save;
        this.share = share;
        this.stickers = stickers;
        this.dismiss = dismiss;
        this.supportedFeatures = supportedFeatures;
    }

    public Filter getFilter() {
        return filter;
    }

    public Doodle getDoodle() {
        return doodle;
    }

    public Save getSave() {
        return save;
    }

    public Share getShare() {
        return share;
    }

    public Stickers getStickers() {
        return stickers;
    }

    public Dismiss getDismiss() {
        return dismiss;
    }

    public List<String> getSupportedFeatures() {
        return supportedFeatures;
    }
}
