/*
 * Keeps a per-day list of display images, plus small device and image helpers. getTodaysImages
 * compares calendar days to decide whether to reuse the list bound under TODAYS_IMAGES in
 * RemoAppScope or rebuild it from DataHelper, and it reports the result through an OnComplete
 * callback. getDisplayImage then rotates through that list with the static todaysIndex, which a
 * new day resets. The image helpers read EXIF size and orientation and build a PersonalImage.
 */
package com.allefen.remo.util;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.allefen.remo.config.RemoAppKeys;
import com.allefen.remo.config.RemoAppScope;
import com.allefen.remo.db.DataHelper;
import com.allefen.remo.db.PersonalImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Util {

    private static final String LOG_TAG = Util.class.getName();
    public static final String REMO_APP_PACKAGE_NAME = "com.allefen.remoapp";

    public static final String[] WEEKDAYS =
        new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
    public static final int DAYS_SHOW_LIMIT = 1;

    /**
     * Rotation counter shared by getDisplayImage, which advances it, and getTodaysImages, which
     * resets it to 0 on a new day.
     */
    private static int todaysIndex = 0;


    public static boolean isPermissionGranted(Context context, String permission){
        return Build.VERSION.SDK_INT<23 || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("NewApi")
    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        Log.d(LOG_TAG,"### Keyguard locked :" + myKM.isKeyguardLocked());
        return myKM.isKeyguardLocked();
    }

    public static boolean isImageFile(String filePath){
        // The suffix test is case-sensitive and covers only these two endings, so "photo.JPG" or
        // "photo.jpeg" return false.
        return !TextUtils.isEmpty(filePath) && (filePath.endsWith(".jpg") || filePath.endsWith(".png"));
    }

    public static int getMegaPixelOfImage(int width, int height){
        // Divides the pixel count by 1,024,000 and rounds: 4000 x 3000 gives 12,000,000 /
        // 1,024,000 = 11.7, returned as 12. Non-positive sides give -1.
        return (width > 0 && height > 0) ? Math.round((height * width) / 1024000f) : -1;
    }

    public static boolean isImagePortrait(float width, float height){
        // Portrait needs the height to be at least 1.2 times the width: 1080 x 1920 (ratio 1.78)
        // passes, while 1000 x 1100 (ratio 1.1) and squares do not.
        return (height > width) && (height/width >= 1.2f);
    }

    public static boolean isSelfieApp(){
        return RemoAppScope.has(RemoAppKeys.IS_SELFIE_APP)
            && RemoAppScope.get(RemoAppKeys.IS_SELFIE_APP);
    }


    /**
     * Returns null for an empty or null path; missing EXIF tags read as 0.
     */
    public static int[] getImageProperties(String path) throws IOException {
        int[] props = null;
        if(!TextUtils.isEmpty(path)){
            ExifInterface exIf = new ExifInterface(path);
            int width = exIf.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            int height = exIf.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);

            int orientation = exIf.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            // swap width & height, if the image is rotated by 90 or 270 degrees
            if(orientation > 0
                && (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270)){
                int temp = width;
                width = height;
                height = temp;
            }
            props = new int[]{width, height, orientation};
        }
        return props;
    }

    /**
     * isToday receives these in reverse of its parameter names, which is harmless because the
     * same-day test is symmetric. A given listener gets the list with true, or null with false.
     */
    public static void getTodaysImages(Context context, long currentTime, long preTime, final AppThread.OnComplete<List<String>> onTodayListener){
        // on the same day the cached images are reused, else they are collected again
        if(isToday(currentTime, preTime)){
            List<String> images = RemoAppScope.get(RemoAppKeys.TODAYS_IMAGES);
            if(images!=null && images.size() > 0){
                if(onTodayListener != null){
                    onTodayListener.execute(true, images, "returning todays images");
                }
            }else{
                // On the same day with nothing cached, the list is rebuilt and only a non-empty
                // list is bound, so an empty result is retried on the next call.
                images = collectImagesForToday(context);
                if(images.size() > 0){
                    RemoAppScope.bind(RemoAppKeys.TODAYS_IMAGES, images);
                    if(onTodayListener != null)onTodayListener.execute(true, images, "returning todays images");
                }else{
                    if(onTodayListener != null)onTodayListener.execute(false, null, "there are no images, go for scan");
                }
            }
        }else{
            // A new day restarts the rotation at the first image and records currentTime as
            // DATE_TODAY before rebuilding.
            todaysIndex = 0;
            RemoAppScope.bind(RemoAppKeys.DATE_TODAY, currentTime);
            List<String> images = collectImagesForToday(context);
            if(images.size() > 0){
                RemoAppScope.bind(RemoAppKeys.TODAYS_IMAGES, images);
                if(onTodayListener != null)onTodayListener.execute(true, images, "returning todays images");
            }else{
                if(onTodayListener != null)onTodayListener.execute(false, null, "there are no images, go for scan");
            }
        }
    }


    private static List<String> collectImagesForToday(Context context){
        List<String> images = new ArrayList<>();
        // With DAYS_SHOW_LIMIT at 1 this asks DataHelper once; a null result is skipped, so the
        // list can be empty but holds no nulls.
        for(int i=0; i<DAYS_SHOW_LIMIT; i++){
            PersonalImage personalImage = DataHelper.getInstance(context).getTopBackground();
            if(personalImage!=null){
                images.add(personalImage.getPath());
            }
        }
        return images;
    }

    /**
     * Compares year, month and day in the default time zone, not elapsed time: 23:59 and 00:01 of
     * the next day are two minutes apart yet return false.
     */
    public static boolean isToday(long preTime, long currentTime){
        Calendar preCalendar = Calendar.getInstance();
        preCalendar.setTimeInMillis(preTime);
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(currentTime);

        int preYear = preCalendar.get(Calendar.YEAR);
        int preMonth = preCalendar.get(Calendar.MONTH);
        int preDay = preCalendar.get(Calendar.DAY_OF_MONTH);

        int currentYear = currentCalendar.get(Calendar.YEAR);
        int currentMonth = currentCalendar.get(Calendar.MONTH);
        int currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);

        return (preYear==currentYear && preMonth==currentMonth && preDay==currentDay);
    }

    public static String getDisplayImage(Context context){
        List<String> images = null;
        if(RemoAppScope.has(RemoAppKeys.TODAYS_IMAGES)
            && (images = RemoAppScope.get(RemoAppKeys.TODAYS_IMAGES)) != null && images.size() > 0){
            // Cycles through the list: with three images, successive calls after a reset return
            // indexes 0, 1, 2, 0.
            String imagePath = images.get(todaysIndex % images.size());
            todaysIndex ++;
            return imagePath;
        }
        return null;
    }


    public static PersonalImage getPersonalImage(String path, int width, int height, int orientation){
        PersonalImage image = null;
        // A null path gives null; otherwise the megapixel count is -1 when either side is not
        // positive.
        if(path == null) return image;
        int megaPix = Util.getMegaPixelOfImage(width, height);
        image = new PersonalImage();
        image.setPath(path);
        image.setMegaPix(megaPix);
        image.setOrientation(orientation);
        return image;
    }
}
