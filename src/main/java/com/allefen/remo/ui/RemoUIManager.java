/*
 * Single shared entry point for host apps. getInstance binds the context into RemoAppScope and an
 * optional tracker client, then returns the one instance. The selfie UI can be embedded as a
 * SelfieLayout through getSelfieView, or shown full screen through startSelfieActivity. The
 * full-screen path goes through RemoSplashActivity, so the library is initialised first. A static
 * foreground flag is written by SelfieActivity on resume and pause.
 */
package com.allefen.remo.ui;

import android.content.Context;
import android.content.Intent;

import com.a.a.c_2;
import com.allefen.remo.InitialiseCallBacks;
import com.allefen.remo.RemoLibraryInitialiser;
import com.allefen.remo.config.RemoAppKeys;
import com.allefen.remo.config.RemoAppScope;
import com.allefen.remo.db.DataHelper;
import com.allefen.remo.db.PersonalImage;
import com.allefen.remo.tracker.RemoAmplitudeTracker;

public class RemoUIManager implements ISelfieUIManager {

    /**
     * Created eagerly when the class loads; getInstance always returns this object and never
     * creates another.
     */
    private static final RemoUIManager REMO_UI_MANAGER = new RemoUIManager();
    /**
     * Static, so it reflects the most recent resume or pause call from any SelfieActivity.
     */
    private static boolean isForeground = false;

    public static void setIsForeground(boolean isForeground) {
        RemoUIManager.isForeground = isForeground;
    }

    public static boolean isForeground() {
        return isForeground;
    }

    /**
     * Binds the context and the optional amplitude client and returns the shared instance.
     *
     * @param context
     */
    public static RemoUIManager getInstance(Context context, c_2 amplitudeClient) {
        // A null context keeps whatever context was bound before, and a null c_2 leaves the
        // tracker client unchanged.
        if (context != null) {
            RemoAppScope.bind(RemoAppKeys.APP_CONTEXT, context);
        }
        if(amplitudeClient!=null){
            RemoAmplitudeTracker.setAmplitudeClient(amplitudeClient);
        }

        return REMO_UI_MANAGER;
    }

    @Override
    public SelfieLayout getSelfieView(Context context, RemoViewEventLister remoViewEventLister,
                                      boolean autoApply) {
        // Passing null for the path, filter and action means no image is preselected.
        return getSelfieView(context, remoViewEventLister, null, null, null,autoApply);
    }

    @Override
    public SelfieLayout getSelfieView(Context context, RemoViewEventLister remoViewEventLister,
                                      String imagePath, String filterName, String action, boolean autoApply) {
        PersonalImage personalImage = null;
        // The lookup id is imagePath.hashCode(), so the same path string always maps to the same
        // id; a null path skips the lookup and hands SelfieLayout a null PersonalImage.
        if(imagePath!=null){
            personalImage = DataHelper.getInstance(context).getBackgroundById(imagePath.hashCode());
        }
        SelfieLayout selfieLayout = new SelfieLayout(context, remoViewEventLister, personalImage, filterName, action, autoApply);
        // Each call replaces the container held by the SelfieUIController singleton, so the
        // controller works on the most recently built layout.
        SelfieUIController.getInstance().setImageContainer(selfieLayout.getImageContainer());
        return selfieLayout;
    }


    @Override
    public void destroySelfieView(Context context) {

    }


    @Override
    public void startSelfieActivity(Context context, String imagePath, String filterName, String action, boolean autoApply) {

        Intent intent = new Intent();
        intent.putExtra(SelfieActivity.KEY_IMAGE_PATH, imagePath);
        intent.putExtra(SelfieActivity.KEY_FILTER_NAME, filterName);
        intent.putExtra(SelfieActivity.KEY_ACTION, action);
        intent.putExtra(SelfieActivity.KEY_AUTO_APPLY, autoApply);
        // The splash is launched instead of SelfieActivity; it initialises the library and then
        // copies these extras onto its own intent for SelfieActivity.
        intent.setClass(context, RemoSplashActivity.class);
        // NEW_TASK is needed when the caller passes a non-Activity context, such as the
        // application context, since Android rejects such starts without it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);

    }

    @Override
    public void initialize(final Context context, String userId, RemoLibraryInitialiser.ImageScanType imageScanType, final InitialiseCallBacks callback) {
        InitialiseCallBacks callBacks = callback;
        // The callbacks reach RemoLibraryInitialiser.initialise unchanged, so the caller's own
        // handlers receive every initialisation result.
        RemoLibraryInitialiser.initialise(context, userId, imageScanType, callBacks);
    }
}
