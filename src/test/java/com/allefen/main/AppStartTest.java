/*
 * Checks the wiring done at application start under Robolectric. The application binds itself as
 * the context in both AppContext and RemoAppScope, activity resume and pause are tracked, and
 * UriRouter writes named AppContext keys that stay set after the scope is cleared. Each test
 * starts from RemoTestSupport.reset, which clears the scope and runs the application's onCreate
 * again.
 */
package com.allefen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.remo.config.RemoAppKeys;
import com.allefen.remo.config.RemoAppScope;
import com.allefen.util.UriRouter;

import com.allefen.remo.RemoTestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
    }

    @Test
    public void startBindsTheContextAndTracksTheResumedActivity() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        assertSame(app, AppContext.get(ConfigKey.APP_CONTEXT));
        assertSame(app, RemoAppScope.get(RemoAppKeys.APP_CONTEXT));

        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        assertSame(main.get(), AppContext.get(ConfigKey.CURRENT_ACTIVITY));
        assertSame(main.get(), AppContext.get(ConfigKey.CURRENT_CONTEXT));
        // After a pause, the current-activity key is removed entirely and the current context
        // falls back to the application.
        main.pause();
        assertFalse(AppContext.has(ConfigKey.CURRENT_ACTIVITY));
        assertSame(app, AppContext.get(ConfigKey.CURRENT_CONTEXT));
    }

    @Test
    public void routerSetsTheNamedKeyWhichIsKept() {
        assertFalse(AppContext.get(ConfigKey.DEMO_MODE));
        assertTrue(UriRouter.route("peel://appscope?key=demoMode&value=true"));
        assertTrue(AppContext.get(ConfigKey.DEMO_MODE));

        // An unknown key and a host other than appscope both make route return false, and the
        // value set before stays true.
        assertFalse(UriRouter.route("peel://appscope?key=noSuchKey&value=true"));
        assertFalse(UriRouter.route("peel://settings?key=demoMode&value=false"));
        assertTrue(AppContext.get(ConfigKey.DEMO_MODE));

        // persisted: a new process reads it back from the preferences
        RemoAppScope.TestAccess.clear();
        // After the in-memory scope is cleared, rebinding the application context is all it takes
        // for the stored value to come back; reading it through AppContext shows that the two
        // share that storage.
        RemoAppScope.bind(RemoAppKeys.APP_CONTEXT, RuntimeEnvironment.getApplication());
        assertEquals(Boolean.TRUE, AppContext.get(ConfigKey.DEMO_MODE));
    }
}
