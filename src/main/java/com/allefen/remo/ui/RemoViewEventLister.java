/*
 * Listener handed to SelfieLayout through getSelfieView, with hooks for save, share, filter
 * choice, view loading and dismissal.
 */
package com.allefen.remo.ui;

public interface RemoViewEventLister {

    boolean onSaveButtonClicked(String imagePath, String filterName, String action);

    boolean onShareButtonClicked(String imagePath, String filterName, String action);

    boolean onFilterClicked(String filterName, String action);

    boolean onViewLoaded();

    void onDismiss();
}
