/*
 * A filter tile view that shows the current selfie as a small thumbnail with its GPUImage filter
 * applied, and reports taps along with the tile tapped before it. Building a tile with a filter
 * inflates the tile layout into this view, starts a Glide load of the current image resized to 36
 * by 49 dp, and applies the filter when the bitmap arrives. State shared by all tiles is static:
 * the last tapped tile and one lazily created GPUImage renderer.
 */
package com.allefen.remo.feature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allefen.remo.R;
import com.allefen.remo.SelfieManager;
import com.allefen.remo.db.PersonalImage;
import com.allefen.remo.ui.SelfieUIController;
import com.allefen.remo.util.Log;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class Filter extends Feature {
    private static final String LOG_TAG = Filter.class.getName();
    private Filter currentFilter = null;
    /**
     * This is static, so one value is shared by all tiles; each click reads it and then overwrites
     * it with the clicked tile.
     */
    private static Filter previousFilter = null;
    /**
     * The renderer is created once from the application context and reused, with its filter
     * swapped for each render.
     */
    private static GPUImage mImage;
    private GPUImageFilter gpuImageFilter;
    private ImageView filterIcon;


    /**
     * This Glide target receives the resized thumbnail, and the filter is applied only after the
     * bitmap arrives.
     */
    private BaseTarget target = new BaseTarget<BitmapDrawable>() {
        @Override
        public void onResourceReady(BitmapDrawable resource, Transition<? super BitmapDrawable> transition) {
            filterIcon.setImageBitmap(
                    getBitmapWithFilterApplied(context, resource.getBitmap(), gpuImageFilter));
        }

        @Override
        public void getSize(SizeReadyCallback cb) {
            // Integer.MIN_VALUE requests the original image size
            cb.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }

        @Override
        public void removeCallback(SizeReadyCallback cb) {

        }
    };


    /**
     * Without a GPU filter no layout is inflated, so currentFilter stays null, renderImage does
     * nothing and getGpuImageFilter returns null.
     */
    public Filter(Context context, String name, int icon) {
        super(context, name, icon);
    }

    public GPUImageFilter getGpuImageFilter() {
        return gpuImageFilter;
    }

    public Filter(Context context, String name, int icon, GPUImageFilter gpuImageFilter) {
        super(context, name, icon);
        getThumbView(gpuImageFilter);
    }

    /**
     * The name is logged here, so the argument must be non-null.
     */
    public static void setPreviousFilter(Filter previousFilter) {
        Filter.previousFilter = previousFilter;
        Log.d(LOG_TAG, "previousFilter :: " + previousFilter.getName());
    }

    private ViewGroup getThumbView(GPUImageFilter gpuImageFilter) {
        this.gpuImageFilter = gpuImageFilter;
        // Inflating with this view as root and attaching returns this same view, so the cast
        // succeeds and currentFilter refers to this tile.
        currentFilter = (Filter) LayoutInflater.from(context).inflate(R.layout.filter_layout, this, true);
        currentFilter.setSelected(false);
        ((TextView) currentFilter.findViewById(R.id.filter_name)).setText(name);
        renderImage();
        currentFilter.setTag(name);
        currentFilter.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onFeatureClicked != null) {
                    // The callback sees the tile clicked before this one, which is null if none
                    // was clicked or set yet; only after it returns does this tile become the
                    // previous one.
                    onFeatureClicked.onFeatureClicked(currentFilter, previousFilter);
                }
                previousFilter = currentFilter;
            }
        });
        return this;
    }

    public Bitmap getBitmapWithFilterApplied(Context mContext, Bitmap bitmap, GPUImageFilter gpuImageFilter) {
        if (mImage == null) {
            mImage = new GPUImage(mContext.getApplicationContext());
        }
        // The shared renderer's filter is replaced on each call, so the most recently set filter
        // is the one applied.
        mImage.setFilter(gpuImageFilter);
        return mImage.getBitmapWithFilterApplied(bitmap);
    }

    public void renderImage() {
        if (currentFilter != null) {
            filterIcon = currentFilter.findViewById(R.id.filter_icon);
            PersonalImage personalImage = SelfieUIController.getInstance().getCurrentImage();
            Glide.with(context).load(new File(personalImage.getPath()))
                    .apply(RequestOptions.overrideOf((int) SelfieManager.convertDpToPixel(getResources(), 36), (int) SelfieManager.convertDpToPixel(getResources(), 49)))
                    .into(target);
        }
    }


}
