package com.allefen.ui.powerwall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.remo.db.DataHelper;
import com.allefen.remo.db.PersonalImage;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.Log2;
import com.allefen.util.PeelUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picks the power wall's background: a personal photo when photos are on and it is their time,
 * else the cloud background for the time of day. The last one shown is kept at BG_PATH.
 */
public final class PowerWallBackgroundManager {

    private static final String LOG_TAG = PowerWallBackgroundManager.class.getName();

    /** Where the last shown background is kept. */
    public static final String BG_PATH =
            new File(AppContext.get(ConfigKey.APP_CONTEXT).getFilesDir(), "powerwall_bg.jpg").getPath();

    private static PowerWallBackgroundManager instance;

    private final Context context;
    private volatile boolean personalImageShown;

    private PowerWallBackgroundManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PowerWallBackgroundManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PowerWallBackgroundManager(context);
        }
        return instance;
    }

    /** Photos are on and a selfie is stored. */
    public static boolean isTimeForPersonalImage() {
        return AppContext.get(ConfigKey.PERSONAL_BG_ENABLED)
                && !DataHelper.getInstance(AppContext.get(ConfigKey.APP_CONTEXT)).getAllBackgrounds(true).isEmpty();
    }

    /**
     * Gets the background (call it off the main thread) and hands it to the callback; the view is
     * tagged with the picture's path or URL.
     */
    public void getBackgroundForPowerWall(final ImageView view, BackgroundTasks.Callback2<Bitmap> callback) {
        personalImageShown = false;
        if (isTimeForPersonalImage()) {
            PersonalImage image = DataHelper.getInstance(context).getTopBackground();
            Bitmap bitmap = image != null ? BitmapFactory.decodeFile(image.getPath()) : null;
            if (bitmap != null) {
                personalImageShown = true;
                tag(view, image.getPath());
                callback.execute(true, bitmap, "personal");
                return;
            }
        }
        String url = PeelUtils.getPowerWallBackground();
        try {
            byte[] bytes = PeelCloud.getBytes(url);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                tag(view, url);
            }
            callback.execute(bitmap != null, bitmap, url);
        } catch (IOException e) {
            Log2.error(LOG_TAG, "no background from " + url, e);
            callback.execute(false, null, e.getMessage());
        }
    }

    private static void tag(final ImageView view, final String tag) {
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setTag(tag);
            }
        });
    }

    /** Keeps the background at BG_PATH. */
    public void savePowerWallBackground(Bitmap image) {
        File file = new File(BG_PATH);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException | IllegalStateException e) {
            Log2.error(LOG_TAG, "background not kept", e);
        }
    }

    /** The last background given was a personal photo. */
    public boolean isPersonalImageShown() {
        return personalImageShown;
    }
}
