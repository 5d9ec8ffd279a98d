package com.allefen.setup;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import cloudserver.CloudServer;

/** Waits for what the app sends to the cloud server stand-in. */
public final class CloudTestSupport {

    private CloudTestSupport() {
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
