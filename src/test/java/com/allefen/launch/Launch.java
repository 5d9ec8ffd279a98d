/*
 * Runs a single Robolectric test that drives the app from system properties. launch() adds
 * accounts, starts the optional local servers and hands over to run(), closing whatever servers it
 * started even if run() throws. run() grants permissions, fills external storage and builds the
 * first intent. It then polls in fixed steps for activities and services started since the last
 * step and passes each one to start(), which runs a service or sets up a new activity that becomes
 * the current one. Once the time is used up, it reads the current activity's view tree and draws
 * it to a PNG.
 */
package com.allefen.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import cloudserver.CloudServer;
import youtubeserver.YouTubeServer;

/**
 * Starts the app under Robolectric the way Android would (README, "Start the app"): grants the
 * permissions in launch.grant, starts the cloud server stand-in on the data folder launch.cloud (and
 * the YouTube server stand-in on launch.youtube), copies the folder launch.storage into the device's external storage,
 * starts launch.component (an activity or a service) with the extras in launch.extras
 * ("key=value,..."; "key:int=1", "key:long=1" and "key:boolean=true" for typed ones), follows the
 * activities and services it starts for launch.settle milliseconds, then prints the texts on screen
 * and writes a screenshot to launch.out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty property splits into one empty string, which the isEmpty check skips; every
        // other name becomes an account of type com.google in the shadow AccountManager.
        for (String account : System.getProperty("launch.accounts", "").split(",")) {
            if (!account.isEmpty()) {
                shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account(account, "com.google"));
            }
        }
        String cloud = System.getProperty("launch.cloud", "");
        String youTube = System.getProperty("launch.youtube", "");
        // A server is started only when its folder property is set, and null marks it as absent so
        // the finally block knows what to close.
        CloudServer server = cloud.isEmpty() ? null : CloudServer.start(new File(cloud));
        YouTubeServer youTubeServer = youTube.isEmpty() ? null : YouTubeServer.start(new File(youTube));
        try {
            run(app);
        } finally {
            if (server != null) {
                server.close();
            }
            if (youTubeServer != null) {
                youTubeServer.close();
            }
        }
    }

    private void run(Application app) throws Exception {
        for (String permission : System.getProperty("launch.grant", "").split(",")) {
            if (!permission.isEmpty()) {
                // A bare name such as CAMERA becomes android.permission.CAMERA, and any name
                // containing a dot is taken as already fully qualified.
                shadowOf(app).grantPermissions(permission.contains(".") ? permission : "android.permission." + permission);
            }
        }
        String storage = System.getProperty("launch.storage", "");
        if (!storage.isEmpty()) {
            copy(new File(storage).toPath(), Environment.getExternalStorageDirectory().toPath());
        }
        // launch.component has no default, so without it getProperty returns null and
        // Class.forName fails before anything starts.
        Intent intent = new Intent(app, Class.forName(System.getProperty("launch.component")));
        for (String extra : System.getProperty("launch.extras", "").split(",")) {
            if (extra.contains("=")) {
                // Extras are split on the first '=', so "count:int=3" gives key "count:int" and
                // value "3". A value may contain '=' but not ',', and entries without '=' are
                // ignored.
                putExtra(intent, extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        // The first component starts with no current activity, so if it is a service, current
        // stays null until some activity is started.
        Activity current = start(intent, null);

        long settle = Long.parseLong(System.getProperty("launch.settle", "5000"));
        // Each step advances the main looper by 100 ms of virtual time, so the default of 5000
        // gives 50 steps; the short real sleep gives background threads time to post work between
        // steps.
        for (long waited = 0; waited < settle; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // Activities started by the current activity are taken first, and then those started
            // through the application. At most one activity and one service are taken per step, so
            // any others wait for later steps.
            Intent next = current != null ? shadowOf(current).getNextStartedActivity() : null;
            next = next != null ? next : shadowOf(app).getNextStartedActivity();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                start(service, current);
            }
            // start() resolves the class from the component, so an intent without one is skipped
            // here.
            if (next != null && next.getComponent() != null) {
                current = start(next, current);
            }
        }

        if (current == null) {
            System.out.println("[launch] no activity on screen");
            return;
        }
        System.out.println("[launch] on screen: " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : ""));
        View root = current.getWindow().getDecorView();
        endAnimations(root);
        printTexts(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[launch] toast: " + ShadowToast.getTextOfLatestToast());
        }
        File out = new File(System.getProperty("launch.out", "target/launch.png")).getAbsoluteFile();
        // A view that was never laid out has zero width or height; taking the max with 1 still
        // gives a valid 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Parent folders of the output path are created first because FileOutputStream does not
        // create them.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[launch] screenshot: " + out);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent, Activity current) throws ClassNotFoundException {
        // The class named by the component decides the branch. A service is created and given one
        // start command with start id 1, and the activity on screen stays current.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        System.out.println("[launch] starting " + type.getName());
        if (Service.class.isAssignableFrom(type)) {
            Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
            return current;
        }
        // setup() takes the activity through its lifecycle up to visible, and the returned
        // activity replaces the current one.
        return Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
    }

    private static void putExtra(Intent intent, String key, String value) {
        // The type suffix is removed by its length, so "flag:boolean" becomes "flag". Unparsable
        // numbers throw NumberFormatException, and parseBoolean gives false for anything but
        // "true" in any case.
        if (key.endsWith(":int")) {
            intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
        } else if (key.endsWith(":long")) {
            intent.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
        } else if (key.endsWith(":boolean")) {
            intent.putExtra(key.substring(0, key.length() - 8), Boolean.parseBoolean(value));
        } else {
            intent.putExtra(key, value);
        }
    }

    /** Views whose animation never drew a frame are drawn as they stand once it is over. */
    private static void endAnimations(View view) {
        // Each view is cleared before its children, groups included, so the whole tree is reached.
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped along with its whole subtree, so only texts
        // that can be seen are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[launch] text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Converting the relative path to a string lets the source and target sit on
                // different file systems. The root relativizes to an empty path, which maps to the
                // target itself. Files.walk visits a folder before its contents, so folders exist
                // before files are copied into them, and existing files are overwritten.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
