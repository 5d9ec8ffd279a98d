/*
 * A central catalogue of ten image filters, served through one eagerly created instance. Three
 * parallel forms share one index order: string resource ids for names, a static array of GPUImage
 * filter objects, and freshly built Filter views from getAvailableFilters. Index i means the same
 * effect in each form, so a change to one list must be mirrored in the others and in FILTER_COUNT.
 */
package com.allefen.remo.feature;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.allefen.remo.R;
import com.allefen.remo.feature.filteroptions.BlackAndWhite;
import com.allefen.remo.feature.filteroptions.Brightness;
import com.allefen.remo.feature.filteroptions.Contrast;
import com.allefen.remo.feature.filteroptions.LookUp;
import com.allefen.remo.feature.filteroptions.Saturation;
import com.allefen.remo.feature.filteroptions.Sepia;
import com.allefen.remo.feature.filteroptions.Sharpness;
import com.allefen.remo.feature.filteroptions.SobelEdgeDetection;
import com.allefen.remo.feature.filteroptions.Toon;
import com.allefen.remo.feature.filteroptions.WhiteBalance;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

public class FeatureManager {

    private static final String LOG_TAG = FeatureManager.class.getName();
    /**
     * This is created at class load, and the private constructor keeps it the only instance
     * getInstance returns.
     */
    private static final FeatureManager featureManager = new FeatureManager();
    /**
     * This sizes the array in getAvailableFilters, whose writes reach index 9, so it must stay at
     * least 10.
     */
    public static final int FILTER_COUNT = 10;
    public static final int FEATURE_COUNT = 6;

    /**
     * The order here fixes each filter's index: contrast 0, saturation 1, sharpness 2, lookup 3,
     * toon 4, black and white 5, white balance 6, brightness 7, Sobel edge detection 8, sepia 9.
     */
    public static final int[] filterNames =
    {
        R.string.REMO_filter_name_contrast,
        R.string.REMO_filter_name_saturation,
        R.string.REMO_filter_name_sharpness,
        R.string.REMO_filter_name_lookup,
        R.string.REMO_filter_name_toon,
        R.string.REMO_filter_name_bw,
        R.string.REMO_filter_name_whitebalance,
        R.string.REMO_filter_name_brightness,
        R.string.REMO_filter_name_sobeledgedetection,
        R.string.REMO_filter_name_sepia
    };

    /**
     * The array is built once and held statically, so every caller gets the same filter objects,
     * and any parameter change made through one is seen by all. Its order matches filterNames.
     */
    public static final GPUImageFilter[] gpuImageFilters = new GPUImageFilter[]{
        new GPUImageContrastFilter(2.0f),
        new GPUImageSaturationFilter(1.4f),
        new GPUImageSharpenFilter(2.0f),
        new GPUImageLookupFilter(2.0f),
        new GPUImageToonFilter(0.2f, 10.0f),
        new GPUImageGrayscaleFilter(),
        new GPUImageWhiteBalanceFilter(5000.0f, 0.0f),
        new GPUImageBrightnessFilter(0.5f),
        new GPUImageSobelEdgeDetection(),
        new GPUImageSepiaFilter()
    };

    private FeatureManager() {
    }

    /**
     * Each resource id is resolved with the given context, so names follow that context's locale.
     * The result has the same length and order as filterNames.
     */
    public String[] getAvailableFilterNames(Context context) {
        String[] names = new String[filterNames.length];
        for (int i = 0; i < filterNames.length; i++) {
            names[i] = (context.getString(filterNames[i]));
        }
        return names;
    }

    /**
     * The shared static array itself is returned, not a copy, so writing an element changes it for
     * every caller.
     */
    public GPUImageFilter[] getGpuImageFilters()
    {
        return gpuImageFilters;
    }

    public static FeatureManager getInstance() {
        return featureManager;
    }

    /**
     * Each call builds ten new Filter views, each with its own GPUImage filter instance using the
     * same parameters as gpuImageFilters and an icon of -1. Every one of these constructors
     * inflates a layout and starts a Glide thumbnail load of the current image's path, so a call
     * has UI cost and relies on SelfieUIController already holding a current image.
     */
    public Filter[] getAvailableFilters(Context context) {

        // Slots are filled out of order below, but each index matches the name's position in
        // filterNames; for example, brightness is the eighth name, so it goes to slot 7.
        Filter filterList[] = new Filter[FILTER_COUNT];
        filterList[7] = new Brightness(context,
                context.getString(R.string.REMO_filter_name_brightness), -1,
                new GPUImageBrightnessFilter(0.5f));
        filterList[0] = new Contrast(context,
                context.getString(R.string.REMO_filter_name_contrast), -1,
                new GPUImageContrastFilter(2.0f));
        filterList[5] = new BlackAndWhite(context,
                context.getString(R.string.REMO_filter_name_bw), -1,
                new GPUImageGrayscaleFilter());
        // The lookup filter needs a lookup-table bitmap, so it is set before wrapping, and the
        // table is decoded from the drawable again on every call.
        GPUImageLookupFilter lkp = new GPUImageLookupFilter(2.0f);
        lkp.setBitmap(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.lookup_amatorka));
        filterList[3] = new LookUp(context,
                context.getString(R.string.REMO_filter_name_lookup), -1,
                lkp);
        filterList[1] = new Saturation(context,
                context.getString(R.string.REMO_filter_name_saturation), -1,
                new GPUImageSaturationFilter(1.4f));
        filterList[9] = new Sepia(context,
                context.getString(R.string.REMO_filter_name_sepia), -1,
                new GPUImageSepiaFilter());
        filterList[2] = new Sharpness(context,
                context.getString(R.string.REMO_filter_name_sharpness), -1,
                new GPUImageSharpenFilter(2.0f));
        filterList[8] = new SobelEdgeDetection(context,
                context.getString(R.string.REMO_filter_name_sobeledgedetection), -1,
                new GPUImageSobelEdgeDetection());
        filterList[4] = new Toon(context,
                context.getString(R.string.REMO_filter_name_toon), -1,
                new GPUImageToonFilter(0.2f, 10.0f));
        filterList[6] = new WhiteBalance(context,
                context.getString(R.string.REMO_filter_name_whitebalance), -1,
                new GPUImageWhiteBalanceFilter(5000, 0.0f));
        return filterList;
    }
}
