package com.allefen.main;

/**
 * An activity that shows a mini remote for the active device.
 */
public interface MiniRemoteController {

    /** Shows the mini remote when there is an active device (position: the screen's page). */
    void checkForMiniRemote(int position);

    void disableMiniRemote();
}
