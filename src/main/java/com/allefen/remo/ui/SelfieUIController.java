/*
 * Process-wide holder, shared by SelfieLayout, of the current image, the GPU view and a cycling
 * flag. Readers and writers share state through the single eagerly created instance.
 */
package com.allefen.remo.ui;

import com.allefen.remo.db.PersonalImage;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class SelfieUIController implements ISelfieUIController {

    private final static SelfieUIController uiContoller = new SelfieUIController();
    private static final String LOG_TAG = SelfieUIController.class.getName();
    private PersonalImage personalImage;
    private GPUImageView gpuImageView;
    /**
     * Static, so one flag is shared by every SelfieLayout; handleFilter uses it to skip tap events
     * during cycling steps.
     */
    private static boolean isCyclingInProgress = false;

    private SelfieUIController() {
    }

    public static SelfieUIController getInstance() {
        return uiContoller;
    }

    @Override
    public GPUImageView getImageContainer() {
        return gpuImageView;
    }

    /**
     * Keeps a copy made with PersonalImage.copy, not the caller's object; null clears the stored
     * image.
     */
    public void setImagePath(PersonalImage personalImage) {
        if (personalImage != null) {
            this.personalImage = PersonalImage.copy(personalImage);
        } else {
            this.personalImage = null;
        }
    }

    public boolean isIsCyclingInProgress() {
        return isCyclingInProgress;
    }

    public void setIsCyclingInProgress(boolean isCyclingInProgress) {
        SelfieUIController.isCyclingInProgress = isCyclingInProgress;
    }

    @Override
    public PersonalImage getCurrentImage() {
        return personalImage;
    }

    @Override
    public void setImageContainer(GPUImageView gpuImageView) {
        this.gpuImageView = gpuImageView;
    }


}
