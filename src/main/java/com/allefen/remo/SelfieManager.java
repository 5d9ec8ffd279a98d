/*
 * Decodes, downsamples, rotates and face-checks image files for SelfieScanner. One shared instance
 * keeps the Context from the latest getInstance call in a static field, so getInstance has to run
 * before any instance method that uses it. Decoding reads the file's bounds first and then decodes
 * at a power-of-two sample size close to a target size. Rotation follows the file's EXIF tag, and
 * face counting runs the Play Services vision FaceDetector on the resulting bitmap.
 */
package com.allefen.remo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.allefen.remo.util.Log;

import java.io.IOException;
import java.util.List;

public class SelfieManager {

    // log tag
    private static final String LOG_TAG = SelfieManager.class.getName();
    /**
     * Replaced by each getInstance call; getResizedBitmap and getFaceCount read it.
     */
    private static Context context;
    private static final SelfieManager selfieManager = new SelfieManager();

    private SelfieManager() {

    }


    public static SelfieManager getInstance(Context context) {
        SelfieManager.context = context;
        return selfieManager;
    }


    /**
     * Scales by densityDpi / 160 (DENSITY_DEFAULT), so 36 dp at 320 dpi gives 72.0 px.
     */
    public static float convertDpToPixel(Resources res, float dp) {
        return dp * ((float) res.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }


    /**
     * The cast truncates: 49 dp at 240 dpi is 73.5 px and becomes 73.
     */
    public static int convertDpToPixelInt(Resources res, float dp) {
        return (int) convertDpToPixel(res, dp);
    }


    /**
     * Get Resized Bitmap
     */
    public Bitmap getResizedBitmap(String path, boolean isVideo) {
        Bitmap bmp = null;

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        // Images target the full display size, and videos a fixed 36x49 dp thumbnail. When the
        // window manager or display is unavailable, an image path returns null without decoding.
        if(!isVideo) {
            Display display = wm != null ? wm.getDefaultDisplay() : null;
            if (display != null) {
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                bmp = decodeSampledBitmapFromResource(path, width, height);
            }
        } else {
            int width = convertDpToPixelInt(context.getResources(), 36.0f);
            int height = convertDpToPixelInt(context.getResources(), 49.0f);
            bmp = decodeSampledBitmapFromResource(path, width , height);
        }

        return bmp;
    }

    /**
     * Modify the bitmap according to the orientation
     */
    public Bitmap getRotatedBitmap(Bitmap bmp, String absolutePath, int orientation) {
        // EXIF is read only when the stored orientation is positive, and the angle comes from the
        // EXIF tag, not from the orientation argument.
        if(orientation > 0) {
            Matrix matrix = new Matrix();

            try {
                ExifInterface exifInterface = new ExifInterface(absolutePath);
                int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

                if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                }

                // For an EXIF value other than 90, 180 or 270 the matrix stays identity, and this
                // still builds a new bitmap of the same size.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

            } catch (IOException e) {
                // When reading EXIF fails, the input bitmap is returned unrotated.
                Log.e(LOG_TAG, "error in rotating bitmap " + e.getMessage());
            }
        }

        return bmp;
    }

    /**
     * Get Face count
     */
    public int getFaceCount(Bitmap bitmap) {
        int faces = 0;
        // A new detector is built for each call and released right after detect, so no detector
        // outlives the call; landmarks are requested though only the count is used here.
        FaceDetector detector = new FaceDetector.Builder( context ).setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setMode(FaceDetector.FAST_MODE)
                .build();

        SparseArray<Face> facearray = detector.detect(new Frame.Builder().setBitmap(bitmap).build());
        detector.release();

        if (facearray != null){
            faces += facearray.size();
        }
        return faces;
    }

    /**
     * Counts faces whose landmarks include exactly two eye entries, left or right; a face with
     * only one eye detected, such as a profile, is not counted.
     */
    public int getFullFaceCount(SparseArray<Face> facearray) {
        int fullFaceCount = 0;
        if(facearray != null){
            for (int i = 0; i < facearray.size(); i++) {
                Face face = facearray.valueAt(i);
                if(face != null) {
                    List<Landmark> landmarks = face.getLandmarks();
                    if(landmarks != null) {
                        int foundLandmarks = 0;
                        for(Landmark landmark : landmarks) {
                            if(landmark.getType() == Landmark.LEFT_EYE) {
                                foundLandmarks++;
                            } else if(landmark.getType() == Landmark.RIGHT_EYE) {
                                foundLandmarks++;
                            }
                        }
                        if(foundLandmarks == 2) {
                            fullFaceCount++;
                        }
                    }
                }
            }
        }
        return fullFaceCount;
    }


    public Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
        Bitmap bmp = null;
        if(!TextUtils.isEmpty(path)) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 takes 2 bytes per pixel instead of ARGB_8888's 4, which halves the decoded
            // bitmap's memory.
            options.inPreferredConfig = Bitmap.Config.RGB_565; // or which ever config u need
            // This first decodeFile only fills outWidth and outHeight and returns no bitmap.
            options.inJustDecodeBounds = true;
            options.inMutable = true;
            BitmapFactory.decodeFile(path, options);

            // Has to be computed after the bounds pass and before inJustDecodeBounds is cleared
            // for the real decode.
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(path, options);
        }

        return bmp;
    }


    /**
     * Doubles the factor while both halved sides, divided by it, still exceed the targets, so both
     * decoded sides stay above the request. For 3000x4000 with target 1080x1920, halves 1500 and
     * 2000 both exceed, giving 2; then 1000 is below 1080, so it stops at 2 and decodes at
     * 1500x2000. An image already within bounds keeps 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }






}
