/*
 * Serves every request from one synchronized handler, so all in-memory state is changed by one
 * request at a time. The handler answers /files/ paths straight from the stored bytes. Otherwise
 * it picks the endpoint from the last two path parts, whatever comes before them. The chosen
 * method returns either a JSON element, sent with code 200, or an Answer with its own code. Any
 * RuntimeException on the way becomes a 400 with its message.
 */
package pt.aldalor.stubs.backoffice;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.function.Predicate;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.ImageIO;

/**
 * Stands for the event's REST back office (the server behind pt.aldalor.backend.services.APIInterface)
 * and, for FetchVideos, the YouTube Data API's search.list, and for the Twitter Kit stand-in, the Twitter
 * API's user timeline and search. It answers only the endpoints BackOffice, FetchVideos and that stand-in
 * call. Content (infos of each theme, calendar, interest points, publicity, tags, subcategories,
 * parameters, store link, 360 files, notifications, seed users and posts, videos, tweets, the colours
 * of the images it serves) comes from data.json; what the app posts (users and passwords,
 * likes, comments, ratings, posts, uploaded files, notification tokens and reports) is kept in memory.
 * "{base}" in an answer becomes http://host:port of the request, so images point at its /files/.
 * Start: java -cp CLASSES:GSON_JAR pt.aldalor.stubs.backoffice.BackOfficeServer PORT [DATA_FILE]
 */
public class BackOfficeServer {
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** Content kinds (Delete.objectType) and their lists in data.json. */
    private static final String[][] KINDS = {{"Info", "infos"}, {"Agenda", "calendar"},
            {"InterestPoint", "interestPoints"}, {"Advertising", "publicity"}, {"Tag", "tags"}, {"Subcategory", "subcategories"}};
    private static final Answer OK = new Answer(200, null);

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, Map<Integer, JsonObject>> content = new HashMap<>();
    private final Map<String, LocalDateTime> updated = new HashMap<>();
    private final List<JsonObject> deletes = new ArrayList<>(), comments = new ArrayList<>(), posts = new ArrayList<>(), tweets = new ArrayList<>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<String, Set<Integer>> likes = new HashMap<>(), delivered = new HashMap<>(), read = new HashMap<>();
    private final Map<String, JsonObject> ratings = new LinkedHashMap<>(), deviceTokens = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> adTotals = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 100000;

