package com.elrilix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Null-tolerant reads of JSON rows. */
final class Json {

    private Json() {
    }

    static boolean present(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull();
    }

    static String str(JsonObject o, String key) {
        return str(o, key, null);
    }

    static String str(JsonObject o, String key, String fallback) {
        if (!present(o, key)) {
            return fallback;
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A number, a numeric string, or the "id" of a nested object. */
    static Long lng(JsonObject o, String key) {
        if (!present(o, key)) {
            return null;
        }
        return asLong(o.get(key));
    }

    static Long asLong(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            return lng(e.getAsJsonObject(), "id");
        }
        if (!e.isJsonPrimitive()) {
            return null;
        }
        try {
            return e.getAsJsonPrimitive().isNumber() ? e.getAsLong() : Long.valueOf(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static Double dbl(JsonObject o, String key) {
        if (!present(o, key)) {
            return null;
        }
        try {
            return o.get(key).getAsDouble();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    static Boolean bool(JsonObject o, String key) {
        if (!present(o, key)) {
            return null;
        }
        JsonElement e = o.get(key);
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean();
        }
        return parseBool(e.getAsString());
    }

    static boolean isTrue(JsonObject o, String key) {
        return Boolean.TRUE.equals(bool(o, key));
    }

    /** true/True/1 and false/False/0, as the app's query values and a Django server read them. */
    static Boolean parseBool(String s) {
        if (s == null) {
            return null;
        }
        switch (s.trim().toLowerCase()) {
            case "true":
            case "1":
                return true;
            case "false":
            case "0":
                return false;
            default:
                return null;
        }
    }

    /** The ids listed under key: numbers, or objects with an "id". */
    static List<Long> ids(JsonObject o, String key) {
        List<Long> ids = new ArrayList<>();
        if (present(o, key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                Long id = asLong(e);
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    static JsonArray array(List<? extends JsonElement> elements) {
        JsonArray array = new JsonArray();
        for (JsonElement e : elements) {
            array.add(e);
        }
        return array;
    }
}
