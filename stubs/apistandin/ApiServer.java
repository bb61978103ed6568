// Stand-in for the app's API server, which can't be had: serves on 127.0.0.1 the endpoints that AccountManager and event.EventManager call, from seed.json, keeping what is posted in memory.
package apistandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Every answer is the envelope {success, cursor, data | error{code, message}} with HTTP 200 and a
 * Content-Length, as the client reads only 200 bodies of known length. The caller is the
 * "userid" header (AccountManager's GETs send none). Signatures are not checked.
 */
public class ApiServer {

    private final HttpServer http;
    private final String base;
    private final JsonObject users, reviews, searches, events, devices = new JsonObject(), deviceTokens = new JsonObject();
    private final JsonArray addons, requests, messages, reports = new JsonArray();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextRequestId = 100;
    // Per request: method, path segments, query, body, caller; set under the lock in handle().
    private String method, user, androidId;
    private String[] seg;
    private Map<String, String> q;
    private JsonObject body;
    private String cursor;

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        JsonObject seed;
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            seed = JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8).replace("{base}", base)).getAsJsonObject();
        }
        users = seed.getAsJsonObject("users");
        reviews = seed.getAsJsonObject("reviews");
        searches = seed.getAsJsonObject("searches");
        events = seed.getAsJsonObject("events");
        addons = seed.getAsJsonArray("addons");
        requests = seed.getAsJsonArray("requests");
        messages = seed.getAsJsonArray("messages");
        // Real small packs, built here, with their real md5 and length.
        for (JsonElement e : addons) {
            JsonObject a = e.getAsJsonObject();
            for (JsonElement d : a.getAsJsonArray("downloads")) {
                JsonObject dl = d.getAsJsonObject();
                String path = "/files/" + str(a, "id") + "/" + dl.remove("file").getAsString();
                byte[] pack = pack(a, str(dl, "title"));
                files.put(path, pack);
                dl.addProperty("url", base + path);
                dl.addProperty("md5", md5(pack));
                dl.addProperty("length", pack.length);
            }
        }
        http.createContext("/", this::handle);
        http.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("GET") && files.containsKey(path)) {
            send(ex, 200, "application/octet-stream", files.get(path));
            return;
        }
        if (ex.getRequestMethod().equals("GET") && path.matches("/img/[\\w-]+\\.png")) {
            send(ex, 200, "image/png", png(path));
            return;
        }
        JsonObject reply = new JsonObject();
        int status = 200;
        synchronized (this) {
            try {
                method = ex.getRequestMethod();
                seg = path.substring(1).split("/");
                q = query(ex.getRequestURI().getRawQuery());
                byte[] in = readAll(ex.getRequestBody());
                body = in.length > 0 ? JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
                user = ex.getRequestHeaders().getFirst("userid");
                androidId = ex.getRequestHeaders().getFirst("android_id");
                cursor = null;
                JsonElement data = route();
                if (data == null) {
                    status = 404;
                    throw new Fail(404, "No such endpoint: " + method + " " + path);
                }
                reply.addProperty("success", true);
                if (cursor != null) reply.addProperty("cursor", cursor);
                reply.add("data", data);
            } catch (RuntimeException e) {
                JsonObject error = new JsonObject();
                error.addProperty("code", e instanceof Fail ? ((Fail) e).code : 400);
                error.addProperty("message", String.valueOf(e.getMessage()));
                reply.addProperty("success", false);
                reply.add("error", error);
            }
        }
        // Non-ASCII goes out as JSON unicode escapes, so the client decoding with its default charset reads it right.
        StringBuilder out = new StringBuilder();
        for (char c : reply.toString().toCharArray()) {
            out.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        send(ex, status, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean at(String route) {
        String[] r = route.split("[ /]+");
        if (r.length != seg.length + 1 || !r[0].equals(method)) return false;
        for (int i = 0; i < seg.length; i++) {
            if (!r[i + 1].equals("*") && !r[i + 1].equals(seg[i])) return false;
        }
        return true;
    }

    private JsonElement route() {
        if (at("GET /addons")) return q.containsKey("addonid") ? out(addon(q.get("addonid"))) : listAddons();
        if (at("GET /addons/stat")) return obj("count", addons.size());
        if (at("GET /addons/stat/search")) return trending();
        if (at("GET /translate")) return translate();
        if (at("POST /recommend")) return recommend();
        if (at("GET /user/message")) return message();
        if (at("DELETE /user/message/read/*")) return readMessage(seg[3]);
        if (at("PUT /user")) return updateUser();
        if (at("DELETE /user/*")) return deleteRegistration(seg[1]);
        if (at("GET /addon/requests")) return page(sorted(requests, "created"), 10);
        if (at("POST /addon/request")) return saveRequest(null);
        if (at("PUT /addon/request/*")) return saveRequest(ownRequest(seg[2]));
        if (at("DELETE /addon/request/*")) {
            requests.remove(ownRequest(seg[2]));
            return obj("id", seg[2]);
        }
        if (at("POST /addon/request/*/like") || at("DELETE /addon/request/*/like")) return like(request(seg[2]));
        if (at("POST /addon/request/*/report")) return report("request", request(seg[2]), seg[2]);
        if (at("GET /addon/*/reviews")) return reviews(addon(seg[1]));
        if (at("POST /addon/*/reviews")) return postReview(addon(seg[1]));
        if (at("POST /addon/*/downloaded")) {
            JsonObject count = addon(seg[1]).getAsJsonObject("stat").getAsJsonObject("download");
            count.addProperty("count", count.get("count").getAsInt() + 1);
            return count;
        }
        if (at("POST /addon/*/report")) return report("addon", addon(seg[1]), seg[1]);
        if (at("POST /addon/*/reviewer/*/report")) return report("review", review(seg[1], seg[3]), seg[1] + "/" + seg[3]);
        if (at("POST /addon/*/reviewer/*/askdelete")) {
            creator(seg[1], "delete");
            report("askdelete", review(seg[1], seg[3]), seg[1] + "/" + seg[3]);
            return obj("message", "Asked to delete the review");
        }
        if (at("POST /addon/*/reviewer/*/reply")) return replyToReview();
        if (at("POST /addon/*/reviewer/*/*")) return reviewerAction();
        if (at("GET /events/*")) return ranking(event(seg[1]));
        if (at("POST /events/*")) return join(event(seg[1]));
        if (at("POST /events/*/actions/*")) return eventAction(event(seg[1]));
        return null;
    }

    // ---- addons ----

    private JsonObject addon(String id) {
        for (JsonElement e : addons) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        throw new Fail(404, "Not found addon");
    }

    /** A copy with stat.rate and stat.review counted from the stored reviews. */
    private JsonObject out(JsonObject addon) {
        JsonObject a = addon.deepCopy();
        int count = 0, texts = 0;
        double sum = 0;
        for (JsonElement r : reviewsOf(str(a, "id"))) {
            count++;
            sum += r.getAsJsonObject().get("rate").getAsInt();
            if (str(r.getAsJsonObject(), "text").length() > 0) texts++;
        }
        JsonObject rate = obj("count", count);
        rate.addProperty("sum", sum);
        rate.addProperty("avg", count == 0 ? 0 : Math.round(sum / count * 100) / 100.0);
        a.getAsJsonObject("stat").add("rate", rate);
        a.getAsJsonObject("stat").add("review", obj("count", texts));
        return a;
    }

    private JsonArray listAddons() {
        String cat = q.getOrDefault("cat", "all"), word = q.getOrDefault("q", "").trim().toLowerCase();
        if (word.length() > 0 && !q.containsKey("start")) {
            searches.addProperty(word, searches.has(word) ? searches.get(word).getAsInt() + 1 : 1);
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : addons) {
            JsonObject a = out(e.getAsJsonObject());
            String hay = str(a, "title") + " " + str(a, "text");
            for (JsonElement t : a.has("tags") ? a.getAsJsonArray("tags") : new JsonArray()) hay += " " + str(t.getAsJsonObject(), "display");
            hay = hay.toLowerCase();
            if ((cat.equals("all") || cat.equals(str(a, "type"))) && hay.contains(word)) found.add(a);
        }
        String sort = q.getOrDefault("sort", "latest");
        found.sort(Comparator.comparingDouble((JsonObject a) -> sort.equals("rate")
                ? a.getAsJsonObject("stat").getAsJsonObject("rate").get("avg").getAsDouble()
                : sort.equals("download") ? a.getAsJsonObject("stat").getAsJsonObject("download").get("count").getAsDouble()
                : a.get("updated").getAsDouble()).reversed());
        return page(found, 10);
    }

    private JsonArray trending() {
        List<String> words = new ArrayList<>(searches.keySet());
        words.sort(Comparator.comparingInt((String w) -> searches.get(w).getAsInt()).reversed());
        JsonArray top = new JsonArray();
        for (String w : words.subList(0, Math.min(10, words.size()))) top.add(w);
        return top;
    }

    /** No translator here: each line of the description comes back marked with the language asked for. */
    private JsonObject translate() {
        JsonObject changes = new JsonObject();
        for (String line : str(addon(q.get("addonid")), "text").split("\n")) {
            if (line.trim().length() > 0) changes.addProperty(line, "[" + q.get("lan") + "] " + line);
        }
        return changes;
    }

    /** Addons of the same type as body.addonid (all others without it), most downloaded first. */
    private JsonArray recommend() {
        String id = str(body, "addonid"), type = id.length() > 0 ? str(addon(id), "type") : "";
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : addons) {
            JsonObject a = e.getAsJsonObject();
            if (!str(a, "id").equals(id) && (type.isEmpty() || type.equals(str(a, "type")))) found.add(out(a));
        }
        found.sort(Comparator.comparingInt((JsonObject a) -> a.getAsJsonObject("stat").getAsJsonObject("download").get("count").getAsInt()).reversed());
        return page(found, 10);
    }

    // ---- reviews ----

    private JsonArray reviewsOf(String addonId) {
        if (!reviews.has(addonId)) reviews.add(addonId, new JsonArray());
        return reviews.getAsJsonArray(addonId);
    }

    private JsonObject review(String addonId, String reviewer) {
        addon(addonId);
        for (JsonElement r : reviewsOf(addonId)) {
            if (str(r.getAsJsonObject(), "userid").equals(reviewer)) return r.getAsJsonObject();
        }
        throw new Fail(404, "Not found review");
    }

    private JsonObject reviews(JsonObject addon) {
        JsonObject data = new JsonObject();
        if (q.containsKey("me")) {
            for (JsonElement r : reviewsOf(str(addon, "id"))) {
                if (str(r.getAsJsonObject(), "userid").equals(user)) {
                    JsonObject me = obj("text", str(r.getAsJsonObject(), "text"));
                    me.add("rate", r.getAsJsonObject().get("rate"));
                    data.add("me", me);
                }
            }
        } else {
            JsonArray list = new JsonArray();
            for (JsonElement e : page(sorted(reviewsOf(str(addon, "id")), "time"), 15)) {
                JsonObject r = e.getAsJsonObject(), shown = r.deepCopy();
                // the client reads a review's time as seconds relative to now
                shown.addProperty("time", r.get("time").getAsLong() - now());
                shown.add("user", person(str(r, "userid")));
                if (r.has("response")) {
                    JsonObject resp = r.getAsJsonObject("response").deepCopy();
                    resp.add("user", person(str(resp, "userid")));
                    resp.addProperty("title", "Creator");
                    shown.add("response", resp);
                }
                list.add(shown);
            }
            data.add("reviews", list);
        }
        long until = blockedUntil();
        if (until > now()) data.addProperty("blocked_until", until);
        else data.addProperty("blocked", false);
        return data;
    }

    private long blockedUntil() {
        return user != null && users.has(user) && users.getAsJsonObject(user).has("blocked_until")
                ? users.getAsJsonObject(user).get("blocked_until").getAsLong() : 0;
    }

    /** Stores or replaces the caller's review (rate 1..5, text); answers {message, rate: the addon's new stat.rate}. */
    private JsonObject postReview(JsonObject addon) {
        if (user == null) throw new Fail(401, "Login first");
        if (blockedUntil() > now()) throw new Fail(403, "You can not write reviews.");
        int rate = body.has("rate") ? body.get("rate").getAsInt() : 0;
        if (rate < 1 || rate > 5) throw new Fail(400, "Choose a rating from 1 to 5");
        JsonObject mine = null;
        for (JsonElement r : reviewsOf(str(addon, "id"))) {
            if (str(r.getAsJsonObject(), "userid").equals(user)) mine = r.getAsJsonObject();
        }
        if (mine == null) reviewsOf(str(addon, "id")).add(mine = obj("userid", user));
        mine.addProperty("rate", rate);
        mine.addProperty("text", str(body, "text").trim());
        mine.addProperty("time", now());
        JsonObject data = obj("message", "Your review was posted");
        data.add("rate", out(addon).getAsJsonObject("stat").get("rate"));
        return data;
    }

    /** The caller must be listed among the addon's creators with the role. */
    private void creator(String addonId, String role) {
        JsonArray creators = addon(addonId).has("creators") ? addon(addonId).getAsJsonArray("creators") : new JsonArray();
        for (JsonElement c : creators) {
            if (str(c.getAsJsonObject(), "userid").equals(user) && c.getAsJsonObject().getAsJsonArray("roles").contains(new JsonPrimitive(role))) return;
        }
        throw new Fail(403, "Only the addon's creators can do this");
    }

    private JsonObject replyToReview() {
        creator(seg[1], "reply");
        String text = str(body, "reply").trim();
        if (text.isEmpty()) throw new Fail(400, "Write a response first");
        JsonObject response = obj("userid", user);
        response.addProperty("text", text);
        response.addProperty("updated", now());
        review(seg[1], seg[3]).add("response", response);
        return obj("message", "Your response was posted");
    }

    /** helpful, nothelpful, ...: one vote per caller (user, else device) and action. */
    private JsonObject reviewerAction() {
        JsonObject r = review(seg[1], seg[3]);
        if (!r.has("actions")) r.add("actions", new JsonObject());
        JsonObject actions = r.getAsJsonObject("actions");
        if (!actions.has(seg[4])) actions.add(seg[4], new JsonArray());
        JsonPrimitive voter = new JsonPrimitive(user != null ? user : String.valueOf(androidId));
        if (!actions.getAsJsonArray(seg[4]).contains(voter)) actions.getAsJsonArray(seg[4]).add(voter);
        JsonObject data = obj("message", "Thank you!");
        data.addProperty("count", actions.getAsJsonArray(seg[4]).size());
        return data;
    }

    private JsonObject report(String kind, JsonObject target, String id) {
        JsonObject report = body.deepCopy();
        report.addProperty("kind", kind);
        report.addProperty("id", id);
        report.addProperty("by", user);
        report.addProperty("time", now());
        reports.add(report);
        return obj("message", "Reported. Thank you!");
    }

    // ---- addon requests ----

    private JsonObject request(String id) {
        for (JsonElement e : requests) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        throw new Fail(404, "Not found request");
    }

    private JsonObject ownRequest(String id) {
        JsonObject r = request(id);
        if (!str(r, "userid").equals(user)) throw new Fail(403, "Not your request");
        return r;
    }

    private JsonObject saveRequest(JsonObject r) {
        if (r == null) {
            if (str(body, "title").isEmpty()) throw new Fail(400, "A title is needed");
            r = obj("id", String.valueOf(nextRequestId++));
            r.addProperty("userid", user);
            r.addProperty("created", now());
            r.add("likes", new JsonArray());
            requests.add(r);
        }
        for (String k : new String[]{"category", "title", "description", "contact", "url"}) {
            if (body.has(k)) r.addProperty(k, str(body, k));
        }
        return r;
    }

    private JsonObject like(JsonObject r) {
        if (user == null) throw new Fail(401, "Login first");
        JsonArray likes = r.getAsJsonArray("likes");
        likes.remove(new JsonPrimitive(user));
        if (method.equals("POST")) likes.add(user);
        return obj("like", likes.size());
    }

    // ---- user ----

    private JsonObject message() {
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            if (user == null || str(m, "userid").equals(user)) {
                JsonObject shown = m.deepCopy();
                shown.add("username", person(str(m, "userid")).get("username"));
                return shown;
            }
        }
        return new JsonObject();
    }

    private JsonObject readMessage(String id) {
        for (JsonElement e : messages) {
            if (str(e.getAsJsonObject(), "message_id").equals(id) && str(e.getAsJsonObject(), "userid").equals(user)) {
                messages.remove(e);
                return obj("message_id", id);
            }
        }
        throw new Fail(404, "Not found message");
    }

    /**
     * Stores the body (push token, sign-in provider...) on the signed-in user, or before sign-in on the device body.android_id.
     * A device's new registration_token replaces the one it sent before.
     */
    private JsonObject updateUser() {
        String device = str(body, "android_id");
        if (user != null ? !users.has(user) : device.isEmpty()) throw new Fail(400, "Login failed.");
        if (user == null && !devices.has(device)) devices.add(device, new JsonObject());
        JsonObject who = user != null ? users.getAsJsonObject(user) : devices.getAsJsonObject(device);
        if (!who.has("registration_tokens")) who.add("registration_tokens", new JsonArray());
        for (String key : body.keySet()) {
            if (!key.equals("registration_token")) who.add(key, body.get(key));
            else {
                if (deviceTokens.has(device)) who.getAsJsonArray("registration_tokens").remove(deviceTokens.get(device));
                if (!who.getAsJsonArray("registration_tokens").contains(body.get(key))) who.getAsJsonArray("registration_tokens").add(body.get(key));
                deviceTokens.add(device, body.get(key));
            }
        }
        return who;
    }

    private JsonObject deleteRegistration(String userId) {
        if (!userId.equals(user) || !users.has(userId)) throw new Fail(403, "Not your registration");
        JsonArray tokens = users.getAsJsonObject(userId).getAsJsonArray("registration_tokens");
        return obj("removed", tokens != null && tokens.remove(new JsonPrimitive(q.getOrDefault("registration_id", ""))));
    }

    // ---- events ----

    private JsonObject event(String code) {
        if (!events.has(code)) {
            JsonObject e = new JsonObject();
            e.add("prizes", new JsonArray());
            e.add("credited", new JsonArray());
            e.add("participants", new JsonObject());
            events.add(code, e);
        }
        return events.getAsJsonObject(code);
    }

    /** ranking: every participant by count (n from 1); me: the caller's row, n -1 when not joined. */
    private JsonObject ranking(JsonObject event) {
        JsonObject parts = event.getAsJsonObject("participants");
        List<String> ids = new ArrayList<>(parts.keySet());
        ids.sort(Comparator.comparingInt((String id) -> -parts.getAsJsonObject(id).get("count").getAsInt()).thenComparing(id -> id));
        JsonArray ranking = new JsonArray();
        JsonObject data = new JsonObject();
        for (int i = 0; i < ids.size(); i++) {
            JsonObject row = obj("n", i + 1);
            row.add("username", person(ids.get(i)).get("username"));
            row.add("count", parts.getAsJsonObject(ids.get(i)).get("count"));
            if (i < event.getAsJsonArray("prizes").size()) row.add("prize", event.getAsJsonArray("prizes").get(i));
            ranking.add(row);
            if (ids.get(i).equals(user)) {
                JsonObject me = row.deepCopy();
                me.add("link", parts.getAsJsonObject(user).get("link"));
                data.add("me", me);
            }
        }
        if (user != null && !parts.has(user)) {
            JsonObject me = obj("n", -1);
            me.add("username", person(user).get("username"));
            me.addProperty("count", 0);
            data.add("me", me);
        }
        data.add("ranking", ranking);
        return data;
    }

    private JsonObject join(JsonObject event) {
        if (user == null) throw new Fail(401, "Login first");
        if (str(body, "link").isEmpty()) throw new Fail(400, "No link");
        JsonObject parts = event.getAsJsonObject("participants");
        if (!parts.has(user)) parts.add(user, obj("count", 0));
        parts.getAsJsonObject(user).addProperty("link", str(body, "link"));
        return ranking(event);
    }

    /** Credits the host once per tracking id and action. */
    private JsonObject eventAction(JsonObject event) {
        String host = str(body, "host_userid"), action = seg[3];
        JsonObject parts = event.getAsJsonObject("participants");
        if (!parts.has(host)) throw new Fail(404, "Unknown host");
        JsonPrimitive key = new JsonPrimitive(str(body, "trackingid") + "|" + action);
        if (!event.getAsJsonArray("credited").contains(key)) {
            event.getAsJsonArray("credited").add(key);
            parts.getAsJsonObject(host).addProperty("count", parts.getAsJsonObject(host).get("count").getAsInt() + 1);
        }
        JsonObject data = new JsonObject();
        data.add("action", obj("id", action));
        return data;
    }

    // ---- helpers ----

    private JsonObject person(String userId) {
        if (userId != null && users.has(userId)) {
            JsonObject u = users.getAsJsonObject(userId), p = obj("userid", userId);
            p.add("username", u.get("username"));
            p.add("profile_picture", u.get("profile_picture"));
            return p;
        }
        JsonObject p = obj("userid", userId);
        p.addProperty("username", userId);
        return p;
    }

    /** start/limit paging; cursor = the next start while more remain. */
    private JsonArray page(List<JsonObject> all, int defaultLimit) {
        int start = Integer.parseInt(q.getOrDefault("start", "0")), limit = Integer.parseInt(q.getOrDefault("limit", String.valueOf(defaultLimit)));
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, start); i < Math.min(all.size(), start + limit); i++) page.add(all.get(i));
        if (start + limit < all.size()) cursor = String.valueOf(start + limit);
        return page;
    }

    private static List<JsonObject> sorted(JsonArray items, String newestKey) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : items) list.add(e.getAsJsonObject());
        list.sort(Comparator.comparingLong((JsonObject o) -> -o.get(newestKey).getAsLong()));
        return list;
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number) o.addProperty(key, (Number) value);
        else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
        else o.addProperty(key, (String) value);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    /** A zip as the game takes it: a pack's manifest.json, or a world's levelname.txt. */
    private static byte[] pack(JsonObject addon, String part) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            boolean world = str(addon, "type").equals("mcworld");
            ZipEntry entry = new ZipEntry(world ? "levelname.txt" : "manifest.json");
            entry.setTime(315532800000L);
            zip.putNextEntry(entry);
            String text = str(addon, "title");
            if (!world) {
                JsonObject header = obj("name", str(addon, "title") + " " + part);
                header.addProperty("description", str(addon, "text"));
                header.addProperty("uuid", UUID.nameUUIDFromBytes((str(addon, "id") + part).getBytes(StandardCharsets.UTF_8)).toString());
                JsonObject manifest = obj("format_version", 2);
                manifest.add("header", header);
                text = manifest.toString();
            }
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** A small solid PNG whose colour comes from its name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 18; y++) image.setRGB(x, y, name.hashCode() & 0xffffff);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b & 0xff));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return hex.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