    /** dataFile: a path, or when no such file exists the name of a class path resource. */
    public BackOfficeServer(int port, String dataFile) throws IOException {
        try (InputStream in = Files.exists(Path.of(dataFile)) ? Files.newInputStream(Path.of(dataFile))
                : BackOfficeServer.class.getResourceAsStream("/" + dataFile)) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (String[] k : KINDS) {
            Map<Integer, JsonObject> m = new LinkedHashMap<>();
            for (JsonElement e : data.getAsJsonArray(k[1])) {
                JsonObject o = e.getAsJsonObject();
                m.put(o.get("id").getAsInt(), o);
                updated.put(k[0] + o.get("id"), date(o.has("lastUpdate") ? str(o, "lastUpdate") : str(data, "date")));
            }
            content.put(k[0], m);
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            passwords.put(u.get("id").getAsInt(), u.remove("password").getAsString());
            users.put(u.get("id").getAsInt(), u);
        }
        for (JsonElement e : data.getAsJsonArray("posts")) posts.add(e.getAsJsonObject().deepCopy());
        for (JsonElement e : data.getAsJsonArray("tweets")) tweets.add(e.getAsJsonObject().deepCopy());
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("images").entrySet()) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(Color.decode(e.getValue().getAsString()));
            g.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            files.put(e.getKey(), out.toByteArray());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        BackOfficeServer s = new BackOfficeServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/backoffice/data.json");
        s.start();
        System.out.println("Back office replacement on http://127.0.0.1:" + s.port() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Removes a content item (kind as in Delete.objectType, e.g. "Info"), as the back office's editors do. */
    public synchronized void delete(String kind, int id) {
        JsonObject o = content.get(kind).remove(id), d = new JsonObject();
        d.addProperty("deleted_ID", id);
        d.addProperty("objectType", kind);
        d.addProperty("objectSubtype", o == null ? "" : Objects.requireNonNullElse(str(o, o.has("category") ? "category" : "theme"), ""));
        d.addProperty("deletedAt", now());
        deletes.add(d);
    }

    /** Adds a tweet of the account screenName, as its owner does; its id is the newest. */
    public synchronized void tweet(String name, String screenName, String text) {
        JsonObject t = new JsonObject(), u = new JsonObject();
        t.addProperty("id", tweets.stream().mapToLong(o -> o.get("id").getAsLong()).max().orElse(0) + 1);
        t.addProperty("text", text);
        u.addProperty("name", name);
        u.addProperty("screen_name", screenName);
        t.add("user", u);
        tweets.add(t);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery(), path = ex.getRequestURI().getPath();
        if (raw != null) q = form(raw);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.contains("/files/")) {
            byte[] f = files.get(path.substring(path.indexOf("/files/") + 7));
            send(ex, f == null ? 404 : 200, f == null ? new byte[0] : f, path.endsWith(".png") ? "image/png" : "image/jpeg");
            return;
        }
        // The last two parts of the path name the endpoint; a trailing number (the "/24") is left out.
        List<String> seg = new ArrayList<>(List.of(path.split("/")));
        seg.removeIf(String::isEmpty);
        if (!seg.isEmpty() && seg.get(seg.size() - 1).matches("\\d+")) seg.remove(seg.size() - 1);
        int n = seg.size();
        Object r;
        try {
            r = n < 2 ? err(404, "No endpoint") : route(seg.get(n - 2), seg.get(n - 2) + "/" + seg.get(n - 1), q, body, ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = err(400, String.valueOf(e.getMessage()));
        }
        Answer a = r instanceof Answer ? (Answer) r : new Answer(200, (JsonElement) r);
        String text = a.body == null ? "" : gson.toJson(a.body).replace("{base}", "http://" + ex.getRequestHeaders().getFirst("Host"));
        send(ex, a.code, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private Object route(String kind, String key, Map<String, String> q, String body, HttpExchange ex) {
        switch (key) {
            case "security/token": return token(form(body));
            case "App/GetUpdate": {
                JsonObject u = data.getAsJsonObject("update").getAsJsonObject(q.get("platform"));
                return new JsonPrimitive(u != null && num(q, "appVersion") < u.get("version").getAsInt() ? u.get("priority").getAsInt() : 0);
            }
            case "Info/GetUpdatesAndDeletes": return updates("Info", q, o -> same(o, "category", q.get("theme")));
            case "Info/GetUpdatesAndDeletesTags": return updates("Tag", q, o -> true);
            case "Info/GetUpdatesAndDeletesSubcategories": return updates("Subcategory", q, o -> same(o, "theme", q.get("theme")));
            case "Info/GetUpdatesAndDeletesHighlights": return updates("Info", q, o -> o.has("highlighted") && o.get("highlighted")
                    .getAsBoolean() && (q.get("tag") == null || q.get("tag").isEmpty() || same(o, "tag", q.get("tag"))));
            case "Agenda/GetUpdatesAndDeletes": case "InterestPoint/GetUpdatesAndDeletes": case "Advertising/GetUpdatesAndDeletes":
                return updates(kind, q, o -> true);
            case "Advertising/PostClicksAndViews": return clicksAndViews(json(body));
            case "Event/GetParameters": return data.get("parameters");
            case "User/GetStoreLink": return data.getAsJsonObject("storeLinks").get(q.get("platform"));
            case "Event/GetFilesByCategory": return filter(data.getAsJsonArray("files360"), o -> same(o, "category", q.get("category")));
            case "Info/GetInfoById": return item("Info", num(q, "info_id"));
            case "Agenda/GetAgendaById": return item("Agenda", num(q, "agenda_id"));
            case "Info/PostInfo": return postInfo(q.get("theme"), json(body));
            case "Info/GetComments": case "Agenda/GetComments":
                return comments(kind, num(q, kind.equals("Info") ? "info_id" : "agenda_id"), num(q, "user_id"));
            case "Info/PostComment": case "Agenda/PostComment": return postComment(kind, json(body));
            case "Info/DeleteComment": case "Agenda/DeleteComment": return comments.removeIf(c -> is(c, kind, "ID", num(q, "comment_id"))
                    && c.get("USER_ID").getAsInt() == num(q, "user_id")) ? new JsonPrimitive(1) : err(404, "Comment not found.");
            case "Info/GetRatings": case "Agenda/GetRatings": return filter(ratings.values(), o -> is(o, kind, "ITEM_ID", num(q, "id")));
            case "Info/PostRating": case "Agenda/PostRating": return postRating(kind, json(body));
            case "Info/GetReport": case "Agenda/GetReport": return report(kind, num(q, "id"));
            case "Info/PostLike": case "Agenda/PostLike": return like(kind, json(body), true);
            case "Info/PostDislike": case "Agenda/PostDislike": return like(kind, json(body), false);
            case "Info/GetLikesByUser": case "Agenda/GetLikesByUser": return userLikes(kind, num(q, "user_id"));
            case "AppUser/RegisterAppUser": return register(json(body));
            case "AppUser/AppUserLogin": return login(json(body));
            case "AppUser/GetAppUser": return getUser(ex.getRequestHeaders().getFirst("user_hash"), num(q, "appUserId"));
            case "AppUser/UpdateAppUser": return updateUser(num(q, "appUserId"), json(body));
            case "AppUser/UpdateAppUserPicture": return updatePhoto(json(body));
            case "AppUser/AppUserLogout": {
                JsonObject t = deviceTokens.get(q.get("token"));
                if (t != null && str(t, "appUserId").equals(q.get("user_id"))) t.addProperty("appUserId", -1);
                return OK;
            }
            case "AppUser/RecoverAppUserPassword":
                return users.values().stream().anyMatch(u -> same(u, "email", q.get("appUserEmail"))) ? OK : err(404, "App User not found.");
            case "AppUser/PostToken": return deviceToken(json(body).get("deviceToken").getAsString(), json(body).get("appUserId").getAsInt());
            case "User/GetAllUsers": return filter(users.values(), u -> u.get("isPublic").getAsBoolean());
            case "Notifications/DeliveryReport": return report(delivered, json(body));
            case "Notifications/ReadReport": return report(read, json(body));
            case "Notifications/NotificationHistory": return filter(data.getAsJsonArray("notifications"),
                    o -> !read.getOrDefault(q.get("device_token"), Set.of()).contains(o.get("ID").getAsInt()));
            case "SocialFeed/GetFeedPosts": return feed(p -> p.get("status").getAsInt() == 1, q);
            case "SocialFeed/GetFeedPostsFromAppUser": return feed(p -> str(p, "appUserId").equals(q.get("appUserId")), q);
            case "SocialFeed/PostLikeDislike": return likePost(json(body));
            case "SocialFeed/PostSocialFeedComment": return commentPost(num(q, "postId"), json(body));
            case "SocialFeed/GetFeedComments": return page(post(num(q, "postId")).getAsJsonArray("comments"), q);
            case "SocialFeed/DeleteSocialFeedPost": return posts.removeIf(p -> p.get("id").getAsInt() == num(q, "postId")
                    && p.get("appUserId").getAsInt() == num(q, "appUserId")) ? OK : err(404, "Post not found.");
            case "SocialFeed/PostSocialFeed": return savePost(new JsonObject(), json(body));
            case "SocialFeed/EditSocialFeed": return editPost(json(body));
            case "File/UploadFile": return upload(json(body));
            case "Product/GetProductTodaysHighlights": return data.get("products");
            // Any path ending in v3/search lands here, and no API key or OAuth credential is
            // checked, whereas the YouTube Data API refuses a search.list call that carries
            // neither.
            case "v3/search": return youtube(q);
            // Only screen_name picks the account here, so the user_id parameter that the Twitter
            // API also accepts is ignored, and, as for search below, no OAuth signature is
            // checked, though the Twitter API requires one.
            case "statuses/user_timeline.json": return tweets(t -> same(t.getAsJsonObject("user"), "screen_name", q.get("screen_name")), q);
            case "search/tweets.json": {
                JsonObject r = new JsonObject();
                // The whole query is matched as one substring, ignoring case and accents, whereas
                // Twitter search treats separate words as terms that each must match. The answer
                // holds only "statuses", without the "search_metadata" object that Twitter also
                // returns.
                r.add("statuses", tweets(t -> plain(str(t, "text")).contains(plain(q.get("q"))), q));
                return r;
            }
            default: return err(404, "No endpoint " + key);
        }
    }

    // ---- content ----

    private JsonObject updates(String kind, Map<String, String> q, Predicate<JsonObject> f) {
        LocalDateTime since = date(q.get("date"));
        JsonObject r = new JsonObject();
        r.addProperty("date", now());
        r.add("updates", page(filter(content.get(kind).values(), o -> !updated.get(kind + o.get("id")).isBefore(since) && f.test(o)), q));
        r.add("deletes", filter(deletes, d -> str(d, "objectType").equals(kind) && !date(str(d, "deletedAt")).isBefore(since)
                && (q.get("theme") == null || same(d, "objectSubtype", q.get("theme")))));
        return r;
    }

    private Object item(String kind, int id) {
        JsonObject o = content.get(kind).get(id);
        return o != null ? o : err(404, "Not found.");
    }

    /** A form answered in the app (the quiz) becomes an info of the given theme. */
    private Object postInfo(String theme, JsonObject body) {
        body.addProperty("id", ++nextId);
        body.addProperty("category", theme);
        body.addProperty("createdOn", now());
        body.addProperty("lastUpdate", now());
        content.get("Info").put(nextId, body);
        updated.put("Info" + nextId, date(now()));
        return OK;
    }

    /** Adds each ad's counted prints and clicks to its totals, kept apart from the ad as served (the app counts from 0). */
    private Object clicksAndViews(JsonObject body) {
        for (JsonElement e : body.getAsJsonArray("ads")) {
            JsonObject p = adTotals.computeIfAbsent(e.getAsJsonObject().get("id").getAsInt(), k -> new JsonObject());
            for (String k : new String[]{"numberOfPrints", "numberOfClicks"})
                p.addProperty(k, (p.has(k) ? p.get(k).getAsInt() : 0) + e.getAsJsonObject().get(k).getAsInt());
        }
        return OK;
    }

    // ---- comments, ratings, likes ----

    /** The approved comments of the item, and the asking user's own ones waiting for approval. */
    private JsonArray comments(String kind, int itemId, int userId) {
        JsonArray a = filter(comments, c -> is(c, kind, "ITEM_ID", itemId)
                && (c.get("APPROVED").getAsBoolean() || c.get("USER_ID").getAsInt() == userId));
        for (JsonElement e : a) author(e.getAsJsonObject());
        return a;
    }

    private Object postComment(String kind, JsonObject c) {
        if (content.get(kind).get(c.get("ITEM_ID").getAsInt()) == null) return err(404, "Not found.");
        c.addProperty("kind", kind);
        c.addProperty("ID", ++nextId);
        c.addProperty("CREATED_ON", now());
        c.add("APPROVED", data.getAsJsonObject("moderation").get("commentsApproved"));
        comments.add(c);
        return new JsonPrimitive(nextId);
    }

    /** Stars 1-5 set the user's rating of the item, 0 clears it; answers the stars kept. */
    private Object postRating(String kind, JsonObject r) {
        if (content.get(kind).get(r.get("ITEM_ID").getAsInt()) == null) return err(404, "Not found.");
        String k = kind + r.get("ITEM_ID") + "/" + r.get("USER_ID");
        r.addProperty("kind", kind);
        r.addProperty("LAST_UPDATED", now());
        author(r);
        if (r.get("RATING").getAsInt() == 0) ratings.remove(k);
        else ratings.put(k, r);
        return r.get("RATING");
    }

    private JsonObject report(String kind, int id) {
        JsonObject r = new JsonObject(), item = content.get(kind).get(id);
        r.addProperty("ITEM_ID", id);
        r.addProperty("AVERAGE_RATING", ratings.values().stream().filter(o -> is(o, kind, "ITEM_ID", id))
                .mapToInt(o -> o.get("RATING").getAsInt()).average().orElse(0));
        r.addProperty("TOTAL_LIKES", item != null && item.has("likes") ? item.get("likes").getAsInt() : 0);
        r.addProperty("TOTAL_COMMENTS", comments.stream().filter(c -> is(c, kind, "ITEM_ID", id) && c.get("APPROVED").getAsBoolean()).count());
        return r;
    }

    /** Answers the item's number of likes after the change. */
    private Object like(String kind, JsonObject b, boolean like) {
        int id = b.get("ITEM_ID").getAsInt(), user = b.get("USER_ID").getAsInt();
        JsonObject item = content.get(kind).get(id);
        if (item == null) return err(404, "Not found.");
        Set<Integer> s = likes.computeIfAbsent(kind + "/" + id, k -> new HashSet<>());
        if (like ? s.add(user) : s.remove(user))
            item.addProperty("likes", (item.has("likes") ? item.get("likes").getAsInt() : 0) + (like ? 1 : -1));
        return item.get("likes");
    }

    private JsonArray userLikes(String kind, int user) {
        JsonArray a = new JsonArray();
        likes.forEach((k, s) -> {
            if (k.startsWith(kind + "/") && s.contains(user)) {
                JsonObject o = new JsonObject();
                o.addProperty("ITEM_ID", Integer.parseInt(k.substring(kind.length() + 1)));
                a.add(o);
            }
        });
        return a;
    }

    // ---- users ----

    private Object register(JsonObject b) {
        String type = str(b, "loginType"), img = b.has("image") ? str(b, "image") : str(b, "picture");
        if (users.values().stream().anyMatch(u -> same(u, "email", str(b, "email")) && same(u, "loginType", type)))
            return err(400, "An App User already registered with that email address, with that login type.");
        JsonObject u = new JsonObject();
        int id = ++nextId;
        u.addProperty("id", id);
        u.addProperty("email", str(b, "email"));
        u.addProperty("guid", UUID.randomUUID().toString());
        u.addProperty("isPublic", false);
        u.addProperty("name", str(b, "name"));
        u.add("options", new JsonArray());
        u.addProperty("phoneNumber", "");
        u.addProperty("loginType", type);
        u.addProperty("image", img == null || img.isEmpty() || img.startsWith("http") ? img : saveFile(id + ".jpg", img));
        users.put(id, u);
        passwords.put(id, str(b, "password"));
        if (b.has("deviceToken") && !b.get("deviceToken").isJsonNull()) deviceToken(str(b, "deviceToken"), id);
        return u;
    }

    /** E-mail and password for the app's own accounts; a social network's account is made at its first login. */
    private Object login(JsonObject b) {
        String type = str(b, "loginType");
        JsonObject u = users.values().stream().filter(x -> same(x, "email", str(b, "email")) && same(x, "loginType", type))
                .findFirst().orElse(null);
        if (u == null) return "custom".equals(type) ? err(404, "App User not found.") : register(b);
        if ("custom".equals(type) && !passwords.get(u.get("id").getAsInt()).equals(str(b, "password"))) return err(401, "Invalid login.");
        if (b.has("deviceToken") && !b.get("deviceToken").isJsonNull()) deviceToken(str(b, "deviceToken"), u.get("id").getAsInt());
        return u;
    }

    /** user_hash is "1000:salt:key", the PBKDF2 (HMAC-SHA1) of the user's id followed by its guid. */
    private Object getUser(String hash, int id) {
        JsonObject u = users.get(id);
        if (u == null) return err(404, "App User not found.");
        try {
            String[] h = hash.split(":");
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(
                    (id + str(u, "guid")).toCharArray(), Base64.getDecoder().decode(h[1]), Integer.parseInt(h[0]), 192)).getEncoded();
            if (Base64.getEncoder().encodeToString(key).equals(h[2])) return u;
        } catch (Exception ignored) {
        }
        return err(401, "Invalid user hash.");
    }

    private Object updateUser(int id, JsonObject b) {
        JsonObject u = users.get(id);
        if (u == null) return err(404, "App User not found.");
        String[][] map = {{"Email", "email"}, {"Name", "name"}, {"PHONE", "phoneNumber"}, {"PICTURE", "image"}, {"IS_PUBLIC", "isPublic"}};
        for (String[] m : map) if (b.has(m[0])) u.add(m[1], b.get(m[0]));
        return u;
    }

    private Object updatePhoto(JsonObject b) {
        JsonObject u = users.get(b.get("id").getAsInt());
        if (u == null) return err(404, "App User not found.");
        u.addProperty("image", saveFile(++nextId + ".jpg", str(b, "image")));
        return u.get("image");
    }

    private Answer deviceToken(String token, int user) {
        JsonObject t = new JsonObject();
        t.addProperty("deviceToken", token);
        t.addProperty("appUserId", user);
        deviceTokens.put(token, t);
        return OK;
    }

    private Object report(Map<String, Set<Integer>> reports, JsonObject b) {
        Set<Integer> s = reports.computeIfAbsent(str(b, "deviceToken"), k -> new HashSet<>());
        for (JsonElement e : b.getAsJsonArray("notificationIds")) s.add(e.getAsInt());
        return OK;
    }

    private void author(JsonObject o) {
        JsonObject u = users.get(o.get("USER_ID").getAsInt());
        if (u == null) return;
        o.add("USER_NAME", u.get("name"));
        o.add("USER_IMAGE", u.get("image"));
    }

    // ---- posts wall ----

    private JsonObject post(int id) {
        return posts.stream().filter(p -> p.get("id").getAsInt() == id).findFirst().orElseThrow(() -> new RuntimeException("Post not found."));
    }

    /** Newest first, with the author's name and picture of now and whether the asking user likes it. */
    private JsonArray feed(Predicate<JsonObject> f, Map<String, String> q) {
        JsonArray a = new JsonArray();
        for (JsonElement e : page(filter(posts, f), q)) {
            JsonObject p = e.getAsJsonObject().deepCopy(), u = users.get(p.get("appUserId").getAsInt());
            p.add("appUserName", u == null ? null : u.get("name"));
            p.add("appUserPicture", u == null ? null : u.get("image"));
            JsonArray likers = p.remove("likers").getAsJsonArray();
            p.addProperty("likes", likers.size());
            p.addProperty("appUserLiked", q.get("appUserId") != null && likers.contains(new JsonPrimitive(num(q, "appUserId"))));
            a.add(p);
        }
        return a;
    }

    /** A new or edited post takes the text and pictures sent and waits for moderation as data.json says. */
    private Answer savePost(JsonObject p, JsonObject b) {
        if (!p.has("id")) {
            p.addProperty("id", ++nextId);
            p.add("appUserId", b.get("appUserId"));
            p.addProperty("createdAt", now());
            p.add("pictures", new JsonArray());
            p.add("likers", new JsonArray());
            p.add("comments", new JsonArray());
            posts.add(0, p);
        }
        p.add("text", b.get("text"));
        if (b.has("pictures")) p.add("pictures", b.get("pictures"));
        p.add("status", data.getAsJsonObject("moderation").get("postStatus"));
        return OK;
    }

    /** The author's new text, and a new photo ("photo") when one is sent. */
    private Object editPost(JsonObject b) {
        JsonObject p = post(b.get("id").getAsInt());
        if (p.get("appUserId").getAsInt() != b.get("appUserId").getAsInt()) return err(403, "Not the post's author.");
        if (b.has("photo")) {
            JsonObject pic = new JsonObject();
            pic.add("imageUrl", b.get("photo"));
            pic.add("thumbnailUrl", b.get("photo"));
            JsonArray a = new JsonArray();
            a.add(pic);
            b.add("pictures", a);
        }
        return savePost(p, b);
    }

    /** One endpoint for both: "like" true adds the user's like, false takes it away. */
    private Object likePost(JsonObject b) {
        JsonArray likers = post(b.get("postId").getAsInt()).getAsJsonArray("likers");
        likers.remove(b.get("appUserId"));
        if (b.get("like").getAsBoolean()) likers.add(b.get("appUserId"));
        return OK;
    }

    /** The newest comment first. */
    private Object commentPost(int postId, JsonObject b) {
        JsonObject u = users.get(b.get("appUserId").getAsInt()), c = new JsonObject();
        c.add("id", b.get("appUserId"));
        c.add("appUserName", u == null ? null : u.get("name"));
        c.add("appUserPicture", u == null ? null : u.get("image"));
        c.add("text", b.get("text"));
        c.addProperty("createdAt", now());
        JsonArray a = new JsonArray();
        a.add(c);
        a.addAll(post(postId).getAsJsonArray("comments"));
        post(postId).add("comments", a);
        return OK;
    }

    private JsonObject upload(JsonObject b) {
        String name = ++nextId + "_" + Path.of(str(b, "filename")).getFileName();
        JsonObject r = new JsonObject();
        r.addProperty("fileName", name);
        r.addProperty("fileUrl", saveFile(name, str(b, "file")));
        r.add("imageThumbnailUrl", r.get("fileUrl"));
        return r;
    }

    private String saveFile(String name, String base64) {
        files.put(name, Base64.getMimeDecoder().decode(base64));
        return "{base}/files/" + name;
    }

    // ---- YouTube Data API search.list: a channel's videos, pageToken being the index to go on from ----

    private JsonObject youtube(Map<String, String> q) {
        List<JsonObject> v = new ArrayList<>();
        for (JsonElement e : filter(data.getAsJsonArray("videos"), o -> same(o, "channelId", q.get("channelId")))) v.add(e.getAsJsonObject());
        // Any order other than "date", or none, keeps the videos in data.json's order, whereas
        // YouTube sorts search.list results by relevance when order is not given.
        if ("date".equals(q.get("order"))) v.sort(Comparator.comparing((JsonObject o) -> str(o, "publishedAt")).reversed());
        // maxResults is taken as given with no upper bound, whereas YouTube accepts at most 50. A
        // pageToken that is not a number fails in num and ends as a 400 here.
        int from = q.containsKey("pageToken") ? num(q, "pageToken") : 0, max = q.containsKey("maxResults") ? num(q, "maxResults") : 5;
        JsonObject r = new JsonObject();
        JsonArray items = new JsonArray();
        r.addProperty("kind", "youtube#searchListResponse");
        // Only nextPageToken is given: there is no prevPageToken on later pages and no pageInfo
        // with result counts, both of which YouTube's search.list response carries.
        if (from + max < v.size()) r.addProperty("nextPageToken", String.valueOf(from + max));
        for (JsonObject o : v.subList(Math.min(from, v.size()), Math.min(from + max, v.size()))) {
            JsonObject id = new JsonObject(), sn = new JsonObject(), th = new JsonObject(), url = new JsonObject(), it = new JsonObject();
            id.addProperty("kind", "youtube#video");
            id.add("videoId", o.get("videoId"));
            url.add("url", o.get("thumbnail"));
            // All three sizes share the same url object, so default, medium and high point at one
            // picture, whereas YouTube gives each size its own image URL, width and height.
            for (String s : new String[]{"default", "medium", "high"}) th.add(s, url);
            for (String s : new String[]{"publishedAt", "channelId", "title", "description", "channelTitle"}) sn.add(s, o.get(s));
            sn.add("thumbnails", th);
            it.addProperty("kind", "youtube#searchResult");
            it.add("id", id);
            it.add("snippet", sn);
            items.add(it);
        }
        r.add("items", items);
        return r;
    }

    // ---- Twitter API: the tweets that pass f, newest first, those after since_id, at most count ----

    private JsonArray tweets(Predicate<JsonObject> f, Map<String, String> q) {
        long since = q.containsKey("since_id") ? Long.parseLong(q.get("since_id")) : 0;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : tweets) if (t.get("id").getAsLong() > since && f.test(t)) found.add(t);
        found.sort(Comparator.comparingLong((JsonObject t) -> t.get("id").getAsLong()).reversed());
        JsonArray r = new JsonArray();
        // Both Twitter routes default to 20 and cap nothing. User_timeline's default of 20 matches
        // the Twitter API, but its search defaults to 15 and allows at most 100, and the timeline
        // allows at most 200.
        found.stream().limit(q.containsKey("count") ? num(q, "count") : 20).forEach(r::add);
        return r;
    }

    // ---- helpers ----

    /** OAuth password grant with the app's client name and password. */
    private Object token(Map<String, String> f) {
        JsonObject c = data.getAsJsonObject("client"), t = new JsonObject();
        if (!"password".equals(f.get("grant_type")) || !str(c, "username").equals(f.get("username")) || !str(c, "password").equals(f.get("password"))) {
            t.addProperty("error", "invalid_grant");
            return new Answer(400, t);
        }
        t.addProperty("access_token", UUID.randomUUID().toString());
        t.addProperty("token_type", "bearer");
        t.addProperty("expires_in", 86400);
        return t;
    }

    private static JsonArray page(JsonArray a, Map<String, String> q) {
        if (!q.containsKey("page") || !q.containsKey("records")) return a;
        int records = num(q, "records"), from = num(q, "page") * records;
        JsonArray r = new JsonArray();
        for (int i = from; i < Math.min(a.size(), from + records); i++) r.add(a.get(i));
        return r;
    }

    private static JsonArray filter(Iterable<? extends JsonElement> list, Predicate<JsonObject> f) {
        JsonArray a = new JsonArray();
        for (JsonElement e : list) if (f.test(e.getAsJsonObject())) a.add(e);
        return a;
    }

    /** A comment or rating of the given kind whose field holds id. */
    private static boolean is(JsonObject o, String kind, String field, int id) {
        return str(o, "kind").equals(kind) && o.get(field).getAsInt() == id;
    }

    /** Same text, ignoring case and accents (the app keeps themes without accents). */
    private static boolean same(JsonObject o, String field, String value) {
        return value != null && str(o, field) != null && plain(str(o, field)).equals(plain(value));
    }

    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static int num(Map<String, String> q, String k) {
        return Integer.parseInt(q.get(k));
    }

    private static Answer err(int code, String message) {
        return new Answer(code, new JsonPrimitive(message));
    }

    private static String now() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(FMT);
    }

    /** Reads the first 19 characters ("yyyy-MM-ddTHH:mm:ss"); none means from the start. */
    private static LocalDateTime date(String s) {
        return s == null || s.length() < 19 ? LocalDateTime.MIN : LocalDateTime.parse(s.substring(0, 19), FMT);
    }

    private static JsonObject json(String body) {
        return new JsonParser().parse(body).getAsJsonObject();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String p : s.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }

    private record Answer(int code, JsonElement body) {
    }
}
