/*
 * Stand-in for the YouTube Data API server (www.googleapis.com), which can't be reached from here:
 * a JDK HttpsServer on 127.0.0.1:443 whose key the build makes with keytool (-Dyoutube.keystore);
 * the test JVM trusts it through -Djavax.net.ssl.trustStore and maps the host to it with
 * -Djdk.net.hosts.file. It answers channels (the signed-in account's watch-history playlist),
 * playlistItems, activities (the account's home recommendations) and videos (by id) from the data
 * folder's youtube/accounts.json, playlists.json and videos.json, lists paged with maxResults and
 * pageToken, id lookups whole. The account comes from the request's token (made by the
 * GoogleAuthUtil stand-in).
 */
package youtubeserver;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class YouTubeServer implements AutoCloseable {

    private final HttpsServer server;
    private final File dataDir;

    private YouTubeServer(File dataDir) throws IOException, GeneralSecurityException {
        this.dataDir = new File(dataDir, "youtube");
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("youtube.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/youtube/v3/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1:443 with the given data folder (its youtube/ files). */
    public static YouTubeServer start(File dataDir) throws IOException, GeneralSecurityException {
        return new YouTubeServer(dataDir);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String account = account(exchange, query);
        if (account == null) {
            respond(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
            return;
        }
        JsonObject user = read("accounts.json").getAsJsonObject().getAsJsonObject(account);
        // The part parameter is never read, so each resource returns the same fields whatever
        // parts are asked for, and a request without part is accepted, where the real API answers
        // 400.
        String resource = exchange.getRequestURI().getPath().substring("/youtube/v3/".length());
        JsonArray items = new JsonArray();
        switch (resource) {
            case "channels":
                if (user != null) {
                    JsonObject playlists = new JsonObject();
                    playlists.addProperty("watchHistory", user.get("watchHistory").getAsString());
                    JsonObject details = new JsonObject();
                    details.add("relatedPlaylists", playlists);
                    JsonObject channel = new JsonObject();
                    channel.add("contentDetails", details);
                    items.add(channel);
                }
                break;
            case "playlistItems":
                // An unknown or missing playlistId gives an empty list here, while the real API
                // answers 404 playlistNotFound.
                JsonElement playlist = read("playlists.json").getAsJsonObject().get(query.get("playlistId"));
                for (JsonElement id : playlist != null ? playlist.getAsJsonArray() : new JsonArray()) {
                    items.add(wrap("contentDetails", "videoId", id));
                }
                break;
            case "activities":
                for (JsonElement id : user != null ? user.getAsJsonArray("home") : new JsonArray()) {
                    JsonObject resourceId = new JsonObject();
                    resourceId.add("videoId", id);
                    JsonObject recommendation = new JsonObject();
                    recommendation.add("resourceId", resourceId);
                    items.add(wrap("contentDetails", "recommendation", recommendation));
                }
                break;
            case "videos":
                String ids = "," + query.getOrDefault("id", "") + ",";
                for (JsonElement video : read("videos.json").getAsJsonArray()) {
                    if (ids.contains("," + video.getAsJsonObject().get("id").getAsString() + ",")) {
                        items.add(video);
                    }
                }
                break;
            default:
                respond(exchange, 404, "{\"error\":{\"code\":404}}");
                return;
        }
        respond(exchange, 200, page(items, query).toString());
    }

    private static JsonObject wrap(String outer, String inner, JsonElement value) {
        JsonObject in = new JsonObject();
        in.add(inner, value);
        JsonObject out = new JsonObject();
        out.add(outer, in);
        return out;
    }

    /**
     * The items from pageToken (an index), at most maxResults of them, with the next page's token.
     * An id lookup is not paged: it answers every matching id.
     */
    private static JsonObject page(JsonArray items, Map<String, String> query) {
        // The page token is parsed as a decimal item index, unlike the real API's opaque tokens,
        // and a non-numeric token throws NumberFormatException.
        int from = query.containsKey("pageToken") && !query.get("pageToken").isEmpty() ? Integer.parseInt(query.get("pageToken")) : 0;
        // maxResults is used as given with no upper bound, where the real API allows at most 50.
        int size = query.containsKey("id") ? items.size()
                : query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 5;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(items.size(), from + size); i++) {
            page.add(items.get(i));
        }
        // The body carries only items and nextPageToken, without the kind, etag and pageInfo
        // fields of real list responses.
        JsonObject response = new JsonObject();
        response.add("items", page);
        if (from + size < items.size()) {
            response.addProperty("nextPageToken", String.valueOf(from + size));
        }
        return response;
    }

    /** The account a "stub.<account>.<scope>" token names, from the Authorization header or oauth_token. */
    private static String account(HttpExchange exchange, Map<String, String> query) {
        String token = query.get("oauth_token");
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ")) {
            token = header.substring("Bearer ".length());
        }
        String[] parts = token != null ? token.split("\\.") : new String[0];
        if (parts.length != 3 || !parts[0].equals("stub")) {
            return null;
        }
        return new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
