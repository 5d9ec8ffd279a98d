/*
 * Turns scan messages from SelfieScanner into InitialiseCallBacks calls and analytics events.
 * SelfieScanner calls handleMessage directly from its worker thread, not through an Android
 * Handler, so every callback runs on that scan thread. A finished scan is judged by what the
 * database holds afterwards, not by how many images this scan added.
 */
package com.allefen.remo;

import android.content.Context;
import android.os.Message;

import com.allefen.remo.db.DataHelper;
import com.allefen.remo.errors.NoImagesFoundError;
import com.allefen.remo.tracker.RemoAmplitudeEvent;
import com.allefen.remo.tracker.RemoAmplitudeIds.ContextIds;
import com.allefen.remo.tracker.RemoAmplitudeIds.EventIds;

public class CallBackHandler implements ICallBackHandler {

    /**
     * Used only to reach the DataHelper singleton when a scan completes.
     */
    private final Context context;
    /**
     * May be null; every callback site checks it first.
     */
    private final InitialiseCallBacks initialiseCallBacks;

    public CallBackHandler(Context applicationContext, InitialiseCallBacks initialiseCallBacks) {
        this.context = applicationContext;
        this.initialiseCallBacks = initialiseCallBacks;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == SelfieScanner.IMAGE_SCAN_DONE) {
            int totalSelfieImages = DataHelper.getInstance(this.context).getAllBackgrounds(true).size();
            int totalCount = DataHelper.getInstance(this.context).getAllBackgrounds(false).size();
            // Success depends on the stored list from getAllBackgrounds(true) being non-empty, so
            // a rescan that adds nothing still reports success when earlier entries exist, and
            // newSelfieCount can then be 0.
            if(totalSelfieImages > 0) {
                int newSelfieCount = message.getData().getInt(SelfieScanner.KEY_NEW_IMAGE_COUNT);
                // The event message is new/queried/total: 3 new images, 12 entries from
                // getAllBackgrounds(true) and 200 stored in all give "3/12/200".
                new RemoAmplitudeEvent(EventIds.SCAN_SELFIES)
                        .setContextId(ContextIds.SELFIE_CONTEXT_ID)
                        .setName("Selfie")
                        .setAction("Scan")
                        .setState("Success")
                        .setMessage(String.format("%s/%s/%s", newSelfieCount, totalSelfieImages, totalCount))
                        .send();

                if (this.initialiseCallBacks != null) {
                    this.initialiseCallBacks.onSuccess(newSelfieCount);
                }
            } else {
                // The same error object supplies both the event's reason and the onFailure
                // argument; the boolean onFailure returns is not used.
                NoImagesFoundError noImagesFoundError = new NoImagesFoundError();
                new RemoAmplitudeEvent(EventIds.SCAN_SELFIES)
                        .setContextId(ContextIds.SELFIE_CONTEXT_ID)
                        .setName("Selfie")
                        .setAction("Scan")
                        .setState("Failure")
                        .setMessage(noImagesFoundError.getReason())
                        .send();

                if (this.initialiseCallBacks != null) {
                    this.initialiseCallBacks.onFailure(noImagesFoundError);
                }
            }

        } else if (message.what == SelfieScanner.SELFIE_IMAGE_FOUND) {
            // Sent once for each image whose face check succeeded, before the final
            // IMAGE_SCAN_DONE.
            if (this.initialiseCallBacks != null) {
                this.initialiseCallBacks.onSelfieImageFound();
            }
        }
    }

}
