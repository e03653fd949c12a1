package com.elrilix.backend;

import com.elrilix.backend.BackendServer.HttpError;
import com.elrilix.backend.BackendServer.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The routes and what each does with the store. Reads are scoped to the caller: a row with a
 * "client" belongs to that client only, a row with a non-empty "users" list is seen only by those
 * users, and a row with an "application" is seen only when the request names that application.
 * Writes answer with the read shape the app parses (nested objects where it reads them).
 */
final class Api {

    static final class Result {
        final int status;
        final JsonElement body;

        Result(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private interface Handler {
        JsonElement handle(Request r);
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final boolean auth;
        final int status;
        final Handler handler;

        Route(String method, String pattern, boolean auth, int status, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/", -1);
            this.auth = auth;
            this.status = status;
            this.handler = handler;
        }
    }

    private static final int DEFAULT_PAGE_SIZE = 100;
    private static final Set<String> SUPERVISOR_ROLES = Set.of("supervisor", "client_admin", "admin");

    private final Store s;
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    Api(Store store) {
        this.s = store;
        register();
    }

    // --- routing ---

    private void open(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern, false, 200, h));
    }

    private void get(String pattern, Handler h) {
        routes.add(new Route("GET", pattern, true, 200, h));
    }

    private void post(String pattern, Handler h) {
        routes.add(new Route("POST", pattern, true, 201, h));
    }

    private void put(String pattern, Handler h) {
        routes.add(new Route("PUT", pattern, true, 200, h));
    }

    private void delete(String pattern, Handler h) {
        routes.add(new Route("DELETE", pattern, true, 200, h));
    }

