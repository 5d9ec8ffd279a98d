/*
 * Full-screen host for the selfie view. onCreate reads launch options from the intent extras into
 * a LaunchPreference and asks RemoUIManager for a SelfieLayout, which replaces the initial content
 * view. Pause and resume update RemoUIManager's foreground flag, and pause also stops the layout's
 * cycling. A runnable posted on pause finishes the activity if it stays in the background for one
 * minute, and onResume cancels it. A back press sends a dismiss tracking event and then finishes.
 */
package com.allefen.remo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;

import com.allefen.remo.R;
import com.allefen.remo.db.PersonalImage;
import com.allefen.remo.tracker.RemoAmplitudeEvent;
import com.allefen.remo.tracker.RemoAmplitudeIds.ContextIds;
import com.allefen.remo.tracker.RemoAmplitudeIds.EventIds;

public class SelfieActivity extends Activity {


    private static final String LOG_TAG = SelfieActivity.class.getName();
    private SelfieLayout selfieView;
    private PersonalImage personalImage;
    private static final int ONE_MINUTE_IN_MILLIS = 60000;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs the
     * activity.
     */
    private Handler backgroundHandler = new Handler();
    private boolean isBackground;
    /**
     * isBackground is checked again when the runnable runs, so it finishes only an activity that
     * is still paused.
     */
    private Runnable backgroundKillRunnable = new Runnable() {
        @Override
        public void run() {
            if (isBackground) {
                finish();
            }
        }
    };

    public static final String KEY_ACTION_VIEW_LOADED = "REMO_ACTION_VIEW_LOADED";
    public static final String KEY_ACTION_SAVE = "REMO_ACTION_SAVE";
    public static final String KEY_ACTION_SHARE = "REMO_ACTION_SHARE";
    public static final String KEY_ACTION_FILTER = "REMO_ACTION_FILTER";

    /**
     * Extra keys written by RemoUIManager.startSelfieActivity and forwarded unchanged by
     * RemoSplashActivity.
     */
    public static final String KEY_IMAGE_PATH = "SELFIE_IMAGE_PATH";
    public static final String KEY_FILTER_NAME = "SELFIE_FILTER_NAME";
    public static final String KEY_ACTION = "SELFIE_ACTION";
    public static final String KEY_AUTO_APPLY = "SELFIE_AUTO_APPLY";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This layout shows only until showSelfieView sets the SelfieLayout as the content view.
        setContentView(R.layout.full_screen_layout);
        LaunchPreference launchPreference = handleIntent(getIntent());
        showSelfieView(this, launchPreference.getImagePath(), launchPreference.getFilerName(), launchPreference.getAction(), launchPreference.isAutoApply());
    }

    private LaunchPreference handleIntent(Intent intent) {
        LaunchPreference launchPreference;
        if (intent != null && intent.getExtras() != null) {
            String imagePath = intent.getStringExtra(KEY_IMAGE_PATH);
            String filterName = intent.getStringExtra(KEY_FILTER_NAME);
            String action = intent.getStringExtra(KEY_ACTION);
            // A missing auto-apply extra defaults to true; with no extras at all, every option is
            // null and auto-apply is true, the same as the three-argument getSelfieView.
            boolean isAutoApply = intent.getBooleanExtra(KEY_AUTO_APPLY, true);
            launchPreference = new LaunchPreference(imagePath, filterName, action, isAutoApply);
        } else {
            launchPreference = new LaunchPreference(null, null, null, true);
        }
        return launchPreference;
    }

    /**
     * Inner holder for the four launch options, set only through its constructor and exposed
     * through getters.
     */
    public class LaunchPreference {

        private String imagePath;
        private String filerName;
        private String action;
        private boolean isAutoApply;

        public LaunchPreference(String imagePath, String filerName, String action, boolean isAutoApply) {
            this.imagePath = imagePath;
            this.filerName = filerName;
            this.action = action;
            this.isAutoApply = isAutoApply;
        }

        public String getImagePath() {
            return imagePath;
        }

        public String getFilerName() {
            return filerName;
        }

        public String getAction() {
            return action;
        }

        public boolean isAutoApply() {
            return isAutoApply;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        isBackground = false;
        RemoUIManager.setIsForeground(true);
        // Cancels a pending kill, so an activity resumed within the minute stays open.
        backgroundHandler.removeCallbacks(backgroundKillRunnable);
    }

    @Override
    protected void onPause() {
        // Cycling is stopped whenever the activity leaves the foreground.
        selfieView.stopCycling();
        isBackground = true;
        RemoUIManager.setIsForeground(false);
        // Example: paused at t=0, the activity finishes at 60000 ms unless onResume runs first and
        // removes the runnable.
        backgroundHandler.postDelayed(backgroundKillRunnable, ONE_MINUTE_IN_MILLIS);
        super.onPause();
    }


    private void showSelfieView(final Context context, String imagePath, String filterName, String action, boolean isAutoApply) {
        // The null check reuses an existing layout instead of building and registering a second
        // one.
        if (selfieView == null) {
            selfieView = RemoUIManager.getInstance(context, null).getSelfieView(context, new RemoViewEventLister() {
                @Override
                public boolean onSaveButtonClicked(String imagePath, String filterName, String action) {
                    return false;
                }

                @Override
                public boolean onShareButtonClicked(String imagePath, String filterName, String action) {
                    return false;
                }

                @Override
                public boolean onFilterClicked(String filterName, String action) {
                    return false;
                }

                @Override
                public boolean onViewLoaded() {
                    return false;
                }

                @Override
                public void onDismiss() {
                    // Dismissal from the layout closes the whole activity.
                    SelfieActivity.this.finish();
                }
            }, imagePath, filterName, action, isAutoApply);
            setContentView(selfieView);
        }
    }


    /**
     * Returns a BitmapDrawable's own bitmap when it has one; otherwise it draws the drawable into
     * a new ARGB_8888 bitmap at its intrinsic size. It falls back to 1x1 when either size is zero
     * or negative, for example a ColorDrawable, which reports -1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap
            // will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds match the canvas, so the drawable fills the whole bitmap; in the 1x1 case it
        // fills the single pixel.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void onBackPressed() {
        // The event is sent before finish(), and super.onBackPressed() is not called, so finishing
        // here is the only back action.
        new RemoAmplitudeEvent(EventIds.DISMISS_SELFIE).setContextId(ContextIds.SELFIE_CONTEXT_ID).setName("Selfie").setType("FullView").setAction("Dismiss")
                .setButton("AndroidBack").send();
        finish();
    }
}
