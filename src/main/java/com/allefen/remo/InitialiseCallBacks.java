package com.allefen.remo;

import com.allefen.remo.errors.InitialiseFailureError;

/**
 * Callbacks which have to be implement by developers to listen to
 * success, failures etc.
 */

public interface InitialiseCallBacks {

    /**
     * Called when the initialisation starts
     */
    void onStart();

    /**
     * Called when images are ready to show
     */
    void onImagesReady();

    /**
     * Called when scan completes with at least one selfie
     *
     * @param newSelfieCount, no of newly found selfies
     */
    void onSuccess(int newSelfieCount);

    /**
     * Called when scan completes, with no selfies or failed
     *
     * @param selfieFailureError, the cause for failure
     */
    boolean onFailure(InitialiseFailureError selfieFailureError);

    /**
     * Called when a selfie is found
     */
    void onSelfieImageFound();

}
