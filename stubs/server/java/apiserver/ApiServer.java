/*
 * Stand-in for the app's API server (the real one is not available here): a small working HTTP
 * server for http://<host>/api/v1/ with its data in stubs/server/data.json and its images in
 * stubs/server/media. It checks credentials and the Basic token (401 without a known one), filters
 * rewards by category, name, newest, top (most redeemed) and distance, pages them 20 at a time,
 * stores redeems in memory, and answers password resets for known emails.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static final String API = "/api/v1/";
    private static final int PAGE_SIZE = 20;
    private static final Path DIR = Paths.get("stubs", "server");
    private static final Pattern REDEEM_PATH = Pattern.compile(API + "redeem_reward/(\\d+)/?");

    private HttpServer server;
    private final JsonObject data;

    public ApiServer(int port) throws IOException {
        data = JsonParser.parseString(Files.readString(DIR.resolve("data.json"))).getAsJsonObject();
        serve(port);
    }

    /** Serves again after stop(), on the same port and with the redeems made, as a real server keeps its data. */
    public void restart() throws IOException {
        serve(getPort());
    }

    private void serve(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        Matcher redeem_path = REDEEM_PATH.matcher(path);
        try {
            if (path.startsWith("/media/")) {
                Path file = DIR.resolve("media").resolve(Paths.get(path).getFileName().toString());
                if (Files.isRegularFile(file))
                    send(ex, 200, "image/png", Files.readAllBytes(file));
                else
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(API + "test_login/")) {
                boolean ok = signIn(query.get("email"), query.get("password")) != null;
                json(ex, 200, objects(result(ok, "El correo o la contraseña no son válidos.")));
            } else if (path.equals(API + "password_reset/")) {
                json(ex, 200, objects(result(findUser(query.get("email")) != null, "No hay una cuenta con ese correo.")));
            } else {
                JsonObject user = authorized(ex);
                if (user == null)
                    json(ex, 401, error("Credenciales no válidas."));
                else if (path.equals(API + "user_info/"))
                    json(ex, 200, objects(userInfo(user)));
                else if (path.equals(API + "reward/"))
                    json(ex, 200, rewards(query));
                else if (path.equals(API + "redeem_reward/") && ex.getRequestMethod().equals("POST"))
                    redeem(ex, parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                else if (redeem_path.matches()) {
                    JsonObject redeem = findById(data.getAsJsonArray("redeems"), Integer.parseInt(redeem_path.group(1)));
                    json(ex, redeem != null ? 200 : 404, redeem != null ? redeem : error("No existe."));
                } else
                    json(ex, 404, error("No existe."));
            }
        } catch (RuntimeException e) {
            json(ex, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private JsonObject rewards(Map<String, String> query) {
        List<JsonObject> list = new ArrayList<>();
        String category = query.get("reward_category");
        String name = query.get("name__icontains");
        double[] center = null;
        double radius = Double.parseDouble(query.getOrDefault("radius", "0"));
        if (query.containsKey("location")) {
            String[] ll = query.get("location").split(",");
            center = new double[]{Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
        }
        for (JsonElement e : data.getAsJsonArray("rewards")) {
            JsonObject r = e.getAsJsonObject();
            if (category != null && !r.get("reward_category_id").getAsString().equals(category))
                continue;
            if (name != null && !r.get("name").getAsString().toLowerCase().contains(name.toLowerCase()))
                continue;
            if (center != null && !near(r, center, radius))
                continue;
            list.add(r);
        }
        if ("-created".equals(query.get("order_by")))
            list.sort(Comparator.comparing((JsonObject r) -> r.get("created").getAsString()).reversed());
        if ("true".equals(query.get("top")))
            list.sort(Comparator.comparingInt((JsonObject r) -> -redeemCount(r.get("id").getAsInt())));

        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        JsonArray page = new JsonArray();
        list.stream().skip(offset).limit(PAGE_SIZE).forEach(page::add);

        JsonObject meta = new JsonObject();
        meta.addProperty("total_count", list.size());
        if (offset + PAGE_SIZE < list.size()) {
            query.put("offset", String.valueOf(offset + PAGE_SIZE));
            StringBuilder next = new StringBuilder(API + "reward/?");
            query.forEach((k, v) -> next.append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)).append('&'));
            meta.addProperty("next", next.substring(0, next.length() - 1));
        } else
            meta.add("next", JsonNull.INSTANCE);

        JsonObject res = new JsonObject();
        res.add("meta", meta);
        res.add("objects", page);
        return res;
    }

    private void redeem(HttpExchange ex, Map<String, String> form) throws IOException {
        JsonObject reward = findById(data.getAsJsonArray("rewards"), Integer.parseInt(form.get("reward_id")));
        if (reward == null) {
            json(ex, 400, error("No existe el beneficio."));
            return;
        }
        JsonArray places = reward.getAsJsonArray("locations");
        int location_id = Integer.parseInt(form.getOrDefault("location_id", "0"));
        if (places.size() > 0 && findById(places, location_id) == null) {
            json(ex, 400, error("No existe el lugar."));
            return;
        }
        JsonArray redeems = data.getAsJsonArray("redeems");
        JsonObject redeem = new JsonObject();
        int id = redeems.size() + 1;
        redeem.addProperty("id", id);
        redeem.addProperty("reward_id", reward.get("id").getAsInt());
        if (places.size() > 0)
            redeem.addProperty("location_id", location_id);
        redeem.addProperty("email", form.get("email"));
        redeem.addProperty("created", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()));
        redeems.add(redeem);

        ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + API + "redeem_reward/" + id);
        json(ex, 201, redeem);
    }

    private JsonObject authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic "))
            return null;
        String[] credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return credentials.length == 2 ? signIn(credentials[0], credentials[1]) : null;
    }

    /** The user with this email and password, or null. */
    private JsonObject signIn(String email, String password) {
        JsonObject user = findUser(email);
        return user != null && user.get("password").getAsString().equals(password) ? user : null;
    }

    private static boolean near(JsonObject reward, double[] center, double radius_km) {
        for (JsonElement e : reward.getAsJsonArray("locations")) {
            JsonObject l = e.getAsJsonObject();
            double lat1 = Math.toRadians(center[0]), lat2 = Math.toRadians(l.get("latitude").getAsDouble());
            double dlat = lat2 - lat1, dlon = Math.toRadians(l.get("longitude").getAsDouble() - center[1]);
            double a = Math.pow(Math.sin(dlat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dlon / 2), 2);
            if (2 * 6371 * Math.asin(Math.sqrt(a)) <= radius_km)
                return true;
        }
        return false;
    }

    private int redeemCount(int reward_id) {
        int n = 0;
        for (JsonElement e : data.getAsJsonArray("redeems"))
            if (e.getAsJsonObject().get("reward_id").getAsInt() == reward_id)
                n++;
        return n;
    }

    private JsonObject findUser(String email) {
        for (JsonElement e : data.getAsJsonArray("users"))
            if (e.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(String.valueOf(email)))
                return e.getAsJsonObject();
        return null;
    }

    private static JsonObject findById(JsonArray array, int id) {
        for (JsonElement e : array)
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    private static JsonObject userInfo(JsonObject user) {
        JsonObject info = user.deepCopy();
        info.remove("password");
        return info;
    }

    private static JsonObject result(boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        if (!success)
            o.addProperty("message", message);
        return o;
    }

    private static JsonObject objects(JsonObject object) {
        JsonArray array = new JsonArray();
        array.add(object);
        JsonObject o = new JsonObject();
        o.add("objects", array);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty())
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return map;
    }

    private static void json(HttpExchange ex, int code, JsonObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (var out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
