/*
 * Shared helpers for the Robolectric tests. reset() returns static state to its start values and
 * reruns the application start. The other methods create files under DCIM on external storage,
 * with jpeg and text building on dcim.
 */
package com.allefen.remo;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.allefen.remo.config.RemoAppScope;
import com.allefen.ui.powerwall.PowerWall;
import com.allefen.remo.db.DataHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import tv.peel.widget.WidgetController;
import tv.peel.widget.service.TriggerService;
import tv.peel.widget.ui.OverlayActivity;
import tv.peel.widget.ui.PowerWallAdActivity;
import tv.peel.widget.ui.OverlayType;

/** Fresh library state and test pictures under the device's external storage. */
public final class RemoTestSupport {

    private RemoTestSupport() {
    }

    /**
     * A fresh process: clears the singletons that outlive one Robolectric application, then runs
     * the app's start again.
     */
    public static void reset() throws Exception {
        RemoAppScope.TestAccess.clear();
        // bgImageHelper is private and static, so it is set to null by reflection with
        // setAccessible.
        Field helper = DataHelper.class.getDeclaredField("bgImageHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        OverlayActivity.currentType = OverlayType.Type.NONE;
        TriggerService.callState = TriggerService.CallState.None;
        TriggerService.callerNumber = null;
        TriggerService.isOnCall = false;
        PowerWall.isCharging = false;
        PowerWallAdActivity.isStarted = false;
        WidgetController.reset();
        // onCreate runs last, after every static value is back to its start value, so the start
        // code sees the same state a new process would.
        RuntimeEnvironment.getApplication().onCreate();
    }

    public static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        // The scan tests call this only where they need storage access; without it the scan fails
        // with a permission error.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static File dcim(String relative) {
        // Only the parent folders are created; the file itself is left for the caller to write.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + relative);
        file.getParentFile().mkdirs();
        return file;
    }

    public static File jpeg(String relative, int width, int height) throws IOException {
        File file = dcim(relative);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Red grows with x and green with y, with blue fixed at 0x40: for 30x40 at x=15,
                // y=20 both channels are 127. A height greater than the width gives a portrait
                // picture, which the scan tests depend on.
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x40);
            }
        }
        ImageIO.write(image, "jpg", file);
        return file;
    }

    public static File text(String relative) throws IOException {
        File file = dcim(relative);
        try (FileWriter writer = new FileWriter(file)) {
            // The content is plain text, so it cannot be decoded as an image.
            writer.write("not a picture");
        }
        return file;
    }
}