    Result dispatch(Request r) {
        String path = r.path.startsWith("/") ? r.path.substring(1) : r.path;
        String[] segments = path.split("/", -1);
        boolean pathKnown = false;
        for (Route route : routes) {
            if (!matches(route.segments, segments, r)) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(r.method)) {
                continue;
            }
            if (route.auth) {
                r.me = authenticate(r);
            }
            return new Result(route.status, route.handler.handle(r));
        }
        if (pathKnown) {
            throw HttpError.detail(405, "Method \"" + r.method + "\" not allowed.");
        }
        throw HttpError.detail(404, "Not found.");
    }

    private static boolean matches(String[] pattern, String[] segments, Request r) {
        if (pattern.length != segments.length) {
            return false;
        }
        r.params.clear();
        for (int i = 0; i < pattern.length; i++) {
            String p = pattern[i];
            String v = segments[i];
            if (p.equals("{id}")) {
                if (!v.matches("-?\\d+")) {
                    return false;
                }
                r.params.put("id", v);
            } else if (p.startsWith("{")) {
                if (v.isEmpty()) {
                    return false;
                }
                r.params.put(p.substring(1, p.length() - 1), java.net.URLDecoder.decode(v, StandardCharsets.UTF_8));
            } else if (!p.equals(v)) {
                return false;
            }
        }
        return true;
    }

    private JsonObject authenticate(Request r) {
        String header = r.authorization;
        if (header == null || header.isBlank()) {
            throw HttpError.detail(401, "Authentication credentials were not provided.");
        }
        String[] pieces = header.trim().split("\\s+");
        Long userId = pieces.length == 2 && pieces[0].equalsIgnoreCase("Token") ? s.tokens.get(pieces[1]) : null;
        JsonObject user = s.find("users", userId);
        if (user == null) {
            throw HttpError.detail(401, "Invalid token.");
        }
        if (!active(user)) {
            throw HttpError.detail(401, "User inactive or deleted.");
        }
        return user;
    }

    private void register() {
        // account, device, misc
        open("POST", "api-token-auth/", this::token);
        open("POST", "forgot_username/", this::forgotUsername);
        open("POST", "forgot_password/", this::forgotPassword);
        open("GET", "share/batch_report/{key}/", this::sharedBatchReport);
        get("user/", r -> userOut(r.me));
        get("users/", r -> list(r, "users", row -> true, this::internalUser));
        post("device/gcm/", this::registerDevice);
        delete("device/gcm/{registration_id}/", this::removeDevice);
        post("server_time/", this::serverTime);
        open("GET", "app_update/", this::appUpdate);
        get("external_reports/{key}/", this::externalReport);

        // catalogue
        get("news/", r -> list(r, "news", row -> newsStillShown(r, row), this::news));
        get("projects/", r -> list(r, "projects", row -> true, Api::copy));
        get("app_projects/", r -> list(r, "app_projects", row -> visible(r, s.find("projects", Json.lng(row, "project"))), this::appProject));
        get("procedures/", r -> list(r, "procedures", row -> true, Api::copy));
        get("process_flows/", r -> list(r, "process_flows", row -> true, Api::copy));
        get("safety_data_sheets/", r -> list(r, "safety_data_sheets", row -> true, Api::copy));
        get("categories/", r -> list(r, "categories", row -> r.qBool("custom") == null || r.qBool("custom") == Json.isTrue(row, "custom"), Api::copy));
        get("cabinets/", r -> list(r, "cabinets", row -> true, Api::copy));
        get("cabinet_files/", r -> list(r, "cabinet_files", row -> true, this::cabinetFile));
        get("employees/", r -> list(r, "employees", row -> true, Api::copy));
        get("forms/", r -> list(r, "forms", row -> true, Api::copy));
        // "my" asks for the caller's own question set, which the client/application scope already is;
        // global questions come only with global=true.
        get("questions/", r -> list(r, "questions", row -> Boolean.TRUE.equals(r.qBool("global")) == Json.isTrue(row, "global"), Api::copy));
        get("questions/{id}/", r -> copy(visibleRow(r, "questions", r.id())));
        get("client_app_questions/", r -> list(r, "client_app_questions", row -> sameId(r.qLong("client"), clientOf(r.me)), Api::copy));
        get("toolbox_topics/", r -> list(r, "toolbox_topics", row -> true, Api::copy));

        // observations, answers and their children
        get("observations/", r -> list(r, "observations", row -> observationSeenBy(row, id(r.me)), this::observation));
        get("observations/{id}/", r -> observation(visibleRow(r, "observations", r.id())));
        post("observations/", r -> observation(createRoot(r, "observations")));
        put("observations/{id}/", r -> observation(update(r, "observations", r.id(), r.json())));
        put("observations/{id}/status/", r -> status(r, "observations"));
        get("answers/", r -> list(r, "answers", row -> sameId(Json.lng(row, "user"), userParam(r)), this::answer));
        get("answers/assigned/", r -> list(r, "answers", row -> assignedTo(row, userParam(r)), this::answer));
        get("answers/{id}/", r -> answer(visibleRow(r, "answers", r.id())));
        post("answers/", r -> answer(saveAnswer(r, null)));
        put("answers/{id}/", r -> answer(saveAnswer(r, r.id())));
        put("answers/{id}/status/", this::answerStatus);
        get("issues/", r -> list(r, "issues", row -> answerSeenBy(s.find("answers", Json.lng(row, "answer")), id(r.me)), Api::copy));
        post("notes/", r -> textNote(createText(r, "notes")));
        put("notes/{id}/", r -> textNote(update(r, "notes", r.id(), textBody(r))));
        post("corrective_actions/", r -> textNote(createText(r, "corrective_actions")));
        put("corrective_actions/{id}/", r -> textNote(update(r, "corrective_actions", r.id(), textBody(r))));
        post("observation_notes/", r -> textNote(createText(r, "observation_notes")));
        put("observation_notes/{id}/", r -> textNote(update(r, "observation_notes", r.id(), textBody(r))));
        get("party_observed/", r -> list(r, "party_observed", row -> true, Api::copy));
        post("party_observed/", r -> copy(create(r, "party_observed", withDefault(r.json(), "deleted", false))));
        put("party_observed/{id}/", r -> copy(update(r, "party_observed", r.id(), r.json())));
        get("party_observed_answers/", r -> list(r, "party_observed_answers", row -> answerSeenBy(s.find("answers", Json.lng(row, "answer")), userParam(r)), this::partyObservedAnswer));
        post("party_observed_answers/", r -> partyObservedAnswer(create(r, "party_observed_answers", withDefault(r.json(), "deleted", false))));
        put("party_observed_answers/{id}/", r -> partyObservedAnswer(update(r, "party_observed_answers", r.id(), r.json())));
        post("internal_assignees/", r -> copy(create(r, "internal_assignees", withDefault(r.json(), "deleted", false))));
        put("internal_assignees/{id}/", r -> copy(update(r, "internal_assignees", r.id(), r.json())));
        post("external_assignees/", r -> exAssignee(create(r, "external_assignees", exAssigneeBody(r))));
        put("external_assignees/{id}/", r -> exAssignee(update(r, "external_assignees", r.id(), exAssigneeBody(r))));
        post("external_contacts/", this::postExternalContact);
        put("external_contacts/{id}/", r -> copy(update(r, "external_contacts", r.id(), r.json())));
        post("batch_reports/", this::batchReport);

        // forms and reports
        get("reports/", r -> list(r, "reports", row -> sameId(Json.lng(row, "user"), userParam(r)), Api::copy));
        post("reports/", r -> copy(createRoot(r, "reports")));
        put("reports/{id}/status/", r -> status(r, "reports"));
        post("reports/{id}/alert/", this::reportAlert);
        get("report_fields/", r -> list(r, "report_fields", row -> reportOf(row, userParam(r)), this::reportField));
        post("report_fields/", this::postReportField);
        put("report_fields/{id}/", r -> reportField(update(r, "report_fields", r.id(), r.json())));
        post("report_field_multi_answers/", r -> copy(create(r, "report_field_multi_answers", withDefault(r.json(), "deleted", false))));
        put("report_field_multi_answers/{id}/", r -> copy(update(r, "report_field_multi_answers", r.id(), r.json())));

        // lessons and toolbox talks
        get("lessons/", r -> list(r, "lessons", row -> sameId(Json.lng(row, "user"), userParam(r)), this::lesson));
        post("lessons/", r -> lesson(createRoot(r, "lessons")));
        put("lessons/{id}/", r -> lesson(update(r, "lessons", r.id(), r.json())));
        put("lessons/{id}/status/", r -> status(r, "lessons"));
        get("toolbox_talks/", r -> list(r, "toolbox_talks", row -> r.qLong("user") == null || sameId(Json.lng(row, "user"), r.qLong("user")), this::toolboxTalk));
        post("toolbox_talks/", r -> toolboxTalk(createRoot(r, "toolbox_talks")));
        put("toolbox_talks/{id}/", r -> toolboxTalk(update(r, "toolbox_talks", r.id(), r.json())));
        put("toolbox_talks/{id}/status/", r -> status(r, "toolbox_talks"));
        post("toolbox_notes/", r -> textNote(createText(r, "toolbox_notes")));
        put("toolbox_notes/{id}/", r -> textNote(update(r, "toolbox_notes", r.id(), textBody(r))));

        // media
        post("image_upload/", this::uploadImage);
        post("images/{id}/copy/", r -> image(copyMediaRow(r, "images")));
        get("images/{id}/", r -> image(visibleRow(r, "images", r.id())));
        put("images/{id}/", r -> image(update(r, "images", r.id(), without(r.json(), "image", "user", "upload_date"))));
        delete("images/{id}/", r -> image(markDeleted(r, "images")));
        post("file_upload/", this::uploadFile);
        post("files/{id}/copy/", r -> file(copyMediaRow(r, "files")));
        put("files/{id}/", r -> file(update(r, "files", r.id(), without(r.json(), "file", "user", "upload_date", "size"))));
        delete("files/{id}/", r -> file(markDeleted(r, "files")));
        post("signatures/", r -> signature("signatures", create(r, "signatures", signatureBody(r))));
        put("signatures/{id}/", r -> signature("signatures", update(r, "signatures", r.id(), signatureBody(r))));
        delete("signatures/{id}/", r -> signature("signatures", markDeleted(r, "signatures")));
        post("sketches/", r -> signature("sketches", create(r, "sketches", signatureBody(r))));
        put("sketches/{id}/", r -> signature("sketches", update(r, "sketches", r.id(), signatureBody(r))));
        delete("sketches/{id}/", r -> signature("sketches", markDeleted(r, "sketches")));

        // time cards, timesheets, daily reports, time and material
        get("timecards/", r -> list(r, "timecards", row -> timeCardSeenBy(row, r.me), this::timeCard));
        post("timecards/", r -> timeCardResponse(saveTimeCard(r, null)));
        put("timecards/{id}/", r -> timeCardResponse(saveTimeCard(r, r.id())));
        get("timesheets/", this::timeSheets);
        get("timesheets/available_users/", this::availableUsers);
        get("timesheets/available_supervisors/", this::availableSupervisors);
        get("timesheets/{id}/", r -> timeSheet(visibleRow(r, "timesheets", r.id())));
        post("timesheets/", r -> timeSheetBody(saveTimeSheet(r, null)));
        put("timesheets/{id}/", r -> timeSheetBody(saveTimeSheet(r, r.id())));
        get("cost_codes/", r -> list(r, "cost_codes", row -> projectIdsParam(r).contains(Json.lng(row, "project")), this::costCode));
        get("timecard_settings/", r -> list(r, "timecard_settings", row -> true, Api::copy));
        get("tm_settings/", r -> list(r, "tm_settings", row -> true, Api::copy));
        get("tm_terms/", r -> list(r, "tm_terms", row -> true, Api::copy));
        get("timecard_notes/", r -> list(r, "timecard_notes", row -> true, Api::copy));
        post("timecard_notes/", r -> copy(create(r, "timecard_notes", withDefault(r.json(), "is_active", true))));
        post("activities/", r -> copy(create(r, "activities", r.json())));
        put("activities/{id}/", r -> copy(update(r, "activities", r.id(), r.json())));
        get("daily_report_projects/", this::dailyReportProjects);
        get("daily_report_crew_users/", this::dailyReportCrewUsers);
        get("crew_categories/", r -> list(r, "crew_categories", row -> true, Api::copy));
        post("daily_reports/", r -> copy(create(r, "daily_reports", withDefault(r.json(), "user", id(r.me)))));
        post("crews/", this::postCrew);
        post("tm_tickets/", this::postTMTicket);
        post("tm_values/", r -> copy(create(r, "tm_values", r.json())));
    }

    // --- common helpers ---

    private static long now() {
        return System.currentTimeMillis();
    }

    private static Long id(JsonObject row) {
        return Json.lng(row, "id");
    }

    private static Long clientOf(JsonObject row) {
        return Json.lng(row, "client");
    }

    private static boolean sameId(Long a, Long b) {
        return a != null && a.equals(b);
    }

    private static boolean active(JsonObject row) {
        return !Boolean.FALSE.equals(Json.bool(row, "is_active")) && !Json.isTrue(row, "deleted");
    }

    private static JsonObject copy(JsonObject row) {
        if (row == null) {
            return null;
        }
        JsonObject out = row.deepCopy();
        out.remove("password");
        return out;
    }

    private static JsonObject withDefault(JsonObject body, String key, Object value) {
        if (!Json.present(body, key)) {
            body.add(key, BackendServer.GSON.toJsonTree(value));
        }
        return body;
    }

    private static JsonObject without(JsonObject body, String... keys) {
        for (String key : keys) {
            body.remove(key);
        }
        return body;
    }

    private Long userParam(Request r) {
        Long user = r.qLong("user");
        return user != null ? user : id(r.me);
    }

    /** Whether the caller may see the row (client, users and application scope). */
    private boolean visible(Request r, JsonObject row) {
        if (row == null) {
            return false;
        }
        Long client = clientOf(row);
        if (client != null && !client.equals(clientOf(r.me))) {
            return false;
        }
        List<Long> users = Json.ids(row, "users");
        if (!users.isEmpty() && !users.contains(id(r.me))) {
            return false;
        }
        Long application = r.qLong("application");
        Long rowApplication = Json.lng(row, "application");
        return application == null || rowApplication == null || application.equals(rowApplication);
    }

    private JsonObject visibleRow(Request r, String table, long id) {
        JsonObject row = s.find(table, id);
        if (!visible(r, row)) {
            throw HttpError.detail(404, "Not found.");
        }
        return row;
    }

    /** The list routes' common part: scope, is_active/deleted/updated_since filters, ordering, paging. */
    private JsonObject list(Request r, String table, Predicate<JsonObject> filter, Function<JsonObject, JsonObject> shape) {
        Boolean isActive = r.qBool("is_active");
        Boolean deleted = r.qBool("deleted");
        Long since = null;
        if (r.q("updated_since") != null) {
            since = Dates.parse(r.q("updated_since"));
            if (since == null) {
                throw fieldError("updated_since", "Enter a valid date/time.");
            }
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : s.table(table)) {
            if (!visible(r, row) || !filter.test(row)) {
                continue;
            }
            if (isActive != null && (isActive ? !active(row) : !Boolean.FALSE.equals(Json.bool(row, "is_active")))) {
                continue;
            }
            if (deleted != null && deleted != Json.isTrue(row, "deleted")) {
                continue;
            }
            if (since != null) {
                Long updated = Dates.parse(Json.str(row, "date_updated"));
                if (updated == null || updated < since) {
                    continue;
                }
            }
            rows.add(row);
        }
        String ordering = r.q("ordering");
        if (ordering != null) {
            boolean descending = ordering.startsWith("-");
            String key = descending ? ordering.substring(1) : ordering;
            Comparator<JsonObject> comparator = Comparator.comparing((JsonObject row) -> sortValue(row, key), Api::compareValues);
            rows.sort(descending ? comparator.reversed() : comparator);
        }
        List<JsonObject> shaped = new ArrayList<>();
        for (JsonObject row : rows) {
            shaped.add(shape.apply(row));
        }
        return page(r, shaped);
    }

    private static Object sortValue(JsonObject row, String key) {
        JsonElement value = row.get(key);
        if ((value == null || value.isJsonNull()) && key.equals("name") && Json.present(row, "first_name")) {
            return (Json.str(row, "first_name", "") + " " + Json.str(row, "last_name", "")).toLowerCase();
        }
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
            return null;
        }
        if (value.getAsJsonPrimitive().isNumber()) {
            return value.getAsDouble();
        }
        if (value.getAsJsonPrimitive().isBoolean()) {
            return value.getAsBoolean() ? 1.0 : 0.0;
        }
        if (key.startsWith("date") || key.endsWith("_date")) {
            Long date = Dates.parse(value.getAsString());
            if (date != null) {
                return (double) date;
            }
        }
        return value.getAsString().toLowerCase();
    }

    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Double && b instanceof Double) {
            return ((Double) a).compareTo((Double) b);
        }
        if (a instanceof Double) {
            return -1;
        }
        if (b instanceof Double) {
            return 1;
        }
        return ((String) a).compareTo((String) b);
    }

    /** DRF's page: count, next/previous as absolute URLs, results. A page past the end is empty. */
    private static JsonObject page(Request r, List<JsonObject> rows) {
        int size = intParam(r, "page_size", DEFAULT_PAGE_SIZE);
        int page = intParam(r, "page", 1);
        if (size < 1 || page < 1) {
            throw HttpError.detail(404, "Invalid page.");
        }
        int from = (int) Math.min((long) (page - 1) * size, rows.size());
        int to = Math.min(from + size, rows.size());
        JsonObject out = new JsonObject();
        out.addProperty("count", rows.size());
        out.addProperty("next", to < rows.size() ? pageUrl(r, page + 1) : null);
        out.addProperty("previous", page > 1 ? pageUrl(r, page - 1) : null);
        out.add("results", Json.array(rows.subList(from, to)));
        return out;
    }

    private static int intParam(Request r, String key, int fallback) {
        String v = r.q(key);
        try {
            return v == null ? fallback : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw HttpError.detail(404, "Invalid page.");
        }
    }

    private static String pageUrl(Request r, int page) {
        List<String> pairs = new ArrayList<>();
        boolean replaced = false;
        if (r.rawQuery != null) {
            for (String pair : r.rawQuery.split("&")) {
                if (pair.startsWith("page=")) {
                    pairs.add("page=" + page);
                    replaced = true;
                } else if (!pair.isEmpty()) {
                    pairs.add(pair);
                }
            }
        }
        if (!replaced) {
            pairs.add("page=" + page);
        }
        return r.origin + r.path + "?" + String.join("&", pairs);
    }

    private static HttpError fieldError(String field, String message) {
        JsonObject body = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(message);
        body.add(field, messages);
        return new HttpError(400, body);
    }

    /** A new row of the caller's client, with server dates. */
    private JsonObject create(Request r, String table, JsonObject body) {
        JsonObject row = body.deepCopy();
        row.remove("id");
        String nowText = Dates.app(now());
        if (!Json.present(row, "date_created")) {
            row.addProperty("date_created", nowText);
        }
        row.addProperty("date_updated", nowText);
        if (!Json.present(row, "client")) {
            row.addProperty("client", clientOf(r.me));
        }
        return s.insert(table, row);
    }

    /** Merges the body into a row of the caller's client; keys the body leaves out stay. */
    private JsonObject update(Request r, String table, long id, JsonObject body) {
        JsonObject row = s.find(table, id);
        if (row == null || !sameOrNoClient(row, r.me)) {
            throw HttpError.detail(404, "Not found.");
        }
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getKey().equals("id") && !e.getKey().equals("client")) {
                row.add(e.getKey(), e.getValue());
            }
        }
        row.addProperty("date_updated", Dates.app(now()));
        return row;
    }

    private static boolean sameOrNoClient(JsonObject row, JsonObject me) {
        return clientOf(row) == null || clientOf(row).equals(clientOf(me));
    }

    /**
     * Observations, answers, reports, lessons and toolbox talks carry the device's
     * client_object_key; a repeated POST (OkHttp retries) updates the row it made before.
     */
    private JsonObject createRoot(Request r, String table) {
        return createRootFrom(r, table, r.json(), new com.google.gson.JsonPrimitive(false));
    }

    private JsonObject createRootFrom(Request r, String table, JsonObject body, JsonElement synchronisedDefault) {
        String key = Json.str(body, "client_object_key");
        JsonObject existing = key == null ? null : s.table(table).stream()
                .filter(row -> key.equals(Json.str(row, "client_object_key")) && sameOrNoClient(row, r.me))
                .findFirst().orElse(null);
        if (existing != null) {
            return update(r, table, id(existing), body);
        }
        withDefault(body, "user", id(r.me));
        withDefault(body, "deleted", false);
        withDefault(body, "synchronised", synchronisedDefault);
        withDefault(body, "fieldmeta", new JsonObject());
        return create(r, table, body);
    }

    private JsonObject status(Request r, String table) {
        JsonObject body = r.json();
        Boolean synced = Json.bool(body, "synchronised");
        if (synced == null) {
            throw fieldError("synchronised", "This field is required.");
        }
        JsonObject row = update(r, table, r.id(), new JsonObject());
        row.addProperty("synchronised", synced);
        JsonObject out = new JsonObject();
        out.addProperty("synchronised", synced);
        return out;
    }

    private JsonObject markDeleted(Request r, String table) {
        JsonObject body = new JsonObject();
        body.addProperty("deleted", true);
        return update(r, table, r.id(), body);
    }

    // --- read shapes ---

    private JsonObject author(Long userId) {
        JsonObject user = s.find("users", userId);
        if (user == null) {
            return null;
        }
        JsonObject out = new JsonObject();
        for (String key : Arrays.asList("id", "username", "first_name", "last_name", "company_name", "email")) {
            out.add(key, user.has(key) ? user.get(key) : JsonNull.INSTANCE);
        }
        return out;
    }

    private JsonObject userOut(JsonObject user) {
        JsonObject out = copy(user);
        JsonObject client = s.find("clients", clientOf(user));
        if (client != null) {
            out.add("client", copy(client));
        } else if (clientOf(user) != null) {
            JsonObject stub = new JsonObject();
            stub.addProperty("id", clientOf(user));
            out.add("client", stub);
        }
        return out;
    }

    private JsonObject internalUser(JsonObject user) {
        JsonObject out = copy(user);
        withDefault(out, "is_active", true);
        return out;
    }

    private List<JsonObject> rows(String table, List<Long> ids, Function<JsonObject, JsonObject> shape) {
        List<JsonObject> out = new ArrayList<>();
        for (Long id : ids) {
            JsonObject row = s.find(table, id);
            if (row != null) {
                out.add(shape.apply(row));
            }
        }
        return out;
    }

    /** The rows listed by id under key, then the rows pointing back at parent through parentKey. */
    private JsonArray children(JsonObject parent, String key, String table, String parentKey, Function<JsonObject, JsonObject> shape) {
        Set<Long> ids = new LinkedHashSet<>(Json.ids(parent, key));
        for (JsonObject row : s.table(table)) {
            if (parentKey != null && sameId(Json.lng(row, parentKey), id(parent))) {
                ids.add(id(row));
            }
        }
        return Json.array(rows(table, new ArrayList<>(ids), shape));
    }

    private JsonObject project(Long id) {
        return copy(s.find("projects", id));
    }

    private JsonObject appProject(JsonObject row) {
        JsonObject out = copy(row);
        out.add("project", project(Json.lng(row, "project")));
        return out;
    }

    private JsonObject news(JsonObject row) {
        JsonObject out = copy(row);
        out.add("projects", Json.array(rows("projects", Json.ids(row, "projects"), Api::copy)));
        if (clientOf(row) != null) {
            JsonObject client = new JsonObject();
            client.addProperty("id", clientOf(row));
            out.add("client", client);
        }
        return out;
    }

    /** News shown on a first sync: those not over before end_date_after (MM/dd/yyyy). */
    private static boolean newsStillShown(Request r, JsonObject row) {
        if (r.q("end_date_after") == null) {
            return true;
        }
        Long after = Dates.parse(r.q("end_date_after"));
        if (after == null) {
            throw fieldError("end_date_after", "Enter a valid date.");
        }
        Long end = Dates.parse(Json.str(row, "end_date"));
        return end == null || end >= after;
    }

    private JsonObject cabinetFile(JsonObject row) {
        JsonObject out = copy(row);
        out.add("project", project(Json.lng(row, "project")));
        return out;
    }

    private JsonObject costCode(JsonObject row) {
        JsonObject out = copy(row);
        JsonObject project = s.find("projects", Json.lng(row, "project"));
        if (project != null) {
            JsonObject p = new JsonObject();
            for (String key : Arrays.asList("name", "id", "address", "contact_name", "is_active", "contractor", "number")) {
                p.add(key, project.has(key) ? project.get(key) : JsonNull.INSTANCE);
            }
            out.add("project", p);
        }
        return out;
    }

    private JsonObject image(JsonObject row) {
        JsonObject out = copy(row);
        out.add("user", author(Json.lng(row, "user")));
        return out;
    }

    private JsonObject file(JsonObject row) {
        return image(row);
    }

    private JsonObject signature(String table, JsonObject row) {
        JsonObject out = copy(row);
        JsonObject image = s.find("images", Json.lng(row, "image"));
        out.add("image", image == null ? JsonNull.INSTANCE : image(image));
        return out;
    }

    private JsonObject textNote(JsonObject row) {
        JsonObject out = copy(row);
        out.add("user", author(Json.lng(row, "user")));
        JsonObject contact = s.find("external_contacts", Json.lng(row, "external_contact"));
        if (contact != null) {
            out.add("external_contact", copy(contact));
        }
        return out;
    }

    private JsonObject partyObservedAnswer(JsonObject row) {
        JsonObject out = copy(row);
        JsonObject party = s.find("party_observed", Json.lng(row, "party_observed"));
        out.add("party_observed", party == null ? JsonNull.INSTANCE : copy(party));
        out.addProperty("text", party == null ? "" : Json.str(party, "name", ""));
        return out;
    }

    private JsonObject exAssignee(JsonObject row) {
        JsonObject out = copy(row);
        JsonObject contact = s.find("external_contacts", Json.lng(row, "external_contact"));
        out.add("external_contact", contact == null ? JsonNull.INSTANCE : copy(contact));
        return out;
    }

    private JsonObject observation(JsonObject row) {
        JsonObject out = copy(row);
        out.add("project", project(Json.lng(row, "project")));
        out.add("category", copy(s.find("categories", Json.lng(row, "category"))));
        out.add("user", author(Json.lng(row, "user")));
        out.add("signatures", Json.array(rows("signatures", Json.ids(row, "signatures"), r -> signature("signatures", r))));
        out.add("observation_notes", children(row, "observation_notes", "observation_notes", "observation", this::textNote));
        if (!Json.present(out, "questions")) {
            out.add("questions", new JsonArray());
        }
        return out;
    }

    private JsonObject answer(JsonObject row) {
        JsonObject out = copy(row);
        out.add("notes", children(row, "notes", "notes", "answer", this::textNote));
        out.add("corrective_actions", children(row, "corrective_actions", "corrective_actions", "answer", this::textNote));
        out.add("photos", Json.array(rows("images", Json.ids(row, "photos"), this::image)));
        out.add("party_observed", children(row, "party_observed", "party_observed_answers", "answer", this::partyObservedAnswer));
        out.add("internal_assignees", children(row, null, "internal_assignees", "answer", Api::copy));
        out.add("external_assignees", children(row, null, "external_assignees", "answer", this::exAssignee));
        if (!Json.present(out, "synchronised") || !out.get("synchronised").isJsonArray()) {
            out.add("synchronised", new JsonArray());
        }
        return out;
    }

    private JsonObject reportField(JsonObject row) {
        JsonObject out = copy(row);
        out.add("photos", Json.array(rows("images", Json.ids(row, "photos"), this::image)));
        out.add("files", Json.array(rows("files", Json.ids(row, "files"), this::file)));
        out.add("signatures", Json.array(rows("signatures", Json.ids(row, "signatures"), r -> signature("signatures", r))));
        out.add("sketches", Json.array(rows("sketches", Json.ids(row, "sketches"), r -> signature("sketches", r))));
        JsonObject snapshot = s.find("images", Json.lng(row, "map_snapshot"));
        out.add("map_snapshot", snapshot == null ? JsonNull.INSTANCE : image(snapshot));
        List<JsonObject> junction = new ArrayList<>();
        List<JsonObject> options = new ArrayList<>();
        for (JsonObject link : s.table("report_field_multi_answers")) {
            if (sameId(Json.lng(link, "reportfield"), id(row))) {
                junction.add(copy(link));
                JsonObject option = formFieldOption(Json.lng(link, "fieldoption"));
                if (option != null && !Json.isTrue(link, "deleted")) {
                    options.add(option);
                }
            }
        }
        out.add("multi_answers_junction", Json.array(junction));
        out.add("multi_answers", Json.array(options));
        return out;
    }

    /** An answer option of any form field (nested fields included), without its nested fields. */
    private JsonObject formFieldOption(Long optionId) {
        for (JsonObject form : s.table("forms")) {
            JsonObject option = findOption(form.getAsJsonArray("fields"), optionId);
            if (option != null) {
                JsonObject out = option.deepCopy();
                out.add("nested_fields", new JsonArray());
                return out;
            }
        }
        return null;
    }

    private static JsonObject findOption(JsonArray fields, Long optionId) {
        if (fields == null || optionId == null) {
            return null;
        }
        for (JsonElement f : fields) {
            JsonArray options = f.getAsJsonObject().getAsJsonArray("answer_options");
            if (options == null) {
                continue;
            }
            for (JsonElement o : options) {
                JsonObject option = o.getAsJsonObject();
                if (optionId.equals(id(option))) {
                    return option;
                }
                JsonObject nested = findOption(option.getAsJsonArray("nested_fields"), optionId);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    private JsonObject lesson(JsonObject row) {
        JsonObject out = copy(row);
        out.add("images", Json.array(rows("images", Json.ids(row, "images"), this::image)));
        return out;
    }

    private JsonObject toolboxTalk(JsonObject row) {
        JsonObject out = copy(row);
        out.add("photos", Json.array(rows("images", Json.ids(row, "photos"), this::image)));
        out.add("notes", children(row, "notes", "toolbox_notes", "toolbox", this::textNote));
        out.add("signatures", Json.array(rows("signatures", Json.ids(row, "signatures"), r -> signature("signatures", r))));
        return out;
    }

    // --- account, device, misc ---

    private JsonElement token(Request r) {
        Map<String, String> form = r.contentType != null && r.contentType.startsWith("application/json")
                ? r.json().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getAsString()))
                : Multipart.form(r.body);
        String username = form.get("username");
        String password = form.get("password");
        if (username == null || username.isEmpty()) {
            throw fieldError("username", "This field is required.");
        }
        if (password == null || password.isEmpty()) {
            throw fieldError("password", "This field is required.");
        }
        JsonObject user = s.table("users").stream()
                .filter(u -> username.equals(Json.str(u, "username")) && password.equals(Json.str(u, "password")))
                .findFirst().orElse(null);
        if (user == null) {
            throw fieldError("non_field_errors", "Unable to log in with provided credentials.");
        }
        if (!active(user)) {
            throw fieldError("non_field_errors", "User inactive or deleted.");
        }
        String token = s.tokens.entrySet().stream()
                .filter(e -> e.getValue().equals(id(user))).map(Map.Entry::getKey).findFirst().orElse(null);
        if (token == null) {
            byte[] bytes = new byte[20];
            random.nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            token = hex.toString();
            s.tokens.put(token, id(user));
        }
        JsonObject out = new JsonObject();
        out.addProperty("token", token);
        return out;
    }

    /** Mails the usernames registered to an address; the mail lands in the "outbox" table. */
    private JsonElement forgotUsername(Request r) {
        String email = Json.str(r.json(), "email");
        if (email == null || email.isBlank()) {
            throw fieldError("email", "This field is required.");
        }
        List<String> names = s.table("users").stream()
                .filter(u -> email.trim().equalsIgnoreCase(Json.str(u, "email")))
                .map(u -> Json.str(u, "username")).collect(Collectors.toList());
        if (names.isEmpty()) {
            throw fieldError("email", "There is no user registered with this email address.");
        }
        return mail(email.trim(), "Your username", "Username: " + String.join(", ", names));
    }

    /** Mails a password-reset code to the user's address; the mail lands in the "outbox" table. */
    private JsonElement forgotPassword(Request r) {
        String username = Json.str(r.json(), "username");
        if (username == null || username.isBlank()) {
            throw fieldError("username", "This field is required.");
        }
        JsonObject user = s.table("users").stream()
                .filter(u -> username.trim().equals(Json.str(u, "username"))).findFirst().orElse(null);
        if (user == null || Json.str(user, "email") == null) {
            throw fieldError("username", "There is no user with this username.");
        }
        return mail(Json.str(user, "email"), "Password reset", "Reset code: " + UUID.randomUUID());
    }

    private JsonElement mail(String to, String subject, String text) {
        JsonObject mail = new JsonObject();
        mail.addProperty("to", to);
        mail.addProperty("subject", subject);
        mail.addProperty("body", text);
        mail.addProperty("date_created", Dates.app(now()));
        s.insert("outbox", mail);
        JsonObject out = new JsonObject();
        out.addProperty("detail", "An email has been sent to " + to + ".");
        return out;
    }

    private JsonElement registerDevice(Request r) {
        JsonObject body = r.json();
        String registrationId = Json.str(body, "registration_id");
        if (registrationId == null || registrationId.isBlank()) {
            throw fieldError("registration_id", "This field is required.");
        }
        JsonObject existing = s.table("devices").stream()
                .filter(d -> registrationId.equals(Json.str(d, "registration_id"))).findFirst().orElse(null);
        body.addProperty("user", id(r.me));
        body.addProperty("active", true);
        body.add("device_id", body.get("name"));
        JsonObject row = existing != null ? update(r, "devices", id(existing), body) : create(r, "devices", body);
        return copy(row);
    }

    private JsonElement removeDevice(Request r) {
        String registrationId = r.params.get("registration_id");
        JsonObject device = s.table("devices").stream()
                .filter(d -> registrationId.equals(Json.str(d, "registration_id")) && sameId(Json.lng(d, "user"), id(r.me)))
                .findFirst().orElse(null);
        if (device == null) {
            throw HttpError.detail(404, "Not found.");
        }
        s.table("devices").remove(device);
        JsonObject out = new JsonObject();
        out.addProperty("detail", "Device " + registrationId + " removed.");
        return out;
    }

    private JsonElement serverTime(Request r) {
        JsonObject body = r.json();
        if (Dates.parse(Json.str(body, "client_time")) == null) {
            throw fieldError("client_time", "Enter a valid date/time.");
        }
        JsonObject out = new JsonObject();
        out.add("client_time", body.get("client_time"));
        out.addProperty("server_time", Dates.app(now()));
        return out;
    }

    private static final Pattern USER_AGENT = Pattern.compile("\\(([^;)]+);\\s*build:(\\d+)");

    /** The app is known by the bundle id and build in its User-Agent. */
    private JsonElement appUpdate(Request r) {
        Matcher m = USER_AGENT.matcher(r.userAgent == null ? "" : r.userAgent);
        String bundle = m.find() ? m.group(1).trim() : null;
        long build = bundle == null ? 0 : Long.parseLong(m.group(2));
        JsonObject app = s.table("applications").stream()
                .filter(a -> bundle != null && bundle.equals(Json.str(a, "bundle_id"))).findFirst().orElse(null);
        if (app == null) {
            throw HttpError.detail(404, "Unknown application.");
        }
        Long minBuild = Json.lng(app, "min_build");
        JsonObject out = new JsonObject();
        out.addProperty("force_update", minBuild != null && build < minBuild);
        out.addProperty("current_version", Json.str(app, "current_version", ""));
        out.addProperty("last_version", Json.str(app, "last_version", ""));
        out.addProperty("app_id", String.valueOf(id(app)));
        out.addProperty("title", Json.str(app, "update_title"));
        out.addProperty("message", Json.str(app, "update_message"));
        return out;
    }

    private JsonElement externalReport(Request r) {
        String key = r.params.get("key");
        JsonObject link = s.table("external_reports").stream()
                .filter(e -> key.equals(Json.str(e, "client_object_key")) && sameOrNoClient(e, r.me))
                .findFirst().orElse(null);
        if (link == null) {
            throw HttpError.detail(404, "Not found.");
        }
        JsonObject project = s.find("projects", Json.lng(link, "project"));
        JsonObject out = new JsonObject();
        out.add("form", link.get("form"));
        out.add("project", link.get("project"));
        out.addProperty("client_object_key", key);
        out.addProperty("user", id(r.me));
        out.addProperty("project_is_active", project != null && active(project));
        out.addProperty("external_url", Json.str(link, "external_url"));
        out.addProperty("message", Json.str(link, "message"));
        return out;
    }

    // --- answers and their children ---

    private boolean assignedTo(JsonObject answer, Long userId) {
        return s.table("internal_assignees").stream().anyMatch(a ->
                sameId(Json.lng(a, "answer"), id(answer)) && sameId(Json.lng(a, "user"), userId) && !Json.isTrue(a, "deleted"));
    }

    /** The caller's own observations and those holding an answer assigned to the caller. */
    private boolean observationSeenBy(JsonObject observation, Long userId) {
        return sameId(Json.lng(observation, "user"), userId) || s.table("answers").stream().anyMatch(a ->
                sameId(Json.lng(a, "observation"), id(observation)) && assignedTo(a, userId));
    }

    private boolean answerSeenBy(JsonObject answer, Long userId) {
        return answer != null && (sameId(Json.lng(answer, "user"), userId) || assignedTo(answer, userId));
    }

    /**
     * Internal assignees are their own rows (internal_assignees/), so the list the answer body
     * carries is not kept; the answer's issue follows its value.
     */
    private JsonObject saveAnswer(Request r, Long id) {
        JsonObject row;
        if (id == null) {
            JsonObject body = r.json();
            body.remove("internal_assignees");
            body.remove("synchronised");
            row = createRootFrom(r, "answers", body, new JsonArray());
        } else {
            JsonObject body = r.json();
            body.remove("internal_assignees");
            body.remove("synchronised");
            row = update(r, "answers", id, body);
        }
        syncIssue(row);
        return row;
    }

    /** One issue per answer that needs follow-up ("no", "pr", "pa"); "cls" closes it. */
    private void syncIssue(JsonObject answer) {
        String value = Json.str(answer, "answer");
        JsonObject open = s.table("issues").stream()
                .filter(i -> sameId(Json.lng(i, "answer"), id(answer)) && !Json.present(i, "end_date"))
                .findFirst().orElse(null);
        String nowText = Dates.app(now());
        if (Arrays.asList("no", "pr", "pa").contains(value)) {
            if (open == null) {
                JsonObject issue = new JsonObject();
                issue.addProperty("answer", id(answer));
                issue.addProperty("client", clientOf(answer));
                issue.addProperty("date_created", nowText);
                issue.addProperty("date_updated", nowText);
                issue.add("end_date", JsonNull.INSTANCE);
                s.insert("issues", issue);
            }
        } else if ("cls".equals(value) && open != null) {
            open.addProperty("end_date", nowText);
            open.addProperty("date_updated", nowText);
        }
    }

    /** Sets the caller's entry in the answer's per-user "synchronised" list. */
    private JsonElement answerStatus(Request r) {
        JsonObject body = r.json();
        Boolean synced = Json.bool(body, "synchronised");
        if (synced == null) {
            throw fieldError("synchronised", "This field is required.");
        }
        JsonObject answer = update(r, "answers", r.id(), new JsonObject());
        JsonArray flags = answer.has("synchronised") && answer.get("synchronised").isJsonArray()
                ? answer.getAsJsonArray("synchronised") : new JsonArray();
        JsonObject mine = null;
        for (JsonElement e : flags) {
            if (sameId(Json.lng(e.getAsJsonObject(), "user"), id(r.me))) {
                mine = e.getAsJsonObject();
            }
        }
        if (mine == null) {
            mine = new JsonObject();
            mine.addProperty("user", id(r.me));
            flags.add(mine);
        }
        mine.addProperty("synchronised", synced);
        answer.add("synchronised", flags);
        if (Json.present(body, "lastAnswerChanged")) {
            answer.add("lastAnswerChanged", body.get("lastAnswerChanged"));
        }
        JsonObject out = new JsonObject();
        out.addProperty("synchronised", synced);
        return out;
    }

    /** Notes and corrective actions: the author is the caller unless the body names one. */
    private JsonObject textBody(Request r) {
        JsonObject body = r.json();
        Long author = Json.lng(body, "user");
        body.addProperty("user", author != null ? author : id(r.me));
        Long contact = Json.lng(body, "external_contact");
        if (contact != null) {
            body.addProperty("external_contact", contact);
        }
        return body;
    }

    private JsonObject createText(Request r, String table) {
        JsonObject body = textBody(r);
        withDefault(body, "deleted", false);
        withDefault(body, "is_visible", true);
        withDefault(body, "fieldmeta", new JsonObject());
        return create(r, table, body);
    }

    private JsonObject exAssigneeBody(Request r) {
        JsonObject body = r.json();
        if (body.has("isResponded")) {
            body.add("has_responded", body.remove("isResponded"));
        }
        withDefault(body, "fieldmeta", new JsonObject());
        return body;
    }

    /** One contact per email address within a client. */
    private JsonElement postExternalContact(Request r) {
        JsonObject body = r.json();
        String email = Json.str(body, "email");
        JsonObject existing = email == null ? null : s.table("external_contacts").stream()
                .filter(c -> email.equalsIgnoreCase(Json.str(c, "email")) && sameOrNoClient(c, r.me))
                .findFirst().orElse(null);
        if (existing != null) {
            return copy(update(r, "external_contacts", id(existing), body));
        }
        withDefault(body, "owner", id(r.me));
        withDefault(body, "deleted", false);
        return copy(create(r, "external_contacts", body));
    }

    private JsonElement batchReport(Request r) {
        JsonObject body = r.json();
        List<Long> observations = Json.ids(body, "observations");
        for (Long observationId : observations) {
            if (!visible(r, s.find("observations", observationId))) {
                throw fieldError("observations", "Invalid pk \"" + observationId + "\" - object does not exist.");
            }
        }
        String key = UUID.randomUUID().toString();
        body.addProperty("client_object_key", key);
        body.addProperty("user", id(r.me));
        body.addProperty("share_url", r.origin + "/share/batch_report/" + key + "/");
        return copy(create(r, "batch_reports", body));
    }

    private JsonElement sharedBatchReport(Request r) {
        String key = r.params.get("key");
        JsonObject report = s.table("batch_reports").stream()
                .filter(b -> key.equals(Json.str(b, "client_object_key"))).findFirst().orElse(null);
        if (report == null) {
            throw HttpError.detail(404, "Not found.");
        }
        return copy(report);
    }

    // --- reports ---

    private boolean reportOf(JsonObject field, Long userId) {
        JsonObject report = s.find("reports", Json.lng(field, "report"));
        return report != null && sameId(Json.lng(report, "user"), userId);
    }

    private JsonElement reportAlert(Request r) {
        JsonObject report = update(r, "reports", r.id(), new JsonObject());
        JsonObject alert = r.json();
        alert.addProperty("report", id(report));
        alert.addProperty("user", id(r.me));
        return copy(create(r, "report_alerts", alert));
    }

    /** A field is one per (report, field, set_id): a repeated POST updates it. */
    private JsonElement postReportField(Request r) {
        JsonObject body = r.json();
        JsonObject report = s.find("reports", Json.lng(body, "report"));
        if (report == null || !sameOrNoClient(report, r.me)) {
            throw fieldError("report", "Invalid pk \"" + Json.str(body, "report") + "\" - object does not exist.");
        }
        long setId = Json.lng(body, "set_id") == null ? 0 : Json.lng(body, "set_id");
        JsonObject existing = s.table("report_fields").stream()
                .filter(f -> sameId(Json.lng(f, "report"), id(report)) && sameId(Json.lng(f, "field"), Json.lng(body, "field"))
                        && setId == (Json.lng(f, "set_id") == null ? 0 : Json.lng(f, "set_id")))
                .findFirst().orElse(null);
        JsonObject row = existing != null ? update(r, "report_fields", id(existing), body) : create(r, "report_fields", body);
        return reportField(row);
    }

    // --- media ---

    private static Double partNumber(Map<String, Multipart.Part> parts, String name) {
        Multipart.Part part = parts.get(name);
        if (part == null || part.text().isBlank()) {
            return null;
        }
        try {
            return Double.valueOf(part.text().trim());
        } catch (NumberFormatException e) {
            throw fieldError(name, "A valid number is required.");
        }
    }

    private static String safeName(String name) {
        String base = name == null || name.isBlank() ? "upload" : name;
        return base.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private JsonElement uploadImage(Request r) {
        Map<String, Multipart.Part> parts = Multipart.parse(r.body, r.contentType);
        Multipart.Part image = parts.get("image");
        if (image == null || image.data.length == 0) {
            throw fieldError("image", "No file was submitted.");
        }
        Multipart.Part visible = parts.get("is_visible");
        JsonObject row = new JsonObject();
        row.addProperty("is_visible", visible == null || !Boolean.FALSE.equals(Json.parseBool(visible.text())));
        row.addProperty("lat", partNumber(parts, "lat"));
        row.addProperty("lon", partNumber(parts, "lon"));
        row.addProperty("location_age", partNumber(parts, "location_age"));
        row.addProperty("location_radius", partNumber(parts, "location_radius"));
        row.addProperty("upload_date", Dates.app(now()));
        row.addProperty("deleted", false);
        row.addProperty("user", id(r.me));
        row.add("external_contact", JsonNull.INSTANCE);
        row.add("fieldmeta", new JsonObject());
        row = create(r, "images", row);
        String path = "/media/images/" + id(row) + "/" + safeName(image.filename);
        s.putMedia(path, image.data, image.contentType);
        row.addProperty("image", path);
        return image(row);
    }

    private JsonElement uploadFile(Request r) {
        Map<String, Multipart.Part> parts = Multipart.parse(r.body, r.contentType);
        Multipart.Part file = parts.get("file");
        if (file == null) {
            throw fieldError("file", "No file was submitted.");
        }
        JsonObject row = new JsonObject();
        row.addProperty("name", file.filename == null ? "upload" : file.filename);
        row.addProperty("size", file.data.length);
        row.addProperty("lat", partNumber(parts, "lat"));
        row.addProperty("lon", partNumber(parts, "lng"));
        row.addProperty("location_age", partNumber(parts, "location_age"));
        row.addProperty("location_radius", partNumber(parts, "location_radius"));
        row.addProperty("upload_date", Dates.app(now()));
        row.addProperty("deleted", false);
        row.addProperty("user", id(r.me));
        row.add("external_contact", JsonNull.INSTANCE);
        row.add("fieldmeta", new JsonObject());
        row = create(r, "files", row);
        String path = "/media/files/" + id(row) + "/" + safeName(file.filename);
        s.putMedia(path, file.data, file.contentType);
        row.addProperty("file", path);
        return file(row);
    }

    /** A new row pointing at the same stored file as the source. */
    private JsonObject copyMediaRow(Request r, String table) {
        JsonObject source = visibleRow(r, table, r.id());
        JsonObject row = source.deepCopy();
        row.remove("date_created");
        row.addProperty("upload_date", Dates.app(now()));
        row.addProperty("user", id(r.me));
        row.addProperty("deleted", false);
        return create(r, table, row);
    }

    private JsonObject signatureBody(Request r) {
        JsonObject body = r.json();
        Long imageId = Json.lng(body, "image");
        if (imageId != null && !visible(r, s.find("images", imageId))) {
            throw fieldError("image", "Invalid pk \"" + imageId + "\" - object does not exist.");
        }
        withDefault(body, "user", id(r.me));
        withDefault(body, "deleted", false);
        return body;
    }

    // --- time cards and timesheets ---

    private static final List<String> TIMES = Arrays.asList("time_in", "meal_in", "meal_out", "time_out");

    /** A time card's worker: its "user" is the user's id (the app's TimecardUser carries it as employee_id). */
    private JsonObject worker(JsonElement user) {
        return user == null || user.isJsonNull() ? null : s.find("users", user.getAsLong());
    }

    private boolean timeCardSeenBy(JsonObject card, JsonObject me) {
        JsonObject worker = worker(card.get("user"));
        return sameId(Json.lng(card, "owner"), id(me)) || (worker != null && sameId(id(worker), id(me)))
                || sameId(Json.lng(card, "supervisor"), id(me));
    }

    /** Times arrive as yyyy-MM-dd'T'HH:mm:ss.SSSSSS+0000 (microseconds) and are kept in the app's format. */
    private JsonObject saveTimeCard(Request r, Long id) {
        JsonObject body = r.json();
        for (String key : TIMES) {
            if (Json.present(body, key)) {
                Long ms = Dates.parse(Json.str(body, key));
                if (ms == null) {
                    throw fieldError(key, "Datetime has wrong format.");
                }
                body.addProperty(key, Dates.app(ms));
            }
        }
        if ("null".equals(Json.str(body, "status"))) {
            body.add("status", JsonNull.INSTANCE);
        }
        JsonObject card;
        if (id == null) {
            withDefault(body, "is_active", true);
            withDefault(body, "deleted", false);
            body.addProperty("owner", id(r.me));
            card = create(r, "timecards", body);
        } else {
            card = update(r, "timecards", id, body);
        }
        if (!Json.present(card, "timesheet")) {
            JsonObject sheet = timeSheetFor(card);
            if (sheet != null) {
                card.addProperty("timesheet", id(sheet));
            }
        }
        return card;
    }

    private JsonObject timeSheetFor(JsonObject card) {
        JsonObject worker = worker(card.get("user"));
        Long in = Dates.parse(Json.str(card, "time_in"));
        if (worker == null || in == null) {
            return null;
        }
        String day = Dates.day(in);
        return s.table("timesheets").stream()
                .filter(t -> sameId(Json.lng(t, "user"), id(worker)) && !Json.isTrue(t, "deleted") && covers(t, day, day))
                .findFirst().orElse(null);
    }

    /** Whether the timesheet's payroll period overlaps the yyyy-MM-dd days (null = open). */
    private static boolean covers(JsonObject sheet, String from, String to) {
        Long start = Dates.parse(Json.str(sheet, "payroll_period_start"));
        Long end = Dates.parse(Json.str(sheet, "payroll_period_end"));
        if (start == null || end == null) {
            return false;
        }
        return (to == null || Dates.day(start).compareTo(to) <= 0) && (from == null || Dates.day(end).compareTo(from) >= 0);
    }

    private static double workedHours(JsonObject card) {
        Long in = Dates.parse(Json.str(card, "time_in"));
        Long out = Dates.parse(Json.str(card, "time_out"));
        if (in == null || out == null) {
            return 0;
        }
        long worked = out - in;
        Long mealIn = Dates.parse(Json.str(card, "meal_in"));
        Long mealOut = Dates.parse(Json.str(card, "meal_out"));
        if (mealIn != null) {
            // as the app counts it: a meal not ended lasts until clock-out
            worked -= (mealOut != null ? mealOut : out) - mealIn;
        }
        return Math.max(0, worked) / 3600000.0;
    }

    private List<JsonObject> activitiesOf(JsonObject card) {
        return s.table("activities").stream().filter(a -> sameId(Json.lng(a, "timecard"), id(card))).collect(Collectors.toList());
    }

    /** Complete: clocked out, and its activities (durations in seconds) account for the worked time (to the minute). */
    private boolean greenCheck(JsonObject card) {
        if (!Json.present(card, "time_out") || "n".equals(Json.str(card, "status"))) {
            return false;
        }
        double activities = activitiesOf(card).stream().mapToDouble(a -> Json.dbl(a, "duration") == null ? 0 : Json.dbl(a, "duration")).sum();
        return Math.round(activities / 60) == Math.round(workedHours(card) * 60);
    }

    /** The TimeCard read shape: Date fields in ISO-8601, camelCase isActive/isDeleted/updatedAt. */
    private JsonObject timeCard(JsonObject row) {
        JsonObject out = new JsonObject();
        out.add("id", row.get("id"));
        for (String key : TIMES) {
            Long ms = Dates.parse(Json.str(row, key));
            out.addProperty(key, ms == null ? null : Dates.standard(ms));
        }
        for (String key : Arrays.asList("in_lat", "in_lon", "meal_in_lat", "meal_in_lon", "meal_out_lat", "meal_out_lon",
                "out_lat", "out_lon", "status", "timezone")) {
            out.add(key, row.has(key) ? row.get(key) : JsonNull.INSTANCE);
        }
        out.add("timesheet_id", row.has("timesheet") ? row.get("timesheet") : JsonNull.INSTANCE);
        JsonObject supervisor = new JsonObject();
        supervisor.add("id", row.get("supervisor"));
        out.add("supervisor", Json.present(row, "supervisor") ? supervisor : JsonNull.INSTANCE);
        JsonObject user = new JsonObject();
        user.add("employee_id", row.get("user"));
        out.add("user", Json.present(row, "user") ? user : JsonNull.INSTANCE);
        out.addProperty("green_check", greenCheck(row));
        out.add("activities", Json.array(activitiesOf(row).stream().map(Api::copy).collect(Collectors.toList())));
        out.addProperty("isActive", !Boolean.FALSE.equals(Json.bool(row, "is_active")));
        out.addProperty("isDeleted", Json.isTrue(row, "deleted"));
        out.add("updatedAt", row.get("date_updated"));
        out.add("date_updated", row.get("date_updated"));
        return out;
    }

    /** The TimeCardResponse shape (flat, times in the app's format). */
    private JsonObject timeCardResponse(JsonObject row) {
        JsonObject out = copy(row);
        out.remove("owner");
        return out;
    }

    private JsonObject timeSheets(Request r) {
        String[] period = periodParam(r);
        return list(r, "timesheets", t -> (sameId(Json.lng(t, "user"), id(r.me)) || sameId(Json.lng(t, "supervisor"), id(r.me)))
                && covers(t, period[0], period[1]), this::timeSheet);
    }

    /** "from,to" as yyyy-MM-dd days (UTC, as the app writes them); "null" leaves a side open. */
    private static String[] periodParam(Request r) {
        String period = r.q("period");
        String[] out = {null, null};
        if (period != null) {
            String[] sides = period.split(",", -1);
            for (int i = 0; i < Math.min(2, sides.length); i++) {
                String side = sides[i].trim();
                if (!side.isEmpty() && !side.equals("null")) {
                    if (Dates.parseUtcDay(side) == null) {
                        throw fieldError("period", "Enter a valid date.");
                    }
                    out[i] = side;
                }
            }
        }
        return out;
    }

    private JsonObject timeSheet(JsonObject row) {
        JsonObject out = copy(row);
        List<JsonObject> cards = s.table("timecards").stream()
                .filter(c -> sameId(Json.lng(c, "timesheet"), id(row)) && !Json.isTrue(c, "deleted"))
                .collect(Collectors.toList());
        double hours = 0;
        JsonArray byDay = new JsonArray();
        Long start = Dates.parse(Json.str(row, "payroll_period_start"));
        Long end = Dates.parse(Json.str(row, "payroll_period_end"));
        if (start != null && end != null) {
            for (long day = Dates.startOfDay(start); Dates.day(day).compareTo(Dates.day(end)) <= 0; day = Dates.startOfDay(Dates.addDays(day, 1) + 3600000)) {
                String dayText = Dates.day(day);
                List<JsonObject> dayCards = cards.stream()
                        .filter(c -> Dates.parse(Json.str(c, "time_in")) != null && Dates.day(Dates.parse(Json.str(c, "time_in"))).equals(dayText))
                        .collect(Collectors.toList());
                double dayHours = dayCards.stream().mapToDouble(Api::workedHours).sum();
                hours += dayHours;
                JsonObject d = new JsonObject();
                d.addProperty("date", Dates.dateOnly(day));
                d.addProperty("weekday", Dates.weekday(day));
                d.addProperty("hours", (float) (dayHours * 3600));
                d.addProperty("green_check", !dayCards.isEmpty() && dayCards.stream().allMatch(this::greenCheck));
                byDay.add(d);
            }
        }
        String stage = Json.str(row, "stage");
        out.addProperty("stage_value", stage == null ? null : stage.equals("a") ? "Approved" : stage.equals("s") ? "Signed" : "Open");
        out.addProperty("hours", (float) (hours * 3600));
        out.add("hours_by_day", byDay);
        JsonObject supervisor = s.find("users", Json.lng(row, "supervisor"));
        out.add("supervisor", supervisor == null ? JsonNull.INSTANCE : pick(supervisor, "id", "first_name", "last_name"));
        JsonObject user = s.find("users", Json.lng(row, "user"));
        out.add("user", user == null ? JsonNull.INSTANCE : pick(user, "id", "employee_id", "first_name", "last_name"));
        out.add("timecards", Json.array(cards.stream().map(this::timeCard).collect(Collectors.toList())));
        out.addProperty("isActive", !Boolean.FALSE.equals(Json.bool(row, "is_active")));
        out.addProperty("isDeleted", Json.isTrue(row, "deleted"));
        out.add("updatedAt", row.get("date_updated"));
        return out;
    }

    private static JsonObject pick(JsonObject row, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) {
            out.add(key, row.has(key) ? row.get(key) : JsonNull.INSTANCE);
        }
        return out;
    }

    private JsonObject timeSheetBody(JsonObject row) {
        return pick(row, "id", "payroll_period_start", "payroll_period_end", "stage", "supervisor", "user", "client", "application", "signature");
    }

    /** A saved timesheet takes in its worker's time cards of the period that have none yet. */
    private JsonObject saveTimeSheet(Request r, Long id) {
        JsonObject body = r.json();
        JsonObject sheet;
        if (id == null) {
            if (s.find("users", Json.lng(body, "user")) == null) {
                throw fieldError("user", "This field is required.");
            }
            Long start = Dates.parse(Json.str(body, "payroll_period_start"));
            if (start == null) {
                throw fieldError("payroll_period_start", "Enter a valid payroll period.");
            }
            if (Dates.parse(Json.str(body, "payroll_period_end")) == null) {
                // the app names only the start of a new sheet: the period is that week
                body.addProperty("payroll_period_end", Dates.dateOnly(Dates.addDays(start, 6) + 12 * 3600000L));
            }
            withDefault(body, "stage", "o");
            withDefault(body, "is_active", true);
            withDefault(body, "deleted", false);
            sheet = create(r, "timesheets", body);
        } else {
            sheet = update(r, "timesheets", id, body);
        }
        for (JsonObject card : s.table("timecards")) {
            if (!Json.present(card, "timesheet") && sheet == timeSheetFor(card)) {
                card.addProperty("timesheet", id(sheet));
            }
        }
        return sheet;
    }

    private List<JsonObject> clientUsers(JsonObject me) {
        return s.table("users").stream().filter(u -> sameId(clientOf(u), clientOf(me)) && active(u)).collect(Collectors.toList());
    }

    private boolean hasSheet(Long userId, Long supervisorId, String[] period) {
        return s.table("timesheets").stream().anyMatch(t -> !Json.isTrue(t, "deleted") && sameId(Json.lng(t, "user"), userId)
                && (supervisorId == null || sameId(Json.lng(t, "supervisor"), supervisorId)) && covers(t, period[0], period[1]));
    }

    /** Workers of the client with no timesheet in the period yet. */
    private JsonElement availableUsers(Request r) {
        Long supervisor = r.qLong("supervisor");
        String[] period = periodParam(r);
        List<Long> ids = clientUsers(r.me).stream().map(Api::id)
                .filter(u -> !u.equals(supervisor) && !hasSheet(u, null, period)).collect(Collectors.toList());
        JsonObject out = new JsonObject();
        out.add("ids", BackendServer.GSON.toJsonTree(ids));
        return out;
    }

    /** Supervisors of the client who have no timesheet with this worker in the period yet. */
    private JsonElement availableSupervisors(Request r) {
        Long user = userParam(r);
        String[] period = periodParam(r);
        List<Long> ids = clientUsers(r.me).stream()
                .filter(u -> SUPERVISOR_ROLES.contains(Json.str(u, "role", "").toLowerCase()))
                .map(Api::id).filter(u -> !u.equals(user) && !hasSheet(user, u, period)).collect(Collectors.toList());
        JsonObject out = new JsonObject();
        out.add("ids", BackendServer.GSON.toJsonTree(ids));
        return out;
    }

    /** "3, 7" */
    private static Set<Long> projectIdsParam(Request r) {
        Set<Long> ids = new HashSet<>();
        String param = r.q("projects");
        if (param != null) {
            for (String piece : param.split(",")) {
                try {
                    ids.add(Long.valueOf(piece.trim()));
                } catch (NumberFormatException e) {
                    throw fieldError("projects", "Enter a list of project ids.");
                }
            }
        }
        return ids;
    }

    // --- daily reports, time and material ---

    private String dayParam(Request r) {
        String date = r.q("date");
        if (date == null || Dates.parse(date) == null) {
            throw fieldError("date", "Enter a valid date.");
        }
        return Dates.day(Dates.parse(date));
    }

    /** The caller's active projects. */
    private JsonElement dailyReportProjects(Request r) {
        dayParam(r);
        return list(r, "projects", Api::active, p -> {
            JsonObject out = pick(p, "id", "name", "address", "contact_name", "is_active", "client_name", "number", "city", "state", "zip_code");
            for (String key : Arrays.asList("address", "contact_name", "client_name")) {
                if (!Json.present(out, key)) {
                    out.addProperty(key, "");
                }
            }
            return out;
        });
    }

    /** Who worked on the project that day: the time (seconds) their cards' activities put on its cost codes. */
    private JsonElement dailyReportCrewUsers(Request r) {
        String day = dayParam(r);
        Long project = r.qLong("project");
        List<JsonObject> crew = new ArrayList<>();
        for (JsonObject user : clientUsers(r.me)) {
            double seconds = 0;
            for (JsonObject card : s.table("timecards")) {
                JsonObject worker = worker(card.get("user"));
                Long in = Dates.parse(Json.str(card, "time_in"));
                if (worker == null || !sameId(id(worker), id(user)) || in == null || !Dates.day(in).equals(day) || Json.isTrue(card, "deleted")) {
                    continue;
                }
                for (JsonObject activity : activitiesOf(card)) {
                    JsonObject costCode = s.find("cost_codes", Json.lng(activity, "costcode"));
                    if (costCode != null && sameId(Json.lng(costCode, "project"), project) && Json.dbl(activity, "duration") != null) {
                        seconds += Json.dbl(activity, "duration");
                    }
                }
            }
            if (seconds > 0) {
                JsonObject out = pick(user, "id", "first_name", "last_name", "crew_category");
                out.addProperty("total_seconds", (float) seconds);
                crew.add(out);
            }
        }
        return page(r, crew);
    }

    private JsonElement postCrew(Request r) {
        JsonObject row = create(r, "crews", r.json());
        JsonObject out = copy(row);
        out.addProperty("hours_worked", Json.str(row, "hours_worked"));
        return out;
    }

    /** A ticket without a number gets the next number of its project. */
    private JsonElement postTMTicket(Request r) {
        JsonObject body = r.json();
        if (!Json.present(body, "number")) {
            long count = s.table("tm_tickets").stream().filter(t -> sameId(Json.lng(t, "project"), Json.lng(body, "project"))).count();
            body.addProperty("number", String.valueOf(count + 1));
        }
        withDefault(body, "user", id(r.me));
        return copy(create(r, "tm_tickets", body));
    }
}
