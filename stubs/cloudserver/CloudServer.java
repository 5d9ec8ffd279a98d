/*
 * Stand-in for the app's cloud server (client.example), which can't be reached from here: a small
 * JDK HttpServer on 127.0.0.1:80 (-Djdk.net.hosts.file maps the host to it). It keeps what the app
 * posts (insight events, wifi room registrations) in memory and in its data folder, and what it
 * puts (user preferences) until it is deleted. A GET answers, in this order: what was put there;
 * what was posted there, filtered by the query's field=value pairs; for /weather the entry of the
 * data folder's weather.json nearest to lat and lon; the data folder's file at the path (or the
 * path plus ".json"), a JSON array filtered like posts. Tests and the start command run it; the
 * app's own classes never do.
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
    private final Map<String, String> put = new ConcurrentHashMap<>();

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

    /** What was put at the path and not deleted since, or null. */
    public String stored(String path) {
        return put.get(path);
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
            String method = exchange.getRequestMethod();
            String query = exchange.getRequestURI().getRawQuery();
            File file = new File(dataDir, path);
            File json = new File(dataDir, path + ".json");
            if ("POST".equals(method)) {
                store(path, readBody(exchange));
                respond(exchange, 200, "{}");
            } else if ("PUT".equals(method)) {
                String body = readBody(exchange);
                put.put(path, body);
                respond(exchange, 200, body);
            } else if ("DELETE".equals(method)) {
                respond(exchange, put.remove(path) != null ? 200 : 404, "{}");
            } else if (put.containsKey(path)) {
                respond(exchange, 200, put.get(path));
            } else if (posted.containsKey(path)) {
                respond(exchange, 200, filter(received(path), query).toString());
            } else if ("/weather".equals(path)) {
                respond(exchange, 200, nearestWeather(query).toString());
            } else if (file.isFile()) {
                respond(exchange, 200, Files.readAllBytes(file.toPath()));
            } else if (json.isFile()) {
                JsonElement data = JsonParser.parseString(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
                respond(exchange, 200, (data.isJsonArray() ? filter(toObjects(data.getAsJsonArray()), query) : data).toString());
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

    /** The weather.json entry nearest to the query's lat and lon. */
    private JsonObject nearestWeather(String query) throws IOException {
        double lat = 0;
        double lon = 0;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("lat")) lat = Double.parseDouble(kv[1]);
            if (kv[0].equals("lon")) lon = Double.parseDouble(kv[1]);
        }
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        JsonArray entries = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "weather.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement element : entries) {
            JsonObject entry = element.getAsJsonObject();
            double d = Math.hypot(entry.get("lat").getAsDouble() - lat, entry.get("lon").getAsDouble() - lon);
            if (d < best) {
                best = d;
                nearest = entry;
            }
        }
        return nearest;
    }

    private static List<JsonObject> toObjects(JsonArray array) {
        List<JsonObject> objects = new ArrayList<>();
        for (JsonElement element : array) {
            objects.add(element.getAsJsonObject());
        }
        return objects;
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
        respond(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type",
                exchange.getRequestURI().getPath().endsWith(".jpg") ? "image/jpeg" : "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
