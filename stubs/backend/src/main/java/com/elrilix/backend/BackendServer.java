/*
 * A stand-in for the product's backend, which can't be had: a small working server for the app's
 * RetrofitService / CoroutineRetrofitService routes (network/ in the app), on the JDK's HttpServer
 * with Gson. It starts from a JSON data file (users with passwords and roles, clients, projects,
 * forms, categories, questions, news, documents, time-card settings, ...), checks tokens, keeps in
 * memory what the app posts and serves it back, pages lists the DRF way, writes dates in the app's
 * own format, and serves uploaded images and files as plain GETs. Nothing in it is canned: every
 * reply is built from the data it holds.
 *
 * Start:  java -cp <backend jar>:<gson jar> com.elrilix.backend.BackendServer <data.json> <port>
 * Tests:  BackendServer server = BackendServer.start(BackendServer.defaultData(), 0); ... server.stop();
 */
package com.elrilix.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Api api;

    private BackendServer(Store store, int port) throws IOException {
        this.store = store;
        this.api = new Api(store);
        this.http = HttpServer.create(new InetSocketAddress(port), 0);
        this.executor = Executors.newFixedThreadPool(8);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on the port (0 picks a free one) with the data of a JSON file. */
    public static BackendServer start(Path dataFile, int port) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(dataFile), StandardCharsets.UTF_8)) {
            return start(JsonParser.parseReader(reader).getAsJsonObject(), port);
        }
    }

    /** Starts on the port (0 picks a free one) with the given data. */
    public static BackendServer start(JsonObject data, int port) throws IOException {
        return new BackendServer(Store.load(data, System.currentTimeMillis()), port);
    }

    /** The starting data bundled with this module (backend-data.json). */
    public static JsonObject defaultData() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json")) {
            if (in == null) {
                throw new IOException("backend-data.json is not on the classpath");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://localhost:<port>/ */
    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Copies of the rows a table holds now (e.g. "observations", "answers", "images", "outbox"). */
    public List<JsonObject> rows(String table) {
        synchronized (store) {
            List<JsonObject> copies = new ArrayList<>();
            for (JsonObject row : store.table(table)) {
                copies.add(row.deepCopy());
            }
            return copies;
        }
    }

    /** The bytes served at a media URL or path (/media/...), or null. */
    public byte[] media(String urlOrPath) {
        int at = urlOrPath.indexOf("/media/");
        synchronized (store) {
            return at < 0 ? null : store.media.get(urlOrPath.substring(at));
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: BackendServer <data.json> <port>");
            System.exit(2);
        }
        BackendServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Backend stand-in listening on " + server.baseUrl());
    }

    // --- HTTP plumbing ---

    /** An HTTP error answered with a JSON body. */
    static final class HttpError extends RuntimeException {
        final int status;
        final JsonObject body;

        HttpError(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }

        static HttpError detail(int status, String detail) {
            JsonObject body = new JsonObject();
            body.addProperty("detail", detail);
            return new HttpError(status, body);
        }
    }

    /** One request, as the handlers see it. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final String rawQuery;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;
        final String contentType;
        final String userAgent;
        final String authorization;
        /** scheme://host[:port] as the client addressed the server */
        final String origin;
        JsonObject me;

        Request(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod().toUpperCase();
            this.path = exchange.getRequestURI().getRawPath();
            this.rawQuery = exchange.getRequestURI().getRawQuery();
            this.query = parseQuery(rawQuery);
            this.body = body;
            this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            this.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            this.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String host = exchange.getRequestHeaders().getFirst("Host");
            this.origin = "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
        }

        String q(String key) {
            String v = query.get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        Long qLong(String key) {
            String v = q(key);
            try {
                return v == null ? null : Long.valueOf(v.trim());
            } catch (NumberFormatException e) {
                throw HttpError.detail(400, "'" + key + "' must be a number.");
            }
        }

        Boolean qBool(String key) {
            return Json.parseBool(q(key));
        }

        long id() {
            return Long.parseLong(params.get("id"));
        }

        JsonObject json() {
            if (body.length == 0) {
                return new JsonObject();
            }
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (!e.isJsonObject()) {
                    throw HttpError.detail(400, "A JSON object is expected.");
                }
                return e.getAsJsonObject();
            } catch (com.google.gson.JsonParseException ex) {
                throw HttpError.detail(400, "JSON parse error - " + ex.getMessage());
            }
        }

        private static Map<String, String> parseQuery(String raw) {
            Map<String, String> values = new LinkedHashMap<>();
            if (raw == null) {
                return values;
            }
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return values;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] out;
        String type = "application/json";
        try {
            byte[] body = Multipart.readAll(exchange.getRequestBody());
            Request request = new Request(exchange, body);
            if (request.method.equals("GET") && request.path.startsWith("/media/")) {
                byte[] bytes;
                synchronized (store) {
                    bytes = store.media.get(request.path);
                    type = store.mediaTypes.get(request.path);
                }
                if (bytes == null) {
                    throw HttpError.detail(404, "Not found.");
                }
                status = 200;
                out = bytes;
            } else {
                Api.Result result;
                synchronized (store) {
                    result = api.dispatch(request);
                }
                status = result.status;
                out = result.body == null ? new byte[0]
                        : GSON.toJson(absolute(result.body, request.origin)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            status = e.status;
            type = "application/json";
            out = GSON.toJson(e.body).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            type = "application/json";
            JsonObject error = new JsonObject();
            error.addProperty("detail", "Server error: " + e);
            out = GSON.toJson(error).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (status == 204 || out.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
        exchange.close();
    }

    /** Media paths (/media/...) become URLs on the address the client used. */
    private static JsonElement absolute(JsonElement element, String origin) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                copy.add(e.getKey(), absolute(e.getValue(), origin));
            }
            return copy;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement e : element.getAsJsonArray()) {
                copy.add(absolute(e, origin));
            }
            return copy;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                && element.getAsString().startsWith("/media/")) {
            return new JsonPrimitive(origin + element.getAsString());
        }
        return element;
    }
}
