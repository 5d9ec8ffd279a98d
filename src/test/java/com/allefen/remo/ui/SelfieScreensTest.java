/*
 * Follows the launch path from RemoUIManager.startSelfieActivity through RemoSplashActivity to
 * SelfieActivity. splashIntent captures the splash intent that the application started, and each
 * test builds the splash from it and advances the looper by the splash's two seconds. awaitStarted
 * then polls the splash for the SelfieActivity intent. The tests cover the extras handed on, the
 * storage permission request, a splash paused during its wait, and SelfieActivity closing after a
 * minute in the background.
 */
package com.allefen.remo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.allefen.remo.RemoTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SelfieScreensTest {

    private Application app;
    private File picture;

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        picture = RemoTestSupport.jpeg("Camera/me1.jpg", 300, 400);
    }

    private Intent splashIntent() {
        // The call is made from the application rather than an activity. Android needs
        // FLAG_ACTIVITY_NEW_TASK for such a start, so the flag is checked.
        RemoUIManager.getInstance(app, null).startSelfieActivity(app, picture.getPath(), "Sepia", null, false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RemoSplashActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }

    /**
     * Polls in real time for up to 20 s. A started intent without a component is passed over, and
     * the first one with a component must be SelfieActivity.
     */
    private static Intent awaitStarted(ShadowActivity splash) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // the permission request, when there is one, is an activity start too: pass over it
        Intent next = null;
        while ((next == null || next.getComponent() == null) && System.currentTimeMillis() < deadline) {
            next = splash.getNextStartedActivity();
            // Sleeps 50 ms only when nothing was started. After passing over a component-less
            // intent it checks again at once.
            Thread.sleep(next == null ? 50 : 0);
        }
        assertNotNull("SelfieActivity was not started", next);
        assertEquals(SelfieActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void splashScansThenOpensSelfieActivityWithTheExtrasWhichBackCloses() throws Exception {
        RemoTestSupport.grantStorage();
        ActivityController<RemoSplashActivity> splash = Robolectric.buildActivity(RemoSplashActivity.class, splashIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = awaitStarted(shadowOf(splash.get()));
        // Once the splash has handed on to SelfieActivity, it finishes itself.
        assertTrue(splash.get().isFinishing());
        assertEquals(picture.getPath(), next.getStringExtra(SelfieActivity.KEY_IMAGE_PATH));
        assertEquals("Sepia", next.getStringExtra(SelfieActivity.KEY_FILTER_NAME));
        // The default given is true, so false can only come from the extra; startSelfieActivity
        // was called with false.
        assertFalse(next.getBooleanExtra(SelfieActivity.KEY_AUTO_APPLY, true));

        SelfieActivity selfie = Robolectric.buildActivity(SelfieActivity.class, next).setup().get();
        assertTrue(shadowOf(selfie).getContentView() instanceof SelfieLayout);
        assertEquals(picture.getPath(), SelfieUIController.getInstance().getCurrentImage().getPath());
        selfie.onBackPressed();
        assertTrue(selfie.isFinishing());
    }

    @Test
    public void splashAsksForStoragePermissionAndGoesOnOnceGranted() throws Exception {
        // Storage is not granted here, so after two seconds the splash asks for
        // WRITE_EXTERNAL_STORAGE and keeps waiting instead of finishing.
        ActivityController<RemoSplashActivity> splash = Robolectric.buildActivity(RemoSplashActivity.class, splashIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertFalse(splash.get().isFinishing());

        RemoTestSupport.grantStorage();
        // The permission result is delivered by hand, as the system would after the user grants
        // it.
        splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        awaitStarted(shadowOf(splash.get()));
    }

    @Test
    public void splashLeftDuringItsTwoSecondsGoesOnWhenResumed() throws Exception {
        RemoTestSupport.grantStorage();
        ActivityController<RemoSplashActivity> splash = Robolectric.buildActivity(RemoSplashActivity.class, splashIntent()).setup();
        // The splash is paused before its two seconds run out, and the hand-off still happens once
        // it resumes.
        splash.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        splash.resume();
        awaitStarted(shadowOf(splash.get()));
    }

    @Test
    public void selfieScreenClosesAfterAMinuteInTheBackground() throws Exception {
        RemoTestSupport.grantStorage();
        ActivityController<RemoSplashActivity> splash = Robolectric.buildActivity(RemoSplashActivity.class, splashIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        ActivityController<SelfieActivity> selfie = Robolectric.buildActivity(SelfieActivity.class, awaitStarted(shadowOf(splash.get()))).setup();

        selfie.pause();
        // Thirty seconds in the background, then a resume and 40 more seconds: 70 s in all, yet it
        // stays open, so resuming cancels the background count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        selfie.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertFalse(selfie.get().isFinishing());

        selfie.pause();
        // An unbroken 61 s in the background is enough for it to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(selfie.get().isFinishing());
    }
}
