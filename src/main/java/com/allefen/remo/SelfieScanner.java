/*
 * Walks image folders on external storage, checks each new file for faces and records every file
 * it visits through DataHelper. startScan snapshots the known entries and clears the resolution
 * stats on the calling thread, then a worker thread walks each storage root depth-first. For each
 * newly stored image with a face it sends SELFIE_IMAGE_FOUND to the CallBackHandler, and once all
 * roots are done it sends IMAGE_SCAN_DONE with the total. The static fields hold the state of the
 * latest startScan call, and the worker fills imageResolutions. checkAndInsert relies on
 * SelfieManager to decode, rotate and face-check portrait images before storing them.
 */
package com.allefen.remo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import com.allefen.remo.RemoLibraryInitialiser.ImageScanType;
import com.allefen.remo.db.DataHelper;
import com.allefen.remo.db.PersonalImage;
import com.allefen.remo.tracker.RemoAmplitudeEvent;
import com.allefen.remo.tracker.RemoAmplitudeIds.ContextIds;
import com.allefen.remo.tracker.RemoAmplitudeIds.EventIds;
import com.allefen.remo.util.Log;
import com.allefen.remo.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class SelfieScanner {

    // log tag to log the events
    private static final String LOG_TAG = SelfieScanner.class.getName();
    /**
     * Appended to each storage root only for CAMERA_ROLL scans.
     */
    private static final String PATH = "/DCIM/";
    private static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";

    // filters
    public static final String KEY_NEW_IMAGE_COUNT = "KEY_NEW_IMAGE_COUNT";
    /**
     * CallBackHandler.handleMessage reads these message codes and the bundle key.
     */
    public static final int IMAGE_SCAN_DONE = 100;
    public static final int SELFIE_IMAGE_FOUND = 101;

    /**
     * Snapshot taken at scan start; files found in it are skipped, and entries stored during the
     * scan are not added to it.
     */
    private static List<PersonalImage> allBackgrounds;

    // image resolutions
    public static Map<String, Integer> imageResolutions = new HashMap<String, Integer>();

    /**
     * Returns the primary storage root plus each root listed in SECONDARY_STORAGE, with "/DCIM/"
     * added for CAMERA_ROLL. Folders that don't exist are dropped, so the list can be empty.
     */
    private static List<String> getAllStorageLocations(ImageScanType imageScanType) {
        List<String> storageLocations = new ArrayList<String>();
        final File externalStorageDir = Environment.getExternalStorageDirectory();
        final File camera = new File(externalStorageDir + (imageScanType == ImageScanType.CAMERA_ROLL ? PATH : ""));
        if(camera.exists()) {
            storageLocations.add(camera.getAbsolutePath());
        }

        final String path = System.getenv(ENV_SECONDARY_STORAGE);
        if (!TextUtils.isEmpty(path)) {
            // The variable holds colon-separated paths, so "/storage/sdcard1:/storage/usb" yields
            // two candidate roots.
            final String[] sdCards = path.split(":");
            for(String sdCard : sdCards) {
                final File secondaryCamera = new File(sdCard + (imageScanType == ImageScanType.CAMERA_ROLL ? PATH : ""));
                if(secondaryCamera.exists()) {
                    storageLocations.add(secondaryCamera.getAbsolutePath());
                }
            }
        }

        return storageLocations;
    }

    public static void startScan(final Context context, final RemoLibraryInitialiser.ImageScanType imageScanType, final CallBackHandler handler) {
        // Loaded on the calling thread before the worker starts, so the skip list stays fixed for
        // the whole scan.
        allBackgrounds = DataHelper.getInstance(context).getAllBackgrounds(false);
        // Cleared before the worker starts, so counts from an earlier scan are not reported again.
        imageResolutions.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                List<String> storageLocations = getAllStorageLocations(imageScanType);
                if(storageLocations != null && storageLocations.size() > 0) {
                    for(String rootPath : storageLocations) {
                        // count sums, across all roots, only the images in which a face was
                        // detected.
                        count += startScanningImages(rootPath, context, handler);
                    }
                }

                Log.d(LOG_TAG, "COUNT TRACK :: " + count);

                // IMAGE_SCAN_DONE is sent even when there are no roots, with a count of 0.
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = SelfieScanner.IMAGE_SCAN_DONE;
                    Bundle bundle = new Bundle();
                    bundle.putInt(SelfieScanner.KEY_NEW_IMAGE_COUNT, count);
                    msg.setData(bundle);
                    handler.handleMessage(msg);
                }

                // Stats are sent only when at least one face image was stored, although
                // imageResolutions counts every image file visited.
                if(count > 0) {
                   logImageStats();
                }
            }
        }).start();
    }

    private static void logImageStats() {
        for(String resolution : imageResolutions.keySet()) {
            new RemoAmplitudeEvent(EventIds.IMAGE_STATS)
                    .setContextId(ContextIds.SELFIE_CONTEXT_ID)
                    .setName("ImageStats")
                    .setType("CameraRoll")
                    .setResolution(resolution)
                    .setImageCount(String.valueOf(imageResolutions.get(resolution)))
                    .send();
        }
    }

    /**
     * Walks the tree depth-first with an explicit stack instead of recursion. When listFiles
     * returns null for a path, that entry is skipped.
     */
    private static int startScanningImages(String rootPath, Context context, CallBackHandler handler) {
        Stack<String> stack = new Stack<String>();
        stack.push(rootPath);
        int count = 0;

        while (!stack.isEmpty()) {
            String child = stack.pop();
            File childFile = new File(child);
            File[] files = childFile.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // Folders whose names start with a dot are never entered, so nothing
                        // beneath them is scanned.
                        if (!file.getName().startsWith(".")
                                && !file.getName().equals(".")
                                && !file.getName().equals("..")) {
                            stack.push(file.getPath());
                        }
                    } else {
                        Log.d(LOG_TAG, "check and insert :: " + file.getAbsolutePath());
                        PersonalImage pi = new PersonalImage();
                        pi.setPath(file.getAbsolutePath());
                        // Every file is added to the stats, including files already in the
                        // database.
                        updateImageStats(pi);
                        // Membership depends on PersonalImage equality tested against an object
                        // that holds only the path.
                        if(allBackgrounds != null && allBackgrounds.contains(pi)) {
                            // do nothing, we already have the image in our db
                        } else {
                            if (checkAndInsert(file.getAbsolutePath(), context)) {
                                // count grows only when checkAndInsert finds a face; files without
                                // faces are still stored but not counted.
                                ++count;
                                if (handler != null) {
                                    Message msg = new Message();
                                    msg.what = SELFIE_IMAGE_FOUND;
                                    handler.handleMessage(msg);
                                    Log.d(LOG_TAG, "COUNT TRACK :: " + count);
                                }
                            }
                        }
                    }
                }
            }
        }

        return count;
    }

    /**
     * Keys a resolution as the first and second properties joined by "X", so properties starting
     * 3000, 4000 give "3000X4000". Only image files with exactly three properties are counted.
     */
    private static void updateImageStats(PersonalImage personalImage) {
        try {
            int[] prop = Util.getImageProperties(personalImage.getPath());
            if (Util.isImageFile(personalImage.getPath()) && prop.length == 3) {
                String resolution = prop[0] + "X" + prop[1];
                Integer resolutionCount = imageResolutions.get(resolution);
                if(resolutionCount == null) {
                    imageResolutions.put(resolution, 1);
                } else {
                    imageResolutions.put(resolution, resolutionCount + 1);
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "error in updating image stats" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Check and insert the image path into db
     *
     * @return true if a face was detected in the image
     */
    public static boolean checkAndInsert(String path, Context context) {
        // Non-image files are stored with megapixels and orientation -1. Landscape images are
        // stored as non-selfies without face detection. Portrait images are decoded at screen
        // size, rotated per EXIF, face-checked and stored with the result. A portrait whose decode
        // returns null, or any IOException, stores nothing, and only a detected face returns true.
        boolean faceDetected = false;
        if (Util.isImageFile(path)) {

            try {
                int[] prop = Util.getImageProperties(path);
                PersonalImage personalImage = Util.getPersonalImage(path, prop[0], prop[1], prop[2]);
                // The captured time is the file's last-modified time.
                personalImage.setCapturedTime(new File(path).lastModified());

                if (Util.isImagePortrait(prop[0], prop[1])) {
                    Bitmap newBmp = SelfieManager.getInstance(context).getResizedBitmap(personalImage.getPath(), false);

                    if(newBmp != null) {
                        Bitmap bmp = SelfieManager.getInstance(context).getRotatedBitmap(newBmp,
                                personalImage.getPath(),
                                personalImage.getOrientation());

                        int faceCount = SelfieManager.getInstance(context).getFaceCount(bmp);

                        // Both branches set faceAlgoDone and store the image; only the selfie flag
                        // and the return value differ.
                        if (faceCount > 0) {
                            faceDetected = true;
                            personalImage.setFaceAlgoDone(true);
                            personalImage.setSelfie(true);

                            DataHelper.getInstance(context).addBackground(personalImage);
                        } else {
                            faceDetected = false;
                            personalImage.setFaceAlgoDone(true);
                            personalImage.setSelfie(false);

                            DataHelper.getInstance(context).addBackground(personalImage);
                        }
                    }
                } else {
                    faceDetected = false;
                    personalImage.setSelfie(false);
                    DataHelper.getInstance(context).addBackground(personalImage);
                }

            } catch (IOException e) {
                Log.e(LOG_TAG, "error in inserting " + e.getMessage());
            }

        } else {
            faceDetected = false;
            PersonalImage personalImage = new PersonalImage();
            personalImage.setPath(path);
            personalImage.setMegaPix(-1);
            personalImage.setOrientation(-1);
            personalImage.setSelfie(false);
            // File.lastModified returns 0 when the file no longer exists.
            personalImage.setCapturedTime(new File(path).lastModified());
            DataHelper.getInstance(context).addBackground(personalImage);
        }

        return faceDetected;
    }

}
