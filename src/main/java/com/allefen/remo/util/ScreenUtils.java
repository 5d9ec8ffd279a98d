/*
 * Caches the default display's size in pixels in two public static fields, which stay -1 until
 * setScreenParams runs with a context that yields a window service.
 */
package com.allefen.remo.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtils {

    public static int SCREEN_WIDTH = -1;
    public static int SCREEN_HEIGHT = -1;

    public static void setScreenParams(Context context){
        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();

                Rect outSize = new Rect();
                // getRectSize reports the area available to apps, which can be smaller than the
                // physical panel.
                display.getRectSize(outSize);
                SCREEN_WIDTH = outSize.width();
                SCREEN_HEIGHT = outSize.height();
            }
        }
    }
}
