// Replaces the app's backend (web_service/go.php on the shop's server), which cannot be had here.
// A small HTTP server on 127.0.0.1 (free port) for the start and the tests: it reads the JSON body POSTed to
// /web_service/go.php, dispatches on "method" and computes every answer from the seed data in
// stubs/server/seed.json and the in-memory tables below (users, orders, comments, likes, messages, files).
// GET /admin/... serves the uploaded files, and for a file name the seed names its blank stand-in beside the seed
// (blank.png for every picture, blank.pdf, blank.mp3); GET /maps/api/directions/json stands in for the Google
// Directions service (one straight step, haversine distance, duration at a fixed speed).
package grand.kreidie.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer {

    public static String seedPath = "stubs/server/seed.json";   // relative to the project root
    static final int PAGE = 20;                                  // page size of the paged lists
    static final double SPEED_KMH = 40;                          // directions stand-in

    public static JSONObject seed;
    // Tables the requests change (rows are JSON objects as stored; see the handlers for their keys).
    public static final List<JSONObject> users = new CopyOnWriteArrayList<JSONObject>();
    public static final List<JSONObject> orders = new CopyOnWriteArrayList<JSONObject>();
    public static final List<JSONObject> comments = new CopyOnWriteArrayList<JSONObject>();
    public static final List<JSONObject> messages = new CopyOnWriteArrayList<JSONObject>();  // chat
    public static final List<JSONObject> contacts = new CopyOnWriteArrayList<JSONObject>();  // send_message
    public static final List<JSONObject> codes = new CopyOnWriteArrayList<JSONObject>();     // send_code
    public static final Set<String> likes = ConcurrentHashMap.newKeySet();                   // "userId:postId"
    public static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>(); // path under admin/
    public static final List<String> requests = new CopyOnWriteArrayList<String>();          // methods, in order
    private static final Set<String> seedFiles = ConcurrentHashMap.newKeySet();               // file names in the seed

    private static final SecureRandom random = new SecureRandom();   // mailed codes
    private static final Object lock = new Object();   // one request at a time changes the tables
    private static HttpServer server;
    private static String baseUrl;

    /** Starts the server (fresh seed and tables) unless it runs; returns "http://127.0.0.1:<port>/". */
    public static synchronized String start() {
        if (server != null) return baseUrl;
        try {
            String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
            seed = new JSONObject(text);
            seedFiles.clear();
            Matcher names = Pattern.compile("\"([^\"/]+\\.(png|jpg|pdf|mp3))\"").matcher(text);
            while (names.find()) seedFiles.add(names.group(1));
            users.clear(); orders.clear(); comments.clear(); messages.clear(); contacts.clear(); codes.clear();
            likes.clear(); files.clear(); requests.clear();
            JSONArray seeded = seed.getJSONArray("comments");
            for (int i = 0; i < seeded.length(); i++) comments.add(new JSONObject(seeded.getJSONObject(i).toString()));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            return baseUrl;
        } catch (Exception e) {
            server = null;
            throw new RuntimeException("cannot start the shop server", e);
        }
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        baseUrl = null;
    }

    // ---------------------------------------------------------------- transport

    static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            if (path.equals("/web_service/go.php") && exchange.getRequestMethod().equals("POST")) {
                String answer = answer(new JSONObject(read(exchange.getRequestBody())));
                if (answer == null) {
                    code = 400;
                    answer = "unknown method";
                }
                body = answer.getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/admin/") && files.containsKey(path.substring(7))) {
                body = files.get(path.substring(7));
                type = contentType(path);
            } else if (path.startsWith("/admin/") && seedFiles.contains(path.substring(path.lastIndexOf('/') + 1))) {
                String blank = path.endsWith(".pdf") ? "blank.pdf" : path.endsWith(".mp3") ? "blank.mp3" : "blank.png";
                body = Files.readAllBytes(Paths.get(seedPath).resolveSibling(blank));
                type = contentType(blank);
            } else if (path.equals("/maps/api/directions/json")) {
                body = directions(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 400;
            body = ("bad request: " + e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static String contentType(String path) {
        String p = path.toLowerCase(Locale.US);
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    /** The body for one request to go.php, or null for an unknown method. */
    static String answer(JSONObject req) throws JSONException {
        synchronized (lock) {
            return dispatch(req);
        }
    }

    static String dispatch(JSONObject req) throws JSONException {
        String method = req.optString("method");
        requests.add(method);
        switch (method) {
            case "setting": return setting();
            case "login": return login(req);
            case "fake_account": return fakeAccount(req);
            case "register": return register(req);
            case "update_profile": return updateProfile(req);
            case "add_name": return addName(req);
            case "register_items": return seed.getJSONArray("register_fields").toString();
            case "send_code": return sendCode(req);
            case "main_page": return mainPage(req);
            case "items_and_random_items": return items(req, true);
            case "items": return items(req, false);
            case "search": return search(req);
            case "favourites": return itemList(req.optString("favourite"));
            case "baskets": return itemList(req.optString("basket"));
            case "event": return event(req);
            case "like": return like(req);
            case "comment_item": return commentItem(req);
            case "items_comments": return itemsComments(req);
            case "buy_now": return buyNow(req);
            case "orders": return orders(req);
            case "chat": return chat(req);
            case "branches": return branches(req);
            case "send_message": return sendMessage(req);
            case "faqs": return seed.getJSONArray("faqs").toString();
            case "partners": return seed.getJSONArray("partners").toString();
            case "said_about_us": return seed.getJSONArray("said_about_us").toString();
            case "notifications": return notifications(req);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- settings

    static String setting() throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("settings", new JSONArray().put(seed.getJSONObject("settings")));
        answer.put("banners", seed.getJSONArray("banners"));
        answer.put("menu", seed.getJSONArray("menu"));
        return answer.toString();
    }

    // ---------------------------------------------------------------- users

    /** A new user row from the request's keys (booleans of form check boxes stored as 1/0). */
    static JSONObject newUser(JSONObject req) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("id", nextId(users));
        user.put("name", "");
        user.put("phone", "");
        user.put("photo", "");
        setColumns(user, req, req.keys());
        user.put("active", req.optString("active", "1"));
        user.put("created", now());
        saveUpload(req, "files/profile/");
        return user;
    }

    static void setColumns(JSONObject user, JSONObject req, Iterator<String> keys) throws JSONException {
        while (keys.hasNext()) {
            String key = keys.next().trim();
            if (key.equals("method") || key.equals("cols") || key.startsWith("current_") || key.startsWith("file_")
                    || key.equals("id") || !req.has(key)) continue;
            Object value = req.get(key);
            if (value instanceof Boolean) value = (Boolean) value ? 1 : 0;
            user.put(key, key.equals("active") ? String.valueOf(value) : value);
        }
    }

    /** The user as the app reads it: a JSON array whose [0] is the row without its password. */
    static String userAnswer(JSONObject user) throws JSONException {
        JSONObject view = new JSONObject(user.toString());
        view.remove("password");
        return new JSONArray().put(view).toString();
    }

    static JSONObject user(int id) {
        for (JSONObject user : users) if (user.optInt("id") == id) return user;
        return null;
    }

    /** True when another user than `self` has this mail or phone. */
    static boolean used(String mail, String phone, JSONObject self) {
        for (JSONObject user : users) {
            if (user == self) continue;
            if (!mail.equals("") && mail.equalsIgnoreCase(user.optString("email"))) return true;
            if (!phone.equals("") && phone.equals(user.optString("phone"))) return true;
        }
        return false;
    }

    static String login(JSONObject req) throws JSONException {
        String who = req.optString("mail_phone");
        for (JSONObject user : users) {
            boolean known = !who.equals("") && (who.equalsIgnoreCase(user.optString("email")) || who.equals(user.optString("phone")));
            if (known && req.optString("password").equals(user.optString("password"))) {
                if (!req.optString("google_id").equals("")) user.put("google_id", req.optString("google_id"));
                return userAnswer(user);
            }
        }
        return "null";
    }

    /** One account per device id (its mail is <device id>@mail.com): made on the first call, found after. */
    static String fakeAccount(JSONObject req) throws JSONException {
        for (JSONObject user : users) {
            if (user.optString("email").equals(req.optString("email"))
                    && user.optString("device_id").equals(req.optString("device_id"))) return userAnswer(user);
        }
        JSONObject user = newUser(req);
        users.add(user);
        return userAnswer(user);
    }

    static String register(JSONObject req) throws JSONException {
        if (seed.getJSONObject("settings").optString("email_activation").equals("1")
                && !req.optString("code").equals(mailedCode(req.optString("email")))) return "wrong_code";
        if (used(req.optString("email"), req.optString("phone"), null)) return "used";
        users.add(newUser(req));
        return "ok";
    }

    static String updateProfile(JSONObject req) throws JSONException {
        JSONObject user = null;
        for (JSONObject u : users) {
            if (u.optString("email").equalsIgnoreCase(req.optString("current_mail"))
                    && u.optString("password").equals(req.optString("current_password"))) user = u;
        }
        if (user == null) return "wrong_user";
        if (used(req.optString("email"), req.optString("phone"), user)) return "used";
        List<String> cols = new ArrayList<String>();
        for (String col : req.optString("cols").split(",")) cols.add(col);
        setColumns(user, req, cols.iterator());
        if (saveUpload(req, "files/profile/")) user.put("photo", req.optString("photo"));
        return "good";
    }

    static String addName(JSONObject req) throws JSONException {
        JSONObject user = user(req.optInt("id"));
        if (user == null) return "0";
        user.put("name", req.optString("name"));
        user.put("photo", req.optString("photo"));
        return "1";
    }

    /** Makes a code and "mails" it: the codes table is the users' mailboxes. */
    static String sendCode(JSONObject req) throws JSONException {
        if (!validMail(req.optString("mail"))) return "0";
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.add(new JSONObject().put("mail", req.optString("mail")).put("code", code).put("created", now()));
        return "1";
    }

    /** The code mailed last to this address, or null. */
    static String mailedCode(String mail) {
        String code = null;
        for (JSONObject row : codes) if (row.optString("mail").equalsIgnoreCase(mail)) code = row.optString("code");
        return code;
    }

    // ---------------------------------------------------------------- items

    /** An item or post as every list parses it: the seed row, defaults for the optional keys, live counters. */
    static JSONObject item(JSONObject row) throws JSONException {
        JSONObject item = new JSONObject();
        String[] texts = {"url_ar", "url_en", "post_url", "post_file", "file_text_ar", "file_text_en",
                "url_text_ar", "url_text_en", "location_text_ar", "location_text_en"};
        for (String key : texts) item.put(key, "");
        item.put("sold", 0);
        item.put("kind", 0);
        item.put("price_after_disc", 0);
        item.put("comments_active", 1);
        item.put("likes_active", 1);
        item.put("location_active", "0");
        item.put("location_lat", 0);
        item.put("location_lng", 0);
        item.put("image_show", 0);
        Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("images")) item.put(key, row.get(key));
        }
        String id = String.valueOf(row.getInt("id"));
        item.put("comments_num", activeComments(id).size());
        item.put("likes_num", likeCount(id));
        return item;
    }

    static JSONObject findItem(String id) throws JSONException {
        JSONArray rows = seed.getJSONArray("items");
        for (int i = 0; i < rows.length(); i++) {
            if (String.valueOf(rows.getJSONObject(i).getInt("id")).equals(id.trim())) return rows.getJSONObject(i);
        }
        return null;
    }

    interface Filter {
        boolean accept(JSONObject row) throws JSONException;
    }

    /** The seed items that pass the filter (null = all), as the app reads them. */
    static List<JSONObject> select(Filter filter) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray rows = seed.getJSONArray("items");
        for (int i = 0; i < rows.length(); i++) {
            if (filter == null || filter.accept(rows.getJSONObject(i))) list.add(item(rows.getJSONObject(i)));
        }
        return list;
    }

    static JSONArray page(List<JSONObject> list, int from, int size) {
        JSONArray page = new JSONArray();
        for (int i = Math.max(from, 0); i < list.size() && page.length() < size; i++) page.put(list.get(i));
        return page;
    }

    static String mainPage(JSONObject req) throws JSONException {
        // the app sends post_active "0" to ask for posts (item type 0) and "1" for items (type 1)
        final int type = parseInt(req.optString("post_active"), 1);
        JSONObject answer = new JSONObject();
        answer.put("icons", seed.getJSONArray("icons"));
        answer.put("items", page(select(new Filter() {
            public boolean accept(JSONObject row) throws JSONException {
                return row.getInt("type") == type;
            }
        }), 0, parseInt(req.optString("limit"), 10)));
        return answer.toString();
    }

    static String items(JSONObject req, boolean withRandom) throws JSONException {
        final int category = req.optInt("category_id");
        JSONObject answer = new JSONObject();
        answer.put("items", page(select(new Filter() {
            public boolean accept(JSONObject row) throws JSONException {
                return row.getInt("category_id") == category;
            }
        }), req.optInt("from"), PAGE));
        if (withRandom) {
            // the other categories, shown above the list
            JSONArray random = new JSONArray();
            JSONArray categories = seed.getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                if (categories.getJSONObject(i).getInt("id") != category) random.put(categories.getJSONObject(i));
            }
            answer.put("random", random);
        }
        return answer.toString();
    }

    static String search(JSONObject req) throws JSONException {
        final String query = req.optString("query").trim().toLowerCase(Locale.ROOT);
        JSONObject answer = new JSONObject();
        answer.put("items", page(select(new Filter() {
            public boolean accept(JSONObject row) throws JSONException {
                if (query.equals("")) return false;
                for (String key : new String[]{"name_ar", "name_en", "details_ar", "details_en"}) {
                    if (row.optString(key).toLowerCase(Locale.ROOT).contains(query)) return true;
                }
                return false;
            }
        }), req.optInt("from"), PAGE));
        return answer.toString();
    }

    /** The known items of an id list "12,15," in its order (favourites, baskets). */
    static String itemList(String csv) throws JSONException {
        JSONArray list = new JSONArray();
        Set<String> ids = new LinkedHashSet<String>();
        for (String id : csv.split(",")) if (!id.trim().equals("")) ids.add(id.trim());
        for (String id : ids) {
            JSONObject row = findItem(id);
            if (row != null) list.put(item(row));
        }
        return list.toString();
    }

    static String event(JSONObject req) throws JSONException {
        JSONObject answer = new JSONObject();
        JSONArray event = new JSONArray();
        JSONArray slider = new JSONArray();
        JSONArray random = new JSONArray();
        final JSONObject row = findItem(req.optString("id"));
        if (row != null) {
            event.put(item(row));
            JSONArray images = row.optJSONArray("images");
            if (images == null) images = new JSONArray().put(row.getString("image"));
            for (int i = 0; i < images.length(); i++) slider.put(new JSONObject().put("image", images.getString(i)));
            random = page(select(new Filter() {
                public boolean accept(JSONObject other) throws JSONException {
                    return other.getInt("category_id") == row.getInt("category_id") && other.getInt("id") != row.getInt("id");
                }
            }), 0, 6);
        }
        answer.put("event", event);
        answer.put("slider", slider);
        answer.put("random", random);
        return answer.toString();
    }

    // ---------------------------------------------------------------- likes and comments

    static int likeCount(String postId) {
        int count = 0;
        for (String like : likes) if (like.endsWith(":" + postId)) count++;
        return count;
    }

    static String like(JSONObject req) throws JSONException {
        JSONObject row = findItem(req.optString("post_id"));
        if (row == null) return "server_error";
        String key = req.optInt("user_id") + ":" + row.getInt("id");
        if (likes.contains(key)) return "liked_before";
        likes.add(key);
        return "done";
    }

    /** The live comments of a post, newest first. */
    static List<JSONObject> activeComments(String postId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject comment : comments) {
            if (comment.optString("post_id").equals(postId) && comment.optInt("active") == 1) list.add(0, comment);
        }
        return list;
    }

    static String commentItem(JSONObject req) throws JSONException {
        JSONObject row = findItem(req.optString("post_id"));
        if (row == null) return "server_error";
        JSONObject comment = new JSONObject();
        comment.put("id", nextId(comments));
        comment.put("post_id", String.valueOf(row.getInt("id")));
        comment.put("user_id", req.optInt("user_id"));
        comment.put("name", req.optString("name"));
        comment.put("comment", req.optString("comment"));
        comment.put("active", req.optInt("active"));
        comment.put("created", now());
        comment.put("attach", "");
        if (req.optInt("comment_have_image") == 1 && !req.optString("image").equals("")) {
            files.put("files/comments/" + req.optString("image_name"), decode(req.optString("image")));
            comment.put("attach", req.optString("image_name"));
        }
        comments.add(comment);
        return "done";
    }

    static String itemsComments(JSONObject req) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray page = page(activeComments(req.optString("post_id").trim()), req.optInt("from"), PAGE);
        for (int i = 0; i < page.length(); i++) {
            JSONObject comment = page.getJSONObject(i);
            list.put(new JSONObject().put("id", comment.getInt("id")).put("name", comment.getString("name"))
                    .put("comment", comment.getString("comment")).put("created", comment.getString("created"))
                    .put("attach", comment.getString("attach")));
        }
        return list.toString();
    }

    // ---------------------------------------------------------------- orders

    /** Stores the basket as an order; "1" when every id is known and every count a number. */
    static String buyNow(JSONObject req) throws JSONException {
        String[] ids = req.optString("items").split(",");
        String[] counts = req.optString("count").split(",");
        String[] notes = req.optString("comments").split(",");
        JSONArray lines = new JSONArray();
        double total = 0;
        double quantity = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].trim().equals("")) continue;
            JSONObject row = findItem(ids[i]);
            if (row == null || i >= counts.length) return "0";
            double count;
            try {
                count = Double.parseDouble(counts[i].trim());
            } catch (NumberFormatException e) {
                return "0";
            }
            double price = row.optDouble("price_after_disc", 0) != 0 ? row.getDouble("price_after_disc") : row.getDouble("price");
            lines.put(new JSONObject().put("item_id", row.getInt("id")).put("count", count).put("price", price)
                    .put("comment", i < notes.length ? notes[i] : "null"));
            total += count * price;
            quantity += count;
        }
        if (lines.length() == 0) return "0";
        JSONObject order = new JSONObject();
        order.put("id", nextId(orders));
        order.put("user_id", req.optInt("user_id"));
        order.put("items", req.optString("items"));
        order.put("count", req.optString("count"));
        order.put("comments", req.optString("comments"));
        order.put("lines", lines);
        order.put("total_price", total);
        order.put("quantity", quantity);
        order.put("note", req.optString("note"));
        order.put("address", req.optString("address"));
        order.put("lat", req.optString("lat"));
        order.put("longt", req.optString("longt"));
        order.put("status", req.optInt("status", 1));
        order.put("created", now());
        orders.add(order);
        return "1";
    }

    static String orders(JSONObject req) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray statuses = seed.getJSONArray("order_statuses");
        for (int i = orders.size() - 1; i >= 0; i--) {
            JSONObject order = orders.get(i);
            if (order.getInt("user_id") != req.optInt("user_id")) continue;
            JSONObject status = statuses.getJSONObject(0);
            for (int j = 0; j < statuses.length(); j++) {
                if (statuses.getJSONObject(j).getInt("id") == order.getInt("status")) status = statuses.getJSONObject(j);
            }
            list.put(new JSONObject().put("id", order.getInt("id")).put("total_price", number(order.getDouble("total_price")))
                    .put("created", order.getString("created")).put("status", status.getInt("id"))
                    .put("status_name_ar", status.getString("name_ar")).put("status_name_en", status.getString("name_en"))
                    .put("status_color", status.getString("color")).put("items", order.getString("items"))
                    .put("count", order.getString("count")).put("comments", order.getString("comments"))
                    .put("note", order.getString("note")).put("address", order.getString("address")));
        }
        return list.toString();
    }

    // ---------------------------------------------------------------- chat, contact, lists

    static String chat(JSONObject req) throws JSONException {
        JSONObject message = new JSONObject(req.toString());
        message.remove("method");
        message.remove("file_data");
        message.put("id", nextId(messages));
        message.put("created", now());
        saveUpload(req, "files/chat/");
        messages.add(message);
        return "ok";
    }

    static String sendMessage(JSONObject req) throws JSONException {
        if (!req.optString("email").equals("") && !validMail(req.optString("email"))) return "wrong_mail";   // mail or phone
        JSONObject message = new JSONObject(req.toString());
        message.remove("method");
        message.put("id", nextId(contacts));
        message.put("created", now());
        contacts.add(message);
        return "sent";
    }

    static String branches(JSONObject req) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray rows = seed.getJSONArray("branches");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optInt("active", 1) == req.optInt("active", 1)) list.put(rows.getJSONObject(i));
        }
        return list.toString();
    }

    /** Notifications for everyone (send_to 1) or for the asked group (2 guests, 3 members), newest first. */
    static String notifications(JSONObject req) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray rows = seed.getJSONArray("notifications");
        for (int i = 0; i < rows.length(); i++) {
            int sendTo = rows.getJSONObject(i).getInt("send_to");
            if (sendTo == 1 || sendTo == req.optInt("send_to")) list.add(rows.getJSONObject(i));
        }
        return page(list, req.optInt("from"), PAGE).toString();
    }

    // ---------------------------------------------------------------- directions stand-in

    static String directions(String query) throws Exception {
        double[] from = null;
        double[] to = null;
        // Every parameter other than origin and destination is ignored, the key and travel mode
        // among them. The real Directions service refuses a request that lacks a valid key.
        for (String part : (query == null ? "" : query).split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length < 2) continue;
            String[] latLng = URLDecoder.decode(pair[1], "UTF-8").split(",");
            // Only a "lat,lng" pair is read for origin and destination. A place name or address,
            // which the real service accepts, fails to parse here, and serve then answers 400
            // instead of a directions status.
            if (pair[0].equals("origin")) from = new double[]{Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())};
            if (pair[0].equals("destination")) to = new double[]{Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())};
        }
        if (from == null || to == null) return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray()).toString();
        // Any two coordinates get an OK route here, even where no road could join them; the real
        // service answers ZERO_RESULTS in that case.
        double meters = haversine(from, to);
        long seconds = Math.round(meters / (SPEED_KMH * 1000 / 3600));
        JSONObject distance = new JSONObject().put("text", distanceText(meters)).put("value", Math.round(meters));
        JSONObject duration = new JSONObject().put("text", durationText(seconds)).put("value", seconds);
        // The single step carries only end_location, and the leg has no end_location or addresses.
        // Real steps also give start_location, distance, duration, instructions and an encoded
        // polyline.
        JSONObject step = new JSONObject().put("end_location", latLng(to));
        JSONObject leg = new JSONObject().put("distance", distance).put("duration", duration)
                .put("start_location", latLng(from)).put("steps", new JSONArray().put(step));
        // The route lacks the overview_polyline, bounds and summary that routes from the real
        // service carry.
        JSONObject route = new JSONObject().put("legs", new JSONArray().put(leg));
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route)).toString();
    }

    static JSONObject latLng(double[] point) throws JSONException {
        return new JSONObject().put("lat", point[0]).put("lng", point[1]);
    }

    static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static String distanceText(double meters) {
        if (meters < 1000) return Math.round(meters) + " m";
        return String.format(Locale.US, "%.1f km", meters / 1000);
    }

    static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        String mins = (minutes % 60) + ((minutes % 60) == 1 ? " min" : " mins");
        if (minutes < 60) return mins;
        // Hours are never folded into days here: 1560 minutes gives 1560 % 60 = 0 and 26 hours, so
        // the text reads "26 hours". The real service counts days in long durations.
        long hours = minutes / 60;
        return hours + (hours == 1 ? " hour" : " hours") + (minutes % 60 == 0 ? "" : " " + mins);
    }

    // ---------------------------------------------------------------- helpers

    /** Stores the request's base64 "file_data" as <dir><file_name>; false when there is none. */
    static boolean saveUpload(JSONObject req, String dir) {
        if (req.optString("file_data").equals("") || req.optString("file_name").equals("")) return false;
        files.put(dir + req.optString("file_name"), decode(req.optString("file_data")));
        return true;
    }

    static byte[] decode(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    static int nextId(List<JSONObject> table) {
        int id = 0;
        for (JSONObject row : table) id = Math.max(id, row.optInt("id"));
        return id + 1;
    }

    static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean validMail(String mail) {
        return mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static String number(double value) {
        value = Math.round(value * 100) / 100.0;
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
