/*
 * Exercises the selfie screen's layout under Robolectric against one generated 300×400 JPEG in the
 * camera folder. setUp grants storage, writes the picture and runs the library scan twice so that
 * today's selfie is cached. show() then asks RemoUIManager for a SelfieLayout, installs it as the
 * activity's content and advances the main looper half a second before the test looks at any view.
 * The tests cover the strip of named filters and its timed cycling, the lock-screen dismiss, the
 * save and share output paths, and the fallback to today's selfie when the given path does not
 * exist.
 */
package com.allefen.remo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allefen.TestSupport;
import com.allefen.remo.InitialiseCallBacks;
import com.allefen.remo.R;
import com.allefen.remo.RemoLibraryInitialiser;
import com.allefen.remo.RemoTestSupport;
import com.allefen.remo.errors.InitialiseFailureError;
import com.allefen.remo.feature.Filter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SelfieLayoutTest {

    private Activity activity;
    private File picture;
    /**
     * Each onDismiss call adds one entry, so a test can compare the string form, for example
     * "[dismiss]" after a single tap.
     */
    private final List<String> dismissed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        RemoTestSupport.grantStorage();
        // Later tests derive output names from this file's name, for example me1.jpg becomes
        // me1.jpg_Remo_Toon.jpg.
        picture = RemoTestSupport.jpeg("Camera/me1.jpg", 300, 400);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the first run scans, the second (the same day) caches today's selfies
        scan();
        scan();
    }

    private void scan() throws InterruptedException {
        // The count is one, and either onImagesReady or onSuccess releases it, whichever comes
        // first; a later countDown on a latch already at zero does nothing.
        final CountDownLatch scanned = new CountDownLatch(1);
        RemoUIManager.getInstance(activity, null).initialize(activity, "u", RemoLibraryInitialiser.ImageScanType.CAMERA_ROLL,
                new InitialiseCallBacks() {
                    @Override public void onStart() { }
                    @Override public void onImagesReady() { scanned.countDown(); }
                    @Override public void onSuccess(int n) { scanned.countDown(); }
                    @Override public boolean onFailure(InitialiseFailureError e) { return false; }
                    @Override public void onSelfieImageFound() { }
                });
        // This fails the test when neither callback arrives within 20 seconds, instead of letting
        // it hang.
        assertTrue(scanned.await(20, TimeUnit.SECONDS));
    }

    /**
     * Null path, filter and action let the layout pick its own picture. All four boolean handlers
     * return false, and only onDismiss records anything.
     */
    private SelfieLayout show(String path, String filter, String action) {
        SelfieLayout layout = RemoUIManager.getInstance(activity, null).getSelfieView(activity, new RemoViewEventLister() {
            @Override public boolean onSaveButtonClicked(String p, String f, String a) { return false; }
            @Override public boolean onShareButtonClicked(String p, String f, String a) { return false; }
            @Override public boolean onFilterClicked(String f, String a) { return false; }
            @Override public boolean onViewLoaded() { return false; }
            @Override public void onDismiss() { dismissed.add("dismiss"); }
        }, path, filter, action, true);
        activity.setContentView(layout);
        // Advancing the main looper 500 ms runs the layout's posted work. The cycle timings that
        // tests check later count from after this point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return layout;
    }

    /**
     * Returns the children of options_layout in display order. A layout without filters gives an
     * empty array, which the second test relies on.
     */
    private static Filter[] filters(SelfieLayout layout) {
        LinearLayout options = layout.findViewById(R.id.options_layout);
        Filter[] filters = new Filter[options.getChildCount()];
        for (int i = 0; i < filters.length; i++) {
            filters[i] = (Filter) options.getChildAt(i);
        }
        return filters;
    }

    /**
     * Returns the index of the first selected filter, or -1 when none is selected.
     */
    private static int selected(Filter[] filters) {
        for (int i = 0; i < filters.length; i++) {
            if (filters[i].isSelected()) return i;
        }
        return -1;
    }

    /** What the thumbnail's background draws in its current state. */
    private static Drawable look(Filter filter) {
        // getCurrent resolves a state-dependent drawable, such as a selector, to the one it shows
        // now. A thumbnail without a background yields null.
        Drawable background = filter.getChildAt(0).getBackground();
        return background == null ? null : background.getCurrent();
    }

    @Test
    public void showsPictureAndNamedFiltersCyclesUntilATapAppliesOne() throws InterruptedException {
        SelfieLayout layout = show(null, null, null);
        assertNotNull(layout.getImageContainer().getDrawable());

        Filter[] filters = filters(layout);
        String[] names = new String[filters.length];
        for (int i = 0; i < filters.length; i++) {
            names[i] = ((TextView) filters[i].findViewById(R.id.filter_name)).getText().toString();
        }
        // Later steps depend on this order: index 6 is White Balance and index 9 is Sepia.
        assertEquals("[Contrast, Saturation, Sharpness, Lookup, Toon, B&W, White Balance, Brightness, Sketch, Sepia]",
                java.util.Arrays.toString(names));

        // one step every 4 s
        int first = selected(filters);
        assertTrue(first >= 0);
        // At 3 s the selection has not moved, and at 4 s it has moved on by one. The modulo covers
        // the wrap, so a start at 9 steps to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(first, selected(filters));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals((first + 1) % filters.length, selected(filters));
        // Identity comparison of the current-state drawables shows that the selected thumbnail
        // looks different from the one it replaced.
        assertNotSame(look(filters[first]), look(filters[(first + 1) % filters.length]));

        // Tapping White Balance selects it, puts that same filter instance on the image, and stops
        // the cycling: 9 s (two steps' worth) later it is still selected.
        filters[6].performClick();
        assertEquals(6, selected(filters));
        assertSame(filters[6].getGpuImageFilter(), layout.getImageContainer().getFilter());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertEquals(6, selected(filters));

        layout.setClockVisibility(true);
        assertEquals(View.VISIBLE, layout.findViewById(R.id.header_layout).getVisibility());
        // The clock text must look like "09:05", that is two digits, a colon and two digits.
        assertTrue(((TextView) layout.findViewById(R.id.text_time)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertFalse(((TextView) layout.findViewById(R.id.text_date)).getText().toString().isEmpty());

        // the image loader fills each thumbnail with the picture
        ImageView thumbnail = filters[9].findViewById(R.id.filter_icon);
        TestSupport.idleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void cyclingStopsWhenDetachedAndDoesNotStartWithoutAPicture() {
        SelfieLayout layout = show(null, null, null);
        Filter[] filters = filters(layout);
        // Replacing the content view detaches the layout, and the selection then stays put through
        // 9 s of looper time.
        activity.setContentView(new View(activity));
        int shown = selected(filters);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertEquals(shown, selected(filters));

        // the picture is gone, so no stored image is found and there are no filters
        assertTrue(picture.delete());
        layout = show(null, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(0, filters(layout).length);
    }

    @Test
    public void lockScreenShowsDismissWhichTellsTheListener() {
        // Telling the keyguard shadow the device is locked is what makes the dismiss control
        // appear.
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        SelfieLayout layout = show(picture.getPath(), "Sepia", null);
        View dismiss = layout.findViewById(R.id.dismiss_layout);
        assertEquals(View.VISIBLE, dismiss.getVisibility());
        dismiss.performClick();
        assertEquals("[dismiss]", dismissed.toString());
    }

    @Test
    public void saveWritesTheFilteredPictureAndToasts() {
        SelfieLayout layout = show(picture.getPath(), "Toon", null);
        layout.findViewById(R.id.save_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The saved name is the source file name, then "_Remo_", then the filter name and ".jpg",
        // placed under Pictures/Remo.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Remo/me1.jpg_Remo_Toon.jpg");
        assertTrue(saved.isFile());
        assertEquals(activity.getString(R.string.REMO_file_saved), ShadowToast.getTextOfLatestToast());
        // After a save the save control is disabled.
        assertFalse(layout.findViewById(R.id.save_layout).isEnabled());
    }

    @Test
    public void shareActionWritesUnderShareAndOpensAChooserWithTheUri() {
        // The "Share" action runs with no tap. 2.5 s of looper time lets it write the file under
        // Remo/Share and start the chooser.
        show(picture.getPath(), "Sepia", "Share");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        File shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Remo/Share/me1.jpg_Remo_Sepia.jpg");
        assertTrue(shared.isFile());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The chooser wraps a SEND intent whose stream extra is a file Uri of the written picture.
        assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void missingPictureFallsBackToTodaysSelfie() {
        // gone.jpg sits next to the real picture but does not exist. All ten filters still appear,
        // and the controller's current image becomes the scanned me1.jpg.
        SelfieLayout layout = show(new File(picture.getParentFile(), "gone.jpg").getPath(), null, null);
        assertEquals(10, filters(layout).length);
        assertEquals(picture.getPath(), SelfieUIController.getInstance().getCurrentImage().getPath());
    }
}
