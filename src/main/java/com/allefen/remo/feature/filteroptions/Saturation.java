/*
 * Subclass of Filter that passes its context, name, resource id and GPUImageFilter straight to the
 * superclass constructor, with nothing added.
 */
package com.allefen.remo.feature.filteroptions;

import android.content.Context;

import com.allefen.remo.feature.Filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class Saturation extends Filter {

	public Saturation(Context context, String name, int resourceId,
			GPUImageFilter filter) {
		super(context, name, resourceId, filter);
	}

}
