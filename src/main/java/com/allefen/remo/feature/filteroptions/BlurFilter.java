/*
 * Subclass of Filter whose constructor forwards the context, name, resource id and GPUImageFilter
 * unchanged to Filter, with no added behavior.
 */
package com.allefen.remo.feature.filteroptions;

import android.content.Context;

import com.allefen.remo.feature.Filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class BlurFilter extends Filter {


	public BlurFilter(Context context, String name, int resourceId,
			GPUImageFilter filter) {
		super(context, name, resourceId, filter);
	}

}
