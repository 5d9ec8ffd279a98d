/*
 * Stand-in for the app's cloud server (client.example), which can't be reached from here: a small
 * JDK HttpServer on 127.0.0.1:80 (-Djdk.net.hosts.file maps the host to it). It keeps what the app
 * posts (insight events, wifi room registrations) in memory and in its data folder, and answers a
 * GET on the same path with what was posted there, filtered by the query's field=value pairs. Tests
 * and the start command run it; the app's own classes never do.
 */
package cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudServer implements AutoCloseable {

    private final HttpServer server;
    private final File dataDir;
    private final Map<String, List<JsonObject>> posted = new ConcurrentHashMap<>();

    private CloudServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1:80 with the given data folder. */
    public static CloudServer start(File dataDir) throws IOException {
        return new CloudServer(dataDir);
    }

    /** What was posted to the path, oldest first. */
    public List<JsonObject> received(String path) {
        List<JsonObject> list = posted.get(path);
        return list == null ? new ArrayList<JsonObject>() : new ArrayList<>(list);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod()) || "PUT".equals(exchange.getRequestMethod())) {
                store(path, readBody(exchange));
                respond(exchange, 200, "{}");
            } else if ("GET".equals(exchange.getRequestMethod()) && posted.containsKey(path)) {
                respond(exchange, 200, filter(received(path), exchange.getRequestURI().getRawQuery()).toString());
            } else {
                respond(exchange, 404, "{}");
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private void store(String path, String body) throws IOException {
        JsonElement json = JsonParser.parseString(body);
        List<JsonObject> list = posted.computeIfAbsent(path, p -> new ArrayList<JsonObject>());
        File log = new File(dataDir, "received" + path.replace('/', '_') + ".jsonl");
        for (JsonElement element : json.isJsonArray() ? json.getAsJsonArray() : single(json)) {
            synchronized (list) {
                list.add(element.getAsJsonObject());
            }
            Files.write(log.toPath(), (element + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private static JsonArray single(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    /** Keeps the objects whose fields equal every field=value of the query. */
    private static JsonArray filter(List<JsonObject> objects, String query) {
        JsonArray result = new JsonArray();
        for (JsonObject object : objects) {
            boolean matches = true;
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    JsonElement field = object.get(URLDecoder.decode(kv[0], StandardCharsets.UTF_8));
                    String wanted = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                    matches &= field != null && !field.isJsonNull() && field.getAsString().equals(wanted);
                }
            }
            if (matches) {
                result.add(object);
            }
        }
        return result;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
