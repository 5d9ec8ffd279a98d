package com.allefen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.allefen.control.Device;
import com.allefen.control.DeviceData;
import com.allefen.control.RoomControl;
import com.allefen.powerwall.PowerWallBackground;
import com.allefen.setup.DeviceAutoSetup;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.PeelUtils;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cloudserver.CloudServer;

/** What the tests share: the stand-in servers, waiting for callbacks and the main looper, a TV set up. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Records what a callback was given; await() waits for it (10 s at most). */
    public static class Result<T> extends BackgroundTasks.Callback2<T> {
        final CountDownLatch done = new CountDownLatch(1);
        public boolean success;
        public T value;

        @Override
        public void execute(boolean success, T value, String message) {
            this.success = success;
            this.value = value;
            done.countDown();
        }

        public Result<T> await() throws InterruptedException {
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * Makes the local time the given hour and minute by moving the default time zone; the seconds
     * run on. A minute's last two seconds are waited out first, so that the time holds for a test.
     */
    public static void setLocalTime(int hour, int minute) throws InterruptedException {
        if (System.currentTimeMillis() % 60000L > 58000L) {
            Thread.sleep(2500);
        }
        long utcMinute = (System.currentTimeMillis() / 60000L) % 1440;
        int offset = (int) ((hour * 60 + minute - utcMinute + 1440 + 720) % 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** Runs the main looper for the given time, letting background threads go on meanwhile. */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Runs the main looper, 100 ms at a time, until the condition holds (asserts it does within 300 steps). */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        assertTrue("condition not met", condition.getAsBoolean());
    }

    /** A TV of that brand set up from the widget in a wifi room: the active device. */
    public static RoomControl setUpTv(String brand) throws InterruptedException {
        Result<RoomControl> done = new Result<>();
        DeviceAutoSetup.setupFromWidget(new Device(1, brand, 501, "OLED", null, 0, new DeviceData(DeviceData.CONNECTION_IR, "widget")),
                true, 0, done);
        shadowOf(Looper.getMainLooper()).idle();
        return done.await().value;
    }

    /** Fetches the cloud's power wall backgrounds, as the power wall does. */
    public static void fetchBackgrounds() throws InterruptedException {
        Result<PowerWallBackground> fetched = new Result<>();
        PeelUtils.fetchBackgrounds(fetched);
        assertTrue(fetched.await().success);
    }

    /** Starts the cloud server stand-in on a copy of the example data folder (examples/cloud). */
    public static CloudServer startWithExampleData() throws java.io.IOException {
        final java.nio.file.Path from = java.nio.file.Paths.get("examples/cloud");
        final java.nio.file.Path to = java.nio.file.Files.createTempDirectory("cloud");
        try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(from)) {
            for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths::iterator) {
                java.nio.file.Path target = to.resolve(from.relativize(path).toString());
                if (java.nio.file.Files.isDirectory(path)) {
                    java.nio.file.Files.createDirectories(target);
                } else {
                    java.nio.file.Files.copy(path, target);
                }
            }
        }
        return CloudServer.start(to.toFile());
    }

    /** The insight events with this event id, once at least count of them arrived (10 s at most). */
    public static List<JsonObject> awaitEvents(CloudServer server, int eventId, int count) throws InterruptedException {
        return await(server, "/insights/events", "eventId", String.valueOf(eventId), count);
    }

    /** What was posted to the path with field equal to value, once at least count arrived. */
    public static List<JsonObject> await(CloudServer server, String path, String field, String value, int count)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        List<JsonObject> found;
        do {
            found = new ArrayList<>();
            for (JsonObject object : server.received(path)) {
                if (object.has(field) && object.get(field).getAsString().equals(value)) {
                    found.add(object);
                }
            }
        } while (found.size() < count && System.currentTimeMillis() < deadline && sleep());
        assertTrue(path + " " + field + "=" + value + ": " + found.size() + " of " + count, found.size() >= count);
        return found;
    }

    private static boolean sleep() throws InterruptedException {
        Thread.sleep(50);
        return true;
    }
}
