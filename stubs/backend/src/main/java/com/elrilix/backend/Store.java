package com.elrilix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The server's memory: named tables of JSON rows (each with a numeric "id"), the uploaded and
 * given media files, and the issued tokens. Every top-level array of the data file becomes a
 * table; "media" entries become files served at their "path".
 */
final class Store {

    final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    private final Map<String, Long> lastIds = new HashMap<>();
    final Map<String, byte[]> media = new HashMap<>();
    final Map<String, String> mediaTypes = new HashMap<>();
    /** token -> user id */
    final Map<String, Long> tokens = new HashMap<>();

    static Store load(JsonObject data, long now) {
        Store store = new Store();
        JsonObject resolved = resolveMarkers(data, now).getAsJsonObject();
        for (Entry<String, JsonElement> entry : resolved.entrySet()) {
            if (!entry.getValue().isJsonArray()) {
                continue;
            }
            if (entry.getKey().equals("media")) {
                for (JsonElement e : entry.getValue().getAsJsonArray()) {
                    JsonObject file = e.getAsJsonObject();
                    byte[] bytes = file.has("base64")
                            ? Base64.getDecoder().decode(file.get("base64").getAsString())
                            : Json.str(file, "text", "").getBytes(StandardCharsets.UTF_8);
                    store.putMedia(file.get("path").getAsString(), bytes, Json.str(file, "content_type", "application/octet-stream"));
                }
                continue;
            }
            for (JsonElement e : entry.getValue().getAsJsonArray()) {
                store.insert(entry.getKey(), e.getAsJsonObject().deepCopy());
            }
        }
        return store;
    }

    private static JsonElement resolveMarkers(JsonElement element, long now) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                copy.add(e.getKey(), resolveMarkers(e.getValue(), now));
            }
            return copy;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement e : element.getAsJsonArray()) {
                copy.add(resolveMarkers(e, now));
            }
            return copy;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String text = element.getAsString();
            String resolved = Dates.resolveMarker(text, now);
            return resolved.equals(text) ? element : new JsonPrimitive(resolved);
        }
        return element;
    }

    List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    JsonObject find(String table, Long id) {
        if (id == null) {
            return null;
        }
        for (JsonObject row : table(table)) {
            if (id.equals(Json.lng(row, "id"))) {
                return row;
            }
        }
        return null;
    }

    /** Adds the row, giving it the next id of its table unless it has one. */
    JsonObject insert(String table, JsonObject row) {
        Long id = Json.lng(row, "id");
        long last = lastIds.getOrDefault(table, 0L);
        if (id == null) {
            id = last + 1;
            row.addProperty("id", id);
        }
        lastIds.put(table, Math.max(last, id));
        table(table).add(row);
        return row;
    }

    void putMedia(String path, byte[] bytes, String contentType) {
        media.put(path, bytes);
        mediaTypes.put(path, contentType == null ? "application/octet-stream" : contentType);
    }
}
