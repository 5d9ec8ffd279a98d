/*
 * Each test starts from a reset process with the application bound as the scope's context. The
 * first test stores values, clears the in-memory scope to imitate a restart and checks what comes
 * back and what survives reset(). The second test stores three selfie rows through stored(). It
 * then checks which row getTopBackground picks, how it rotates between them and that rows whose
 * files are gone are dropped.
 */
package com.allefen.remo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.allefen.remo.config.InstanceProvider;
import com.allefen.remo.config.RemoAppKeys;
import com.allefen.remo.config.RemoAppScope;
import com.allefen.remo.config.TypedKey;
import com.allefen.remo.db.DataHelper;
import com.allefen.remo.db.PersonalImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** The rules the scan and the selfie view rest on: the app scope and the choice of today's selfie. */
@RunWith(RobolectricTestRunner.class)
public class RemoRulesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        RemoAppScope.bind(RemoAppKeys.APP_CONTEXT, app);
    }

    @Test
    public void scopePersistsValuesAcrossARestartAndKeepsConfigOnReset() {
        // The bindProvider check below treats plain as persistable, so it is stored like the two
        // library keys.
        TypedKey<String> plain = new TypedKey<>("plain_value", String.class, false, true);
        RemoAppScope.bind(plain, "kept");
        RemoAppScope.bind(RemoAppKeys.DATE_TODAY, 42L);
        RemoAppScope.bind(RemoAppKeys.TODAYS_IMAGES, List.of("/a.jpg"));

        // Clearing memory and then binding the context again imitates a restart: the values come
        // back from storage, and IS_SELFIE_APP reads false even though it was never bound.
        RemoAppScope.TestAccess.clear();
        RemoAppScope.bind(RemoAppKeys.APP_CONTEXT, app);
        assertEquals("kept", RemoAppScope.get(plain));
        assertEquals(Long.valueOf(42L), RemoAppScope.get(RemoAppKeys.DATE_TODAY));
        assertEquals(List.of("/a.jpg"), RemoAppScope.get(RemoAppKeys.TODAYS_IMAGES));
        assertEquals(Boolean.FALSE, RemoAppScope.get(RemoAppKeys.IS_SELFIE_APP));

        // reset() drops the plain key but keeps DATE_TODAY, matching the config kept in the test's
        // name.
        RemoAppScope.reset();
        assertFalse(RemoAppScope.has(plain));
        assertEquals(Long.valueOf(42L), RemoAppScope.get(RemoAppKeys.DATE_TODAY));

        try {
            RemoAppScope.bindProvider(plain, new InstanceProvider<String>() {
                @Override public String get() { return "x"; }
                @Override public void update(String instance) { }
            });
            fail("a persistable key took a provider");
        } catch (AssertionError expected) {
            // persisted keys can't have a scope provider
        }
    }

    /**
     * Writes a 30x40 JPEG under DCIM, marks it as a selfie with the given megapixel value, adds it
     * as a background row and returns the same object.
     */
    private PersonalImage stored(String name, int megaPix) throws Exception {
        File file = RemoTestSupport.jpeg(name, 30, 40);
        PersonalImage image = new PersonalImage();
        image.setPath(file.getPath());
        image.setMegaPix(megaPix);
        image.setSelfie(true);
        DataHelper.getInstance(app).addBackground(image);
        return image;
    }

    @Test
    public void topBackgroundIsTheLeastShownSmallestSelfieAndDropsMissingFiles() throws Exception {
        DataHelper db = DataHelper.getInstance(app);
        PersonalImage big = stored("big.jpg", 8);
        PersonalImage small = stored("small.jpg", 2);
        PersonalImage gone = stored("gone.jpg", 1);
        // The row stays after the file is deleted, so the next lookup has to notice that the file
        // is missing.
        new File(gone.getPath()).delete();

        // small wins with 2 megapixels over big with 8 because gone, at 1, has no file; that same
        // lookup removes gone's row, so the count drops from 3 to 2.
        assertEquals(small.getPath(), db.getTopBackground().getPath());
        assertEquals(2, db.getCount());
        // a first showing jumps to the highest count (1 when none was shown), so the other comes next
        assertEquals(big.getPath(), db.getTopBackground().getPath());
        assertEquals(small.getPath(), db.getTopBackground().getPath());
        assertEquals(2, db.getShowCount(1, 5));
        assertEquals(5, db.getShowCount(-1, 5));

        new File(big.getPath()).delete();
        new File(small.getPath()).delete();
        // With both remaining files deleted, the lookup finds nothing and removes their rows,
        // which leaves the table empty.
        assertNull(db.getTopBackground());
        assertEquals(0, db.getCount());
        assertTrue(db.getAllBackgrounds(true).isEmpty());
    }
}
