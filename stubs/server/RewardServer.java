package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the reward server, which is not to be had: it runs in-process on loopback and
 * answers from a JSON file (the app key and secret, achievements, leaderboards and their rewards,
 * a session reward, promos and the notification layout) and from the requests it gets. Addresses in
 * the file that start with "/" are its own. Each request is printed and kept in requests.
 */
public final class RewardServer implements HttpHandler
{
    public final JSONObject data;
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    private final File folder;
    private final HttpServer http;
    private String token;

    public RewardServer(String file) throws IOException, JSONException
    {
        folder = new File(file).getAbsoluteFile().getParentFile();
        data = new JSONObject(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this);
        http.start();
    }

    public String address()
    {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = new TreeMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String line = exchange.getRequestMethod() + " " + path + " " + fields;
        System.out.println("server: " + line);
        requests.add(line);
        try {
            answer(exchange, path, fields);
        } catch (JSONException e) {
            send(exchange, 500, message(e.toString()));
        }
    }

    private void answer(HttpExchange exchange, String path, Map<String, String> fields) throws IOException, JSONException
    {
        JSONObject layout = data.optJSONObject("notification");
        if (exchange.getRequestMethod().equals("GET")) {
            if (path.equals("/notification") && layout != null) {
                send(exchange, 200, own(layout, "background"));
            } else if (layout != null && path.equals(layout.optString("background"))) {
                byte[] image = Files.readAllBytes(new File(folder, path).toPath());
                exchange.sendResponseHeaders(200, image.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(image);
                }
            } else {
                send(exchange, 404, message("Not found: " + path));
            }
            return;
        }
        if (!data.optString("app_key").equals(fields.get("app_key"))
                || !data.optString("app_secret").equals(fields.get("app_secret"))) {
            send(exchange, 401, message("Invalid app key or secret"));
        } else if (path.equals("/session/start")) {
            token = UUID.randomUUID().toString();
            JSONObject session = new JSONObject()
                    .put("session_token", token)
                    .put("achievements", states(data.optJSONArray("achievements")))
                    .put("leaderboards", states(data.optJSONArray("leaderboards")))
                    .put("notification_id", (layout == null) ? JSONObject.NULL : layout.optString("id"));
            JSONObject reward = data.optJSONObject("session_reward");
            if (reward != null) session.put("reward", own(reward, "url", "notification_url"));
            send(exchange, 200, session);
        } else if (token == null || !token.equals(fields.get("session_token"))) {
            send(exchange, 401, message("Invalid session token"));
        } else if (path.equals("/session/end")) {
            token = null;
            send(exchange, 200, new JSONObject());
        } else if (path.equals("/achievement/unlock")) {
            unlock(exchange, data.optJSONArray("achievements"), fields.get("achievement_id"));
        } else if (path.equals("/leaderboard/save")) {
            unlock(exchange, data.optJSONArray("leaderboards"), fields.get("leaderboard_id"));
        } else if (path.equals("/promos")) {
            send(exchange, 200, new JSONObject().put("promos", data.optJSONArray("promos")));
        } else if (path.equals("/notification") && layout != null) {
            send(exchange, 200, own(layout, "background"));
        } else if (path.equals("/location") || path.equals("/user_info")) {
            send(exchange, 200, new JSONObject());
        } else {
            send(exchange, 404, message("Not found: " + path));
        }
    }

    // The first unlock of an achievement, or the first score of a leaderboard, gets its reward.
    private void unlock(HttpExchange exchange, JSONArray items, String id) throws IOException, JSONException
    {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.optString("id").equals(id)) continue;
            JSONObject answer = new JSONObject();
            JSONObject reward = item.optJSONObject("reward");
            if (!item.optBoolean("unlocked") && reward != null) answer.put("reward", own(reward, "url", "notification_url"));
            item.put("unlocked", true);
            send(exchange, 200, answer);
            return;
        }
        send(exchange, 404, message("Unknown id: " + id));
    }

    private static JSONArray states(JSONArray items) throws JSONException
    {
        JSONArray states = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            states.put(new JSONObject().put("id", item.optString("id")).put("unlocked", item.optBoolean("unlocked")));
        }
        return states;
    }

    // A copy whose addresses under the given keys point at this server.
    private JSONObject own(JSONObject object, String... keys) throws JSONException
    {
        JSONObject copy = new JSONObject(object.toString());
        for (String key : keys) {
            if (copy.optString(key).startsWith("/")) copy.put(key, address() + copy.optString(key));
        }
        return copy;
    }

    private static JSONObject message(String text)
    {
        return new JSONObject(Collections.singletonMap("message", text));
    }

    private static void send(HttpExchange exchange, int code, JSONObject json) throws IOException
    {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
