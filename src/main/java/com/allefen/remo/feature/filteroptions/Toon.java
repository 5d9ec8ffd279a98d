/*
 * Subclass of Filter whose only member hands context, name, resource id and GPUImageFilter
 * straight to the Filter constructor.
 */
package com.allefen.remo.feature.filteroptions;

import android.content.Context;

import com.allefen.remo.feature.Filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class Toon extends Filter {

	public Toon(Context context, String name, int resourceId,
			GPUImageFilter filter) {
		super(context, name, resourceId, filter);
	}

}
