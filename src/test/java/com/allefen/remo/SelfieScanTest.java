/*
 * Runs the library's camera-roll scan end to end through RemoUIManager.initialize and checks the
 * callbacks it makes and the rows it leaves in DataHelper. Recorder collects the callbacks and
 * holds the test until a result callback arrives, and rows() indexes the stored backgrounds by
 * file name. Each test starts from RemoTestSupport.reset, and storage permission is granted only
 * where a test needs it.
 */
package com.allefen.remo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.allefen.remo.db.DataHelper;
import com.allefen.remo.db.PersonalImage;
import com.allefen.remo.errors.InitialiseFailureError;
import com.allefen.remo.errors.NoImagesFoundError;
import com.allefen.remo.errors.NoSdcardPermissionError;
import com.allefen.remo.ui.RemoUIManager;
import com.allefen.remo.util.RemoScanService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SelfieScanTest {

    private Application app;

    /** Records every callback; done opens on onSuccess, onFailure or onImagesReady. */
    static class Recorder implements InitialiseCallBacks {
        /**
         * The list is synchronized because callbacks may arrive on another thread while the test
         * reads it.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * It starts at -1 until onSuccess sets it, so a reported zero can be told apart from no
         * call at all.
         */
        int newCount = -1;
        InitialiseFailureError error;

        @Override public void onStart() { calls.add("start"); }
        @Override public void onImagesReady() { calls.add("ready"); done.countDown(); }
        @Override public void onSuccess(int n) { newCount = n; calls.add("success"); done.countDown(); }
        @Override public boolean onFailure(InitialiseFailureError e) { error = e; calls.add("failure"); done.countDown(); return false; }
        @Override public void onSelfieImageFound() { calls.add("found"); }

        Recorder await() throws InterruptedException {
            // The 20 second limit turns a scan that never reports into a test failure instead of a
            // hang.
            assertTrue("no result callback", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private Recorder initialize() throws InterruptedException {
        Recorder recorder = new Recorder();
        RemoUIManager.getInstance(app, null).initialize(app, "user-1", RemoLibraryInitialiser.ImageScanType.CAMERA_ROLL, recorder);
        return recorder.await();
    }

    private Map<String, PersonalImage> rows() {
        Map<String, PersonalImage> rows = new HashMap<>();
        for (PersonalImage image : DataHelper.getInstance(app).getAllBackgrounds(false)) {
            // Keys are bare file names, which the tests keep unique across folders.
            rows.put(new File(image.getPath()).getName(), image);
        }
        return rows;
    }

    @Test
    public void scanStoresEveryFileAndReportsSelfies() throws Exception {
        RemoTestSupport.grantStorage();
        // Two portrait JPEGs (one in a nested folder), one landscape JPEG, one text file and one
        // portrait JPEG inside a dot-folder.
        RemoTestSupport.jpeg("Camera/me1.jpg", 300, 400);
        RemoTestSupport.jpeg("Camera/nested/me2.jpg", 240, 360);
        RemoTestSupport.jpeg("Camera/view.jpg", 400, 300);
        RemoTestSupport.text("Camera/notes.txt");
        RemoTestSupport.jpeg(".hidden/skip.jpg", 300, 400);

        Recorder first = initialize();
        // The two "found" calls match the two portrait pictures, and the success count is 2.
        assertEquals(List.of("start", "found", "found", "success"), first.calls);
        assertEquals(2, first.newCount);

        Map<String, PersonalImage> rows = rows();
        // Four rows means the three JPEGs and the text file, with the dot-folder skipped; the key
        // set is printed when the count is wrong.
        assertEquals(rows.keySet().toString(), 4, rows.size());
        // The text file is stored as well, with -1 for both orientation and megapixels because it
        // cannot be read as a picture.
        assertEquals(-1, rows.get("notes.txt").getOrientation());
        assertEquals(-1, rows.get("notes.txt").getMegaPix());
        // With true, only the two portrait pictures are returned.
        assertEquals(2, DataHelper.getInstance(app).getAllBackgrounds(true).size());

        // A successful scan also sets a repeating alarm with a one-day interval whose
        // PendingIntent starts RemoScanService.
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(RemoScanService.class.getName(),
                Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // the same day, today's pictures come from the stored selfies without a new scan
        Recorder second = initialize();
        assertEquals(List.of("start", "ready"), second.calls);
    }

    @Test
    public void withoutPermissionFailsWithNoSdcardPermission() throws Exception {
        RemoTestSupport.jpeg("Camera/me1.jpg", 300, 400);
        Recorder recorder = initialize();
        // Without permission the failure comes before onStart, and no row is written.
        assertEquals(List.of("failure"), recorder.calls);
        assertTrue(recorder.error instanceof NoSdcardPermissionError);
        assertEquals(0, DataHelper.getInstance(app).getCount());
    }

    @Test
    public void landscapeOnlyFailsWithNoImagesFound() throws Exception {
        RemoTestSupport.grantStorage();
        RemoTestSupport.jpeg("Camera/wide.jpg", 400, 300);
        // The 300x330 picture is slightly taller than wide and still does not count, so being
        // portrait alone is not enough.
        RemoTestSupport.jpeg("Camera/square.jpg", 300, 330);
        Recorder recorder = initialize();
        assertEquals(List.of("start", "failure"), recorder.calls);
        assertTrue(recorder.error instanceof NoImagesFoundError);
        // The scan fails, but both pictures still get rows.
        assertEquals(2, DataHelper.getInstance(app).getCount());
    }

    @Test
    public void scanServiceStoresPicturesAddedSinceTheLastScan() throws Exception {
        RemoTestSupport.grantStorage();
        RemoTestSupport.jpeg("Camera/me1.jpg", 300, 400);
        initialize();
        RemoTestSupport.jpeg("Camera/me2.jpg", 300, 400);

        // The service reports through no callback, so the test polls the row count every 50 ms for
        // up to 20 seconds.
        Robolectric.buildService(RemoScanService.class).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 20000;
        while (DataHelper.getInstance(app).getCount() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // me2.jpg, added after the first scan, is stored, and both portrait pictures now count.
        assertTrue(rows().containsKey("me2.jpg"));
        assertEquals(2, DataHelper.getInstance(app).getAllBackgrounds(true).size());
    }
}
