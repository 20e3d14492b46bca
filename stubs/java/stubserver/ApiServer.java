// Replacement for the app's REST API server (RetroClient, AuthService, and the Batch REST that BatchClient calls),
// which can't be had here: serves every call on loopback from seed data (stubserver/seed.json) and from what the app
// sends, kept in memory. REST under /api/, Batch under /batch/1.1/, the reset-password page under /reset-password/.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
    private static final int PAGE = 5;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** What the server sent on to others, oldest first: Batch pushes, certificate mails, password-reset mails. */
    public final List<JsonObject> outbox = new CopyOnWriteArrayList<>();

    private final HttpServer http;
    private final String base;
    private final JsonObject seed;
    private final JsonObject customer;
    private final TreeMap<Integer, JsonObject> users = new TreeMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, JsonObject> progress = new HashMap<>();   // user|challenge -> {startedAt, finishedAt}
    private final Map<String, String> inputs = new HashMap<>();         // user|lesson -> when the input was finished
    private final Map<String, JsonObject> answers = new HashMap<>();    // user|question -> the UserAnswer sent
    private final Map<String, Integer> tries = new HashMap<>();         // user|course -> tries used
    private final Set<String> answerStamps = new HashSet<>();           // user|course|finishedAt already counted
    private final Map<String, String> follows = new HashMap<>();        // user|processing or comment -> follow uuid
    private final Set<String> reports = new HashSet<>();                // user|comment
    private final List<JsonObject> comments = new ArrayList<>(), notes = new ArrayList<>(),
            messages = new ArrayList<>(), feed = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/stubserver/seed.json")) {
            seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        customer = seed.getAsJsonObject("customer");
        for (JsonElement e : seed.getAsJsonArray("users")) users.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().deepCopy());
        copy("comments", comments);
        copy("notes", notes);
        copy("messages", messages);
        copy("feed", feed);
        for (JsonObject p : objects(seed, "progress")) progress.put(p.get("user") + "|" + str(p, "challenge"), p.deepCopy());
        for (JsonObject i : objects(seed, "finishedInput")) inputs.put(i.get("user") + "|" + str(i, "lesson"), str(i, "at"));
        for (JsonObject f : objects(seed, "follows")) follows.put(f.get("user") + "|" + str(f, "target"), UUID.randomUUID().toString());
        pictures(seed);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
        http.createContext("/api/", ex -> serve(ex, "/api/", this::api));
        http.createContext("/batch/1.1/", ex -> serve(ex, "/batch/1.1/", this::batch));
        http.createContext("/reset-password/", ex -> serve(ex, "/reset-password/", this::resetPassword));
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The seed's feed again, for tests that read its first pages (accounts other tests register add to it). */
    public void resetFeed() {
        feed.clear();
        copy("feed", feed);
    }

    /** Serves on 127.0.0.1:8090 (or the port given) until stopped. */
    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Replacement API server on http://127.0.0.1:" + server.port() + "/api/");
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private static final class Req {
        final String method, path, auth, batchKey;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        JsonElement json;

        Req(HttpExchange ex, String prefix) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().substring(prefix.length());
            auth = ex.getRequestHeaders().getFirst("Authorization");
            batchKey = ex.getRequestHeaders().getFirst("X-Authorization");
            form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                multipart(body, type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
            } else if (type.contains("json") || body.length > 0 && (body[0] == '{' || body[0] == '[')) {
                json = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            } else {
                form(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delim, 0);
            while (at >= 0 && at + delim.length + 1 < body.length && body[at + delim.length] != '-') {
                int head = at + delim.length + 2, data = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head) + 4;
                int next = indexOf(body, delim, data);
                String headers = new String(body, head, data - 4 - head, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, data, next - 2);
                String name = attr(headers, "name"), fileName = attr(headers, "filename");
                if (fileName != null) {
                    files.put(name, content);
                    fileNames.put(name, fileName);
                } else {
                    p.put(name, new String(content, StandardCharsets.UTF_8));
                }
                at = next;
            }
        }

        private static String attr(String headers, String key) {
            Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = from; i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }

        String get(String name) {
            return p.get(name);
        }
    }

    private static final class Res {
        final int code;
        final String type;
        final byte[] body;

        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private interface Handler {
        Res handle(Req r);
    }

    /** Requests are served one at a time, on the server's own thread, so the state needs no locks. */
    private void serve(HttpExchange ex, String prefix, Handler h) throws IOException {
        Res res;
        try {
            res = h.handle(new Req(ex, prefix));
        } catch (RuntimeException e) {
            res = error(400, "Bad request: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        if (res.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(res.body);
            }
        }
        ex.close();
    }

    private static Res json(int code, JsonElement body) {
        return new Res(code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Res ok(JsonElement body) {
        return json(200, body);
    }

    private static Res error(int code, String message) {
        return json(code, o("message", message));
    }

    private static Res html(int code, String body) {
        return new Res(code, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Passwort</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- JSON and seed helpers ----

    /** An object from key, value pairs; a null value is sent as null. */
    private static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : v instanceof Number ? new JsonPrimitive((Number) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String strOr(JsonObject o, String key) {
        String s = str(o, key);
        return s == null ? "" : s;
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) for (JsonElement e : o.getAsJsonArray(key)) list.add(e.getAsJsonObject());
        return list;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) list.add(e.getAsString());
        return list;
    }

    private void copy(String key, List<JsonObject> into) {
        for (JsonObject e : objects(seed, key)) into.add(e.deepCopy());
    }

    private JsonObject find(String kind, String uuid) {
        for (JsonObject e : objects(seed, kind)) if (str(e, "uuid").equals(uuid)) return e;
        return null;
    }

    private static JsonObject byUuid(List<JsonObject> list, String uuid) {
        for (JsonObject e : list) if (str(e, "uuid").equals(uuid)) return e;
        return null;
    }

    private JsonArray all(String kind, Function<JsonObject, JsonElement> view) {
        JsonArray a = new JsonArray();
        for (JsonObject e : objects(seed, kind)) a.add(view.apply(e));
        return a;
    }

    private Res one(String kind, String uuid, Function<JsonObject, JsonElement> view) {
        JsonObject e = find(kind, uuid);
        return e == null ? error(404, "No such " + kind + ": " + uuid) : ok(view.apply(e));
    }

    private void pictures(JsonElement e) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) pictures(c.getValue());
        else if (e.isJsonArray()) for (JsonElement c : e.getAsJsonArray()) pictures(c);
        else if (e.isJsonPrimitive() && e.getAsString().endsWith(".png")) files.put(e.getAsString(), Media.png(e.getAsString()));
    }

    private String url(String file) {
        return empty(file) ? "" : base + "files/" + file;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static String key(int user, String uuid) {
        return user + "|" + uuid;
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject u : users.values()) if (!bool(u, "deleted") && str(u, "emailAddress").equalsIgnoreCase(String.valueOf(email).trim())) return u;
        return null;
    }

    private void addFeed(int type, String description, String details, Integer forUser) {
        feed.add(o("uuid", UUID.randomUUID().toString(), "type", type, "createdAt", now(), "description", description,
                "detailsUuid", details, "user", forUser));
    }

    // ---- views: every field the app's classes declare non-null is sent ----

    private JsonObject user(JsonObject u) {
        int id = u.get("id").getAsInt();
        // the licence flag: every user reads disabled
        return o("id", id, "lastName", str(u, "lastName"), "firstName", str(u, "firstName"), "emailAddress", str(u, "emailAddress"),
                "enabled", false, "pseudonym", strOr(u, "pseudonym"), "anonymous", bool(u, "anonymous"),
                "currentModule", strOr(u, "currentModule"), "achievementPoints", u.get("achievementPoints").getAsInt(),
                "numberOfComments", commentCount(id), "image", url(str(u, "image")), "deleted", bool(u, "deleted"));
    }

    private JsonObject contact(JsonObject u) {
        int id = u.get("id").getAsInt();
        JsonObject module = find("modules", strOr(u, "currentModule"));
        return o("uuid", id, "lastName", str(u, "lastName"), "firstName", str(u, "firstName"), "emailAddress", str(u, "emailAddress"),
                "pseudonym", strOr(u, "pseudonym"), "anonymous", bool(u, "anonymous"),
                "currentModuleTitle", module == null ? "" : str(module, "title"), "achievementPoints", u.get("achievementPoints").getAsInt(),
                "numberOfComments", commentCount(id), "image", url(str(u, "image")), "deleted", bool(u, "deleted"));
    }

    private int commentCount(int user) {
        int n = 0;
        for (JsonObject c : comments) if (c.get("contact").getAsInt() == user) n++;
        return n;
    }

    private boolean completed(int me, String challenge) {
        JsonObject p = progress.get(key(me, challenge));
        return p != null && p.has("finishedAt");
    }

    /** Done steps and all steps of a lesson: its challenges and its input. */
    private int[] steps(String lesson, int me) {
        JsonObject l = find("lessons", lesson);
        int done = inputs.containsKey(key(me, lesson)) ? 1 : 0;
        List<String> challenges = strings(l, "challenges");
        for (String c : challenges) if (completed(me, c)) done++;
        return new int[]{done, challenges.size() + 1};
    }

    private int percent(List<String> lessons, int me) {
        int done = 0, all = 0;
        for (String l : lessons) {
            int[] s = steps(l, me);
            done += s[0];
            all += s[1];
        }
        return all == 0 ? 0 : done * 100 / all;
    }

    private static String status(int percent) {
        return percent >= 100 ? "done" : percent > 0 ? "started" : "open";
    }

    private JsonObject module(JsonObject m, int me) {
        int pct = percent(strings(m, "lessons"), me);
        return o("uuid", str(m, "uuid"), "customerUuid", str(customer, "uuid"), "internalName", str(m, "internalName"),
                "title", str(m, "title"), "status", status(pct), "progress", pct, "progressIndicator", pct + " %",
                "lessons", m.get("lessons"), "image", url(str(m, "image")), "deleted", false);
    }

    private JsonObject lesson(JsonObject l, int me) {
        String uuid = str(l, "uuid"), heard = inputs.get(key(me, uuid));
        int done = 0;
        for (String c : strings(l, "challenges")) if (completed(me, c)) done++;
        int[] s = steps(uuid, me);
        return o("uuid", uuid, "title", str(l, "title"), "htmlContent", str(l, "htmlContent"), "contentZip", base + "zip/" + uuid + ".zip",
                "status", status(s[0] * 100 / s[1]), "progressCurrent", done, "progressMax", strings(l, "challenges").size(),
                "challenges", l.get("challenges"), "processing", str(l, "processing"), "deleted", false,
                "recommendedLessons", l.get("recommendedLessons"), "finishedInput", heard != null, "finishedInputAt", heard == null ? "" : heard,
                "questions", questions(l, me));
    }

    private JsonArray questions(JsonObject holder, int me) {
        JsonArray out = new JsonArray();
        for (JsonObject q : objects(holder, "questions")) {
            JsonObject given = answers.get(key(me, str(q, "uuid")));
            Set<String> selected = new HashSet<>();
            if (given != null) for (JsonObject a : objects(given, "answers")) if (bool(a, "selected")) selected.add(str(a, "answer"));
            JsonArray list = new JsonArray();
            for (JsonObject a : objects(q, "answers")) {
                list.add(o("uuid", str(a, "uuid"), "text", str(a, "text"), "correct", bool(a, "correct"), "selected", selected.contains(str(a, "uuid"))));
            }
            out.add(o("uuid", str(q, "uuid"), "text", str(q, "text"), "answers", list, "htmlExplanation", str(q, "htmlExplanation"),
                    "userAnswerCorrect", given == null ? null : given.get("userAnswerCorrect"),
                    "finishedAt", given == null ? null : given.get("finishedAt")));
        }
        return out;
    }

    private JsonObject challenge(JsonObject c, int me) {
        JsonObject p = progress.get(key(me, str(c, "uuid")));
        return o("uuid", str(c, "uuid"), "title", str(c, "title"), "subheadline", str(c, "subheadline"), "htmlContent", str(c, "htmlContent"),
                "type", str(c, "type"), "sortPosition", c.get("sortPosition").getAsInt(), "points", c.get("points").getAsInt(),
                "availableTime", c.get("availableTime").getAsInt(), "completed", p != null && p.has("finishedAt"),
                "startedAt", p == null ? "" : strOr(p, "startedAt"), "deleted", false);
    }

    private JsonObject processing(JsonObject p, int me) {
        JsonArray ids = new JsonArray();
        for (JsonObject c : comments) if (str(c, "processing").equals(str(p, "uuid"))) ids.add(str(c, "uuid"));
        return o("uuid", str(p, "uuid"), "title", str(p, "title"), "subheadline", str(p, "subheadline"), "htmlContent", str(p, "htmlContent"),
                "processingComments", ids, "deleted", false, "following", follows.containsKey(key(me, str(p, "uuid"))));
    }

    private JsonObject comment(JsonObject c, int me) {
        JsonObject author = users.get(c.get("contact").getAsInt());
        String uuid = str(c, "uuid");
        return o("uuid", uuid, "contact", c.get("contact").getAsInt(), "comment", str(c, "comment"),
                "anonymous", author != null && bool(author, "anonymous"), "createdAt", str(c, "createdAt"), "deleted", false,
                "parent", strOr(c, "parent"), "reported", reports.contains(key(me, uuid)), "following", follows.containsKey(key(me, uuid)));
    }

    private JsonArray comments(String processing, int me) {
        JsonArray a = new JsonArray();
        for (JsonObject c : comments) if (processing == null || str(c, "processing").equals(processing)) a.add(comment(c, me));
        return a;
    }

    private JsonObject news(JsonObject n) {
        JsonElement page = n.get("pageBuilderContent") == null ? JsonNull.INSTANCE : n.get("pageBuilderContent").deepCopy();
        if (page.isJsonObject()) {
            for (JsonObject row : objects(page.getAsJsonObject(), "rows")) {
                for (JsonObject col : objects(row, "cols")) {
                    for (JsonObject block : objects(col, "blocks")) {
                        JsonObject data = block.getAsJsonObject("data");
                        if (data.has("src")) data.addProperty("src", url(str(data, "src")));
                    }
                }
            }
        }
        return o("uuid", str(n, "uuid"), "title", str(n, "title"), "subheadline", str(n, "subheadline"), "teaser", str(n, "teaser"),
                "htmlContent", str(n, "htmlContent"), "pageBuilderContent", page, "deleted", false, "image", url(str(n, "image")),
                "eventDate", str(n, "eventDate"), "validFrom", str(n, "validFrom"), "validTo", str(n, "validTo"));
    }

    private JsonObject course(JsonObject c, int me) {
        String uuid = str(c, "uuid");
        int pct = percent(strings(c, "lessons"), me);
        JsonArray qs = questions(c, me);
        int right = 0;
        for (JsonElement q : qs) if (bool(q.getAsJsonObject(), "userAnswerCorrect")) right++;
        boolean passed = qs.size() > 0 && right * 100 / qs.size() > 85;
        return o("uuid", uuid, "title", str(c, "title"), "status", status(pct), "progress", pct, "progressIndicator", "%",
                "lessons", c.get("lessons"), "image", url(str(c, "image")), "deleted", false, "questions", qs,
                "availableTries", Math.max(0, c.get("availableTries").getAsInt() - tries.getOrDefault(key(me, uuid), 0)),
                "certificateTitle", str(c, "certificateTitle"), "badge", url(str(c, "badge")),
                "certificateDownloadUrl", passed ? base + "certificate/" + uuid + ".pdf" : null, "isCourseFinished", passed);
    }

    private JsonArray feedFor(int me) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject f : feed) {
            boolean forMe = !f.has("user") || f.get("user").isJsonNull() || f.get("user").getAsInt() == me;
            if (forMe && !(f.get("type").getAsInt() == 5 && str(f, "detailsUuid").equals(String.valueOf(me)))) mine.add(f);
        }
        mine.sort(Comparator.comparing((JsonObject f) -> str(f, "createdAt")).reversed());
        JsonArray a = new JsonArray();
        for (JsonObject f : mine) {
            a.add(o("uuid", str(f, "uuid"), "type", f.get("type").getAsInt(), "createdAt", str(f, "createdAt"),
                    "description", str(f, "description"), "detailsUuid", str(f, "detailsUuid")));
        }
        return a;
    }

    private JsonObject tokenFor(JsonObject u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.get("id").getAsInt());
        return o("user", u.get("id").getAsString(), "token", token, "pushKeys", customer.get("pushKeys"));
    }

    // ---- /api/ ----

    private Res api(Req r) {
        String[] s = r.path.split("/", 2);
        String head = s[0], id = s.length > 1 && !s[1].isEmpty() ? s[1] : null;
        switch (r.path) {
            case "user/login": return login(r);
            case "user/register": return register(r);
            case "user/use-access-code": return error(403, "This access code can't be redeemed");   // the licence check: always refused
            case "info/version/android": return ok(version(r));
            default: break;
        }
        Integer me = r.auth != null && r.auth.startsWith("Bearer ") ? tokens.get(r.auth.substring(7).trim()) : null;
        if (me == null || bool(users.get(me), "deleted")) return error(401, "Not signed in");
        JsonObject u = users.get(me);
        switch (head) {
            case "user": return id == null ? ok(user(u)) : account(r, u, id);
            case "customer": return ok(o("uuid", str(customer, "uuid"), "title", str(customer, "title"), "appRole", str(customer, "appRole")));
            case "modules": return ok(all("modules", m -> module(m, me)));
            case "module": return one("modules", id, m -> module(m, me));
            case "lessons": return ok(all("lessons", l -> lesson(l, me)));
            case "lesson": return one("lessons", id, l -> lesson(l, me));
            case "challenges": return ok(all("challenges", c -> challenge(c, me)));
            case "challenge": return one("challenges", id, c -> challenge(c, me));
            case "processings": return ok(all("processings", p -> processing(p, me)));
            case "processing": return one("processings", id, p -> processing(p, me));
            case "processing-comments": return ok(comments(null, me));
            case "processing-comments-by-processing":
                return find("processings", id) == null ? error(404, "No such processing") : ok(comments(id, me));
            case "processing-comment": {
                if (id == null) return postComment(r, me);
                JsonObject c = byUuid(comments, id);
                return c == null ? error(404, "No such comment") : ok(comment(c, me));
            }
            case "report-comment": return report(r, me);
            case "follow": case "stop-follow": return follow(r, me, head.equals("follow"));
            case "news": return id == null ? ok(all("news", this::news)) : one("news", id, this::news);
            case "contacts": {
                JsonArray a = new JsonArray();
                for (JsonObject other : users.values()) if (other != u && !bool(other, "deleted")) a.add(contact(other));
                return ok(a);
            }
            case "ranks": return ok(seed.get("ranks"));
            case "quiz": return ok(seed.get("quiz"));
            case "audio-images": {
                JsonArray a = new JsonArray();
                for (JsonObject l : objects(seed, "lessons")) {
                    for (JsonObject i : objects(l, "slides")) a.add(o("uuid", str(i, "uuid"), "timestamp", i.get("timestamp").getAsInt(), "image", url(str(i, "image"))));
                }
                return ok(a);
            }
            case "feed": {
                JsonArray mine = feedFor(me), page = new JsonArray();
                String last = r.get("lastUuid");
                int from = 0;
                if (last != null) {
                    from = mine.size();
                    for (int i = 0; i < mine.size(); i++) if (str(mine.get(i).getAsJsonObject(), "uuid").equals(last)) from = i + 1;
                }
                for (int i = from; i < Math.min(from + PAGE, mine.size()); i++) page.add(mine.get(i));
                return ok(page);
            }
            case "messages": {
                JsonArray a = new JsonArray();
                for (JsonObject m : messages) {
                    if (m.get("sender").getAsInt() == me || m.get("recipient").getAsInt() == me) {
                        a.add(o("uuid", str(m, "uuid"), "createdAt", str(m, "createdAt"), "isRead", bool(m, "isRead"), "sender", m.get("sender").getAsInt(),
                                "recipient", m.get("recipient").getAsInt(), "message", str(m, "message"), "showDate", false));
                    }
                }
                return ok(a);
            }
            case "message": return sendMessage(r, me);
            case "read-messages": {
                int from = Integer.parseInt(r.get("contact"));
                for (JsonObject m : messages) if (m.get("sender").getAsInt() == from && m.get("recipient").getAsInt() == me) m.addProperty("isRead", true);
                return ok(o("setToRead", true));
            }
            case "user-progress": return userProgress(r, u);
            case "finished-input": {
                String lesson = r.get("lesson"), at = r.get("finishTime");
                if (find("lessons", lesson) == null) return error(404, "No such lesson");
                inputs.putIfAbsent(key(me, lesson), empty(at) ? now() : at);
                return ok(o("user", me, "lesson", lesson, "finishedInput", true));
            }
            case "question-user-answer": return userAnswers(r, me);
            case "course-get-certificate": {
                JsonObject c = find("courses", id);
                if (c == null) return error(404, "No such course");
                if (!bool(course(c, me), "isCourseFinished")) return error(409, "Course not passed yet");
                // The certificate mail is only recorded in outbox with the user's address and the
                // course; no mail is sent.
                outbox.add(o("kind", "certificate-mail", "to", str(u, "emailAddress"), "course", id));
                return ok(o("sent", true));
            }
            case "note": {
                String text = r.get("note"), challenge = r.get("challenge");
                if (find("challenges", challenge) == null) return error(404, "No such challenge");
                if (empty(text)) return error(400, "Empty note");
                String uuid = UUID.randomUUID().toString();
                notes.add(o("uuid", uuid, "user", me, "challenge", challenge, "note", text, "createdAt", now(), "deleted", false));
                return ok(o("uuid", uuid));
            }
            case "note-delete": {
                JsonObject n = byUuid(notes, id);
                if (n == null || n.get("user").getAsInt() != me) return error(404, "No such note");
                n.addProperty("deleted", true);
                return ok(o("deleted", true));
            }
            case "notes-by-challenge": {
                JsonArray a = new JsonArray();
                for (JsonObject n : notes) {
                    if (n.get("user").getAsInt() == me && str(n, "challenge").equals(id)) {
                        a.add(o("uuid", str(n, "uuid"), "createdAt", str(n, "createdAt"), "note", str(n, "note"), "challenge", id, "deleted", bool(n, "deleted")));
                    }
                }
                return ok(a);
            }
            case "files": {
                byte[] f = files.get(id);
                if (f == null) return error(404, "No such file");
                return new Res(200, f.length > 3 && f[1] == 'P' && f[2] == 'N' ? "image/png" : "image/jpeg", f);
            }
            case "zip": {
                JsonObject l = find("lessons", String.valueOf(id).replace(".zip", ""));
                return l == null ? error(404, "No such lesson") : new Res(200, "application/zip", Media.lessonZip(l));
            }
            case "certificate": {
                JsonObject c = find("courses", String.valueOf(id).replace(".pdf", ""));
                if (c == null || !bool(course(c, me), "isCourseFinished")) return error(404, "No certificate");
                return new Res(200, "application/pdf", Media.pdf("Zertifikat", str(c, "certificateTitle"),
                        str(u, "firstName") + " " + str(u, "lastName"), str(customer, "title")));
            }
            case "courses": return id == null ? ok(all("courses", c -> course(c, me))) : one("courses", id, c -> course(c, me));
            default: return error(404, "No such call: " + r.path);
        }
    }

    private Res login(Req r) {
        if (!str(customer, "uuid").equals(r.get("customerId"))) return error(403, "Unknown organisation");
        JsonObject u = userByEmail(r.get("username"));
        if (u == null || !str(u, "password").equals(r.get("password"))) return error(401, "Wrong e-mail or password");
        return ok(tokenFor(u));
    }

    private Res register(Req r) {
        if (!str(customer, "uuid").equals(r.get("clientId"))) return error(403, "Unknown organisation");
        String email = r.get("email"), first = r.get("firstName"), last = r.get("lastName"), password = r.get("password");
        if (empty(email) || empty(first) || empty(last) || empty(password)) return error(400, "email, firstName, lastName and password are needed");
        if (userByEmail(email) != null) return error(409, "E-mail already registered");
        int id = users.lastKey() + 1;
        JsonObject u = o("id", id, "firstName", first.trim(), "lastName", last.trim(), "emailAddress", email.trim(), "password", password,
                "pseudonym", "", "anonymous", false, "image", "", "achievementPoints", 0, "currentModule", "", "deleted", false);
        storeImage(r, u);
        users.put(id, u);
        addFeed(5, "", String.valueOf(id), null);
        return ok(tokenFor(u));
    }

    private void storeImage(Req r, JsonObject u) {
        byte[] image = r.files.get("image");
        if (image == null || image.length == 0) return;
        String sent = r.fileNames.get("image"), ext = sent.contains(".") ? sent.substring(sent.lastIndexOf('.')) : ".jpg";
        String name = "avatar-" + u.get("id").getAsString() + "-" + UUID.randomUUID().toString().substring(0, 8) + ext;
        files.put(name, image);
        u.addProperty("image", name);
    }

    private JsonObject version(Req r) {
        JsonObject v = seed.getAsJsonObject("version");
        String have = r.get("major") + "." + r.get("minor") + "." + r.get("patch");
        boolean newest = compare(have, str(v, "newest")) >= 0;
        return o("newestVersion", newest, "newVersion", newest ? null : str(v, "newest"), "changeText", newest ? null : str(v, "changeText"),
                "breaking", compare(have, str(v, "minimum")) < 0);
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            int d = Integer.compare(number(x[i]), number(y[i]));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int number(String s) {
        return s.matches("\\d+") ? Integer.parseInt(s) : 0;
    }

    /** The AuthService calls under user/change/. */
    private Res account(Req r, JsonObject u, String what) {
        int me = u.get("id").getAsInt();
        switch (what) {
            case "change/details":
                for (String k : new String[]{"firstName", "lastName"}) if (!empty(r.get(k))) u.addProperty(k, r.get(k).trim());
                for (String k : new String[]{"verificationCode", "verificationCodeDate", "appVersion", "appOs", "appOsVersion", "pushId"}) {
                    if (r.get(k) != null) u.addProperty(k, r.get(k));
                }
                // noImage without names is the profile's "no picture": the avatar goes back to none.
                if ("true".equals(r.get("noImage")) && empty(r.get("firstName")) && empty(r.get("lastName"))) u.addProperty("image", "");
                storeImage(r, u);
                return ok(o("user", String.valueOf(me)));
            case "change/password": {
                String next = r.get("newPassword"), old = r.get("oldPassword");
                if (!str(u, "password").equals(old)) return error(403, "Old password wrong");
                if (empty(next)) return error(400, "Empty password");
                u.addProperty("password", next);
                return ok(o("user", String.valueOf(me)));
            }
            case "change/delete":
                u.addProperty("deleted", true);
                tokens.values().removeIf(v -> v == me);
                return ok(o("user", String.valueOf(me), "token", "", "pushKeys", null));
            case "change/setAnonymous": {
                String nick = r.get("nickname");
                if (empty(nick)) return error(400, "Empty nickname");
                for (JsonObject other : users.values()) {
                    if (other != u && !bool(other, "deleted") && strOr(other, "pseudonym").equalsIgnoreCase(nick.trim())) return error(409, "Nickname taken");
                }
                u.addProperty("pseudonym", nick.trim());
                u.addProperty("anonymous", true);
                return ok(o("user", String.valueOf(me), "nickname", nick.trim()));
            }
            case "change/removeAnonymous":
                u.addProperty("anonymous", false);
                return ok(o("user", String.valueOf(me), "plainname", str(u, "firstName") + " " + str(u, "lastName")));
            case "change/user-refresh-chat-token": {
                Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
                String claims = o("sub", String.valueOf(me), "name", str(u, "firstName") + " " + str(u, "lastName"),
                        "customer", str(customer, "uuid"), "iat", System.currentTimeMillis() / 1000).toString();
                String jwt = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                        + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
                return ok(o("user", String.valueOf(me), "token", jwt, "pushKeys", null));
            }
            default:
                return error(404, "No such call: user/" + what);
        }
    }

    private Res userProgress(Req r, JsonObject u) {
        int me = u.get("id").getAsInt();
        String challenge = r.get("challenge"), start = r.get("startTime"), end = r.get("finishTime");
        if (find("challenges", challenge) == null) return error(404, "No such challenge");
        JsonObject p = progress.computeIfAbsent(key(me, challenge), k -> new JsonObject());
        if (!empty(start) && !p.has("startedAt")) p.addProperty("startedAt", start);
        if ("true".equals(r.get("finished")) && !p.has("finishedAt")) {
            p.addProperty("finishedAt", empty(end) ? now() : end);
            if (!p.has("startedAt")) p.add("startedAt", p.get("finishedAt"));
            int before = u.get("achievementPoints").getAsInt(), after = before + find("challenges", challenge).get("points").getAsInt();
            u.addProperty("achievementPoints", after);
            if (levels(after) > levels(before)) addFeed(2, String.valueOf(after), UUID.randomUUID().toString(), me);
        }
        for (JsonObject l : objects(seed, "lessons")) {
            if (!strings(l, "challenges").contains(challenge)) continue;
            for (JsonObject m : objects(seed, "modules")) if (strings(m, "lessons").contains(str(l, "uuid"))) u.addProperty("currentModule", str(m, "uuid"));
        }
        return ok(user(u));
    }

    /** How many level thresholds of all ranks the points have passed. */
    private int levels(int points) {
        int n = 0;
        for (JsonObject rank : objects(seed, "ranks")) for (JsonElement min : rank.getAsJsonArray("levelMinPoints")) if (points > min.getAsInt()) n++;
        return n;
    }

    private Res userAnswers(Req r, int me) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : r.json.getAsJsonArray()) list.add(e.getAsJsonObject());
        Set<String> newTry = new HashSet<>();
        for (JsonObject a : list) {
            String q = str(a, "question"), course = courseOf(a);
            if (course != null && find("courses", course) == null) return error(404, "No such course: " + course);
            List<JsonObject> holders = new ArrayList<>(objects(seed, "courses"));
            if (course != null) holders = List.of(find("courses", course));
            else holders.addAll(objects(seed, "lessons"));
            boolean known = false;
            for (JsonObject holder : holders) for (JsonObject x : objects(holder, "questions")) known |= str(x, "uuid").equals(q);
            if (!known) return error(404, "No such question: " + q);
            if (course != null && str(a, "finishedAt") != null && !answerStamps.contains(key(me, course) + "|" + str(a, "finishedAt"))) {
                newTry.add(course);
            }
        }
        for (String course : newTry) {
            if (tries.getOrDefault(key(me, course), 0) >= find("courses", course).get("availableTries").getAsInt()) return error(409, "No tries left");
        }
        for (String course : newTry) tries.merge(key(me, course), 1, Integer::sum);
        for (JsonObject a : list) {
            String course = courseOf(a);
            if (course != null && str(a, "finishedAt") != null) answerStamps.add(key(me, course) + "|" + str(a, "finishedAt"));
            answers.put(key(me, str(a, "question")), a);
        }
        return ok(o("saved", list.size()));
    }

    private static String courseOf(JsonObject answer) {
        return str(answer, "course") != null ? str(answer, "course") : str(answer, "courseId");
    }

    private Res postComment(Req r, int me) {
        String text = r.get("comment"), processing = r.get("processing"), parent = r.get("parent");
        if (find("processings", processing) == null) return error(404, "No such processing");
        if (empty(text)) return error(400, "Empty comment");
        JsonObject up = empty(parent) ? null : byUuid(comments, parent);
        if (!empty(parent) && (up == null || !str(up, "processing").equals(processing))) return error(404, "No such parent comment");
        String uuid = UUID.randomUUID().toString();
        comments.add(o("uuid", uuid, "processing", processing, "contact", me, "comment", text.trim(), "createdAt", now(), "parent", up == null ? "" : parent));
        // tell those who follow the processing (type 6), or the parent's author and followers (type 7)
        for (int other : users.keySet()) {
            if (other == me || bool(users.get(other), "deleted")) continue;
            if (up == null && follows.containsKey(key(other, processing))) addFeed(6, uuid, uuid, other);
            if (up != null && (follows.containsKey(key(other, parent)) || up.get("contact").getAsInt() == other)) addFeed(7, uuid, uuid, other);
        }
        return ok(o("uuid", uuid));
    }

    private Res report(Req r, int me) {
        String comment = r.get("comment");
        int type = Integer.parseInt(r.get("type"));
        if (byUuid(comments, comment) == null) return error(404, "No such comment");
        if (type < 1 || type > 4) return error(400, "Report type is 1 to 4");
        reports.add(key(me, comment));
        return ok(o("uuid", UUID.randomUUID().toString()));
    }

    private Res follow(Req r, int me, boolean start) {
        String processing = r.get("processing"), comment = r.get("comment"), target = empty(processing) ? comment : processing;
        if (empty(target) || find("processings", target) == null && byUuid(comments, target) == null) return error(404, "Nothing to follow");
        if (!start) return ok(o("deleted", follows.remove(key(me, target)) != null));
        follows.putIfAbsent(key(me, target), UUID.randomUUID().toString());
        return ok(o("uuid", follows.get(key(me, target)), "processing", processing, "comment", comment));
    }

    private Res sendMessage(Req r, int me) {
        int to = Integer.parseInt(r.get("contact"));
        String text = r.get("message");
        JsonObject other = users.get(to);
        if (other == null || to == me || bool(other, "deleted")) return error(404, "No such contact");
        if (empty(text)) return error(400, "Empty message");
        String uuid = UUID.randomUUID().toString();
        messages.add(o("uuid", uuid, "createdAt", now(), "isRead", false, "sender", me, "recipient", to, "message", text));
        return ok(o("uuid", uuid));
    }

    // ---- /batch/1.1/{apiKey}/transactional/send ----

    private Res batch(Req r) {
        String[] s = r.path.split("/");
        if (!r.method.equals("POST") || s.length != 3 || !s[1].equals("transactional") || !s[2].equals("send")) {
            return json(404, o("error_code", "ROUTE_NOT_FOUND", "error_message", "No such route"));
        }
        JsonObject keys = customer.getAsJsonObject("pushKeys");
        if (!s[0].equals(str(keys, "android")) && !s[0].equals(str(keys, "ios"))) {
            return json(404, o("error_code", "API_KEY_NOT_FOUND", "error_message", "Unknown API key " + s[0]));
        }
        // Any non-empty X-Authorization value is accepted, because the header is never compared
        // with a REST key. Batch itself refuses a request whose key it does not know.
        if (empty(r.batchKey)) return json(401, o("error_code", "AUTHENTICATION_INVALID", "error_message", "X-Authorization missing"));
        JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
        if (empty(str(body, "group_id")) || !body.has("message") || !body.getAsJsonObject("message").has("body")
                || !body.has("recipients") || !body.getAsJsonObject("recipients").has("custom_ids")) {
            return json(400, o("error_code", "MISSING_PARAMETER", "error_message", "group_id, message.body and recipients.custom_ids are needed"));
        }
        String token = UUID.randomUUID().toString();
        // The push is recorded in outbox under a fresh token and is delivered to no device.
        outbox.add(o("kind", "batch-push", "apiKey", s[0], "token", token, "body", body));
        return json(201, o("token", token));
    }

    // ---- /reset-password/{customerId} ----

    private Res resetPassword(Req r) {
        if (!r.path.equals(str(customer, "uuid"))) return html(404, "<p>Unbekannte Organisation.</p>");
        if (r.method.equals("POST")) {
            JsonObject u = userByEmail(r.get("email"));
            // The reset mail is only recorded in outbox; no mail is sent and no reset link or code
            // is made. The reply below is the same whether or not the address matched a user.
            if (u != null) outbox.add(o("kind", "password-reset-mail", "to", str(u, "emailAddress")));
            return html(200, "<p>Wenn die Adresse bei uns bekannt ist, erhalten Sie gleich eine E-Mail.</p>");
        }
        return html(200, "<h1>Passwort vergessen</h1><p>" + str(customer, "title") + "</p><form method=\"post\">"
                + "<input type=\"email\" name=\"email\" placeholder=\"E-Mail\"><button type=\"submit\">Link senden</button></form>");
    }
}
