/*
 * Subclass of Filter that passes its context, name, resource id and GPUImageFilter unchanged to
 * the superclass constructor and adds nothing.
 */
package com.allefen.remo.feature.filteroptions;

import android.content.Context;

import com.allefen.remo.feature.Filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class BlackAndWhite extends Filter {

	public BlackAndWhite(Context context, String name, int resourceId,
			GPUImageFilter filter) {
		super(context, name, resourceId, filter);
	}

}
