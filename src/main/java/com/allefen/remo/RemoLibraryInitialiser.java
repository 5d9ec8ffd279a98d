/*
 * Starts the library by recording the app identity and user ids in RemoAppScope. When write access
 * to external storage is granted, it asks Util for today's images and then either reports them
 * ready or starts a SelfieScanner scan that reports back through a new CallBackHandler. A call
 * that has the permission also registers a repeating sync with ScanScheduler. Without the
 * permission it only sends a failure event and calls onFailure.
 */
package com.allefen.remo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import com.allefen.remo.config.RemoAppKeys;
import com.allefen.remo.config.RemoAppScope;
import com.allefen.remo.errors.NoSdcardPermissionError;
import com.allefen.remo.tracker.RemoAmplitudeEvent;
import com.allefen.remo.tracker.RemoAmplitudeIds.ContextIds;
import com.allefen.remo.tracker.RemoAmplitudeIds.EventIds;
import com.allefen.remo.util.AppThread;
import com.allefen.remo.util.ScanScheduler;
import com.allefen.remo.util.Util;

import java.util.List;

public class RemoLibraryInitialiser {

    /**
     * CAMERA_ROLL limits the scan to DCIM folders; FULL_SCAN walks whole storage roots, as chosen
     * in SelfieScanner.getAllStorageLocations.
     */
    public enum ImageScanType {
        CAMERA_ROLL, FULL_SCAN
    }

    @SuppressLint("HandlerLeak")
    public static void initialise(
            final Context context,
            String userId,
            final ImageScanType imageScanType,
            final InitialiseCallBacks initialiseCallBacks) {

        final String packageName = context.getApplicationInfo().packageName;
        if (packageName != null) {

            // creating the entry for is selfie app in app scope
            // when packageName is null then false otherwise perform equals
            // check with selfie app package name
            RemoAppScope.bind(RemoAppKeys.IS_SELFIE_APP, packageName != null ? packageName.equals("com.allefen.remoapp") : Boolean.FALSE);
        }
        // Once an id is bound it is reused, so later initialise calls keep the same SELFIE_USER_ID
        // for as long as RemoAppScope holds it.
        if (!RemoAppScope.has(RemoAppKeys.SELFIE_USER_ID)) {
            final String selfieUserId = generateUserId(context);
            RemoAppScope.bind(RemoAppKeys.SELFIE_USER_ID, selfieUserId);
        }

        // if app is Selfie, then both the calling_app_user_id and selfie id same
        // or else not
        if (context.getApplicationInfo().packageName.equals("com.allefen.remoapp")) {
            // Inside the selfie app the caller's userId is ignored and the generated id is used
            // instead; other apps store the userId they pass, unchecked.
            RemoAppScope.bind(RemoAppKeys.CALLING_APP_USER_ID, RemoAppScope.get(RemoAppKeys.SELFIE_USER_ID));
        } else {
            RemoAppScope.bind(RemoAppKeys.CALLING_APP_USER_ID, userId);
        }

        // Without this permission nothing is scanned or scheduled.
        if (Util.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            if(initialiseCallBacks != null) {
                initialiseCallBacks.onStart();
            }

            new RemoAmplitudeEvent(EventIds.SCAN_SELFIES)
                    .setContextId(ContextIds.SELFIE_CONTEXT_ID)
                    .setType(getType(imageScanType))
                    .setName("Selfie")
                    .setAction("Scan")
                    .setState("Init")
                    .send();

            long endTime = System.currentTimeMillis();
            long startTime;
            // startTime falls back to 0 when DATE_TODAY was never bound, so Util gets the range
            // from 0 up to now.
            if(RemoAppScope.has(RemoAppKeys.DATE_TODAY)) {
                startTime = RemoAppScope.get(RemoAppKeys.DATE_TODAY);
            } else {
                startTime = 0;
            }

            Util.getTodaysImages(context, endTime, startTime, new AppThread.OnComplete<List<String>>() {
                @Override
                public void execute(boolean shouldContinue, List<String> result, String error) {
                    // When shouldContinue is true, no scan starts and onImagesReady fires only for
                    // a non-empty result; when it is false a fresh SelfieScanner scan runs, and
                    // its results arrive through the CallBackHandler built here.
                    if(shouldContinue) {
                        if(result != null && result.size() > 0 && initialiseCallBacks != null) {
                            initialiseCallBacks.onImagesReady();
                        }
                    } else {
                        SelfieScanner.startScan(context, imageScanType, new CallBackHandler(context, initialiseCallBacks));
                    }
                }
            });

            // Called on every permitted initialise, whatever getTodaysImages later reports.
            ScanScheduler.getInstance().setRepeatingSync(context);

        } else {
            // The failure event carries the error's reason as its message, in the same shape as
            // the no-selfies failure in CallBackHandler.
            NoSdcardPermissionError noSdcardPermissionError = new NoSdcardPermissionError();
            new RemoAmplitudeEvent(EventIds.SCAN_SELFIES)
                    .setContextId(ContextIds.SELFIE_CONTEXT_ID)
                    .setType(getType(imageScanType))
                    .setName("Selfie")
                    .setAction("Scan")
                    .setState("Failure")
                    .setMessage(noSdcardPermissionError.getReason())
                    .send();

            if (initialiseCallBacks != null) {
                initialiseCallBacks.onFailure(noSdcardPermissionError);
            }
        }

    }

    /**
     * Maps the enum to the analytics type label; with both constants handled, the initial null is
     * returned only for a constant that has no case.
     */
    private static String getType(ImageScanType imageScanType) {
        String type = null;
        switch (imageScanType) {
            case CAMERA_ROLL:
                type = "CameraRoll";
                break;

            case FULL_SCAN:
                type = "FullScan";
                break;
        }
        return type;
    }

    /**
     * Joins the device's ANDROID_ID with the current epoch milliseconds, so calls on one device
     * differ once the clock has moved by a millisecond.
     */
    public static String generateUserId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID) + System.currentTimeMillis();
    }

}
