/*
 * Contract for the selfie UI: it builds a SelfieLayout with or without a preselected image, filter
 * and action, opens it as an activity, and initialises the library for a user and scan type.
 */
package com.allefen.remo.ui;

import android.content.Context;

import com.allefen.remo.InitialiseCallBacks;
import com.allefen.remo.RemoLibraryInitialiser;

interface ISelfieUIManager {
    SelfieLayout getSelfieView(Context context, RemoViewEventLister remoViewEventLister, boolean autoApply);

    SelfieLayout getSelfieView(Context context, RemoViewEventLister remoViewEventLister,
                               String imagePath, String filterName, String action, boolean autoApply);

    void destroySelfieView(Context context);

    void startSelfieActivity(Context context, String imagePath, String filterName, String action, boolean autoApply);

    void initialize(Context context, String UserId, RemoLibraryInitialiser.ImageScanType scanType, InitialiseCallBacks callback);
}
