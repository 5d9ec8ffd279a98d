/*
 * Subclass of Filter that forwards its context, name, resource id and GPUImageFilter unchanged to
 * the superclass constructor, with no added behavior.
 */
package com.allefen.remo.feature.filteroptions;

import android.content.Context;

import com.allefen.remo.feature.Filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class SobelEdgeDetection extends Filter {

	public SobelEdgeDetection(Context context, String name, int resourceId,
			GPUImageFilter filter) {
		super(context, name, resourceId, filter);
	}

}
