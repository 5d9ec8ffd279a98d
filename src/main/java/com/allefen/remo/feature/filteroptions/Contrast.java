/*
 * Subclass of Filter whose only member passes context, name, resource id and GPUImageFilter
 * unchanged to the Filter constructor.
 */
package com.allefen.remo.feature.filteroptions;

import android.content.Context;

import com.allefen.remo.feature.Filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class Contrast extends Filter {

	public Contrast(Context context, String name, int resourceId,
			GPUImageFilter filter) {
		super(context, name, resourceId, filter);
	}

}
