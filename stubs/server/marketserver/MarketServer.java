/*
 * Stand-in for the marketplace server the app talks to, which can't be had here: a small working
 * replacement on the JDK's HTTP server. Its state lives in memory, loaded from seed.json beside
 * this file; each action of the app is answered from the request and that state. It answers HTTP
 * 200 with JSON always, reads parameters from the query and a form body alike, and serves the
 * placeholder images under images/ whose URLs it hands out.
 */
package marketserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketServer {

    /** One action of the API: answers a request with a JSONObject or JSONArray. */
    interface Action {
        Object answer(Request request) throws Exception;
    }

    /** The parameters of one call, from the query and the form body, and the user its key names. */
    static class Request {
        final Map<String, List<String>> params = new HashMap<>();
        JSONObject user;

        String get(String name) {
            List<String> values = params.get(name);
            return values == null ? "" : values.get(0);
        }

        List<String> all(String name) {
            List<String> values = params.get(name);
            return values == null ? new ArrayList<>() : values;
        }

        int getInt(String name, int fallback) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    final JSONObject state;
    final Map<String, Action> actions = new HashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    private final HttpServer http;
    private int nextKey = 1;

    private MarketServer(int port) throws IOException {
        try {
            state = new JSONObject(read(MarketServer.class.getResourceAsStream("seed.json")));
            // The seed dates feedback in days before today, so the 1, 6 and 12-month figures stay current.
            for (JSONObject feedback : Catalogue.list(this, "feedback")) {
                feedback.put("date", LocalDate.now().minusDays(feedback.getInt("days_ago")) + " 12:00");
            }
        } catch (JSONException e) {
            throw new IOException("seed.json", e);
        }
        Catalogue.register(this);
        Sellers.register(this);
        Accounts.register(this);
        Trade.register(this);
        Messages.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/index.php", this::api);
        http.createContext("/images/", this::image);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static MarketServer start(int port) throws IOException {
        MarketServer server = new MarketServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** Has the action answer with what the change makes of its answer, as a faulty server would (tests). */
    public void alter(String action, java.util.function.UnaryOperator<String> change) {
        Action original = actions.get(action);
        actions.put(action, request -> change.apply(String.valueOf(original.answer(request))));
    }

    /** The URL the app puts its parameters after, as Constants.getApiUrl() gives it. */
    public String apiUrl() {
        return baseUrl() + "index.php?";
    }

    String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The URL of a placeholder image under images/. */
    String imageUrl(String name) {
        return baseUrl() + "images/" + name;
    }

    /** Hands out a new key for the user; later calls send it as c. */
    String newKey(JSONObject user) throws JSONException {
        String key = "k" + (nextKey++) + "u" + user.getInt("user_id");
        sessions.put(key, user.getInt("user_id"));
        return key;
    }

    /** The element of a state array whose field equals the value, compared as text, or null. */
    JSONObject find(String collection, String field, Object value) throws JSONException {
        JSONArray array = state.getJSONArray(collection);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            if (o.has(field) && o.get(field).toString().equals(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    JSONObject user(Object userId) throws JSONException {
        return find("users", "user_id", userId);
    }

    static JSONObject pt(String text) {
        return new JSONObject(Map.of("pt", text, "en", text));
    }

    static JSONObject ok(String reason) {
        return new JSONObject(Map.of("status", "ok", "reason", pt(reason)));
    }

    static JSONObject failed(String reason) {
        return new JSONObject(Map.of("status", "failed", "reason", pt(reason)));
    }

    private void api(HttpExchange exchange) throws IOException {
        Request request = new Request();
        parse(exchange.getRequestURI().getRawQuery(), request);
        parse(read(exchange.getRequestBody()), request);
        Object answer;
        try {
            synchronized (this) {
                Integer userId = sessions.get(request.get("c"));
                request.user = userId == null ? null : user(userId);
                Action action = actions.get(request.get("action"));
                answer = action == null ? failed("Ação desconhecida") : action.answer(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = failed("Erro no servidor: " + e);
        }
        send(exchange, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        InputStream in = name.contains("/") ? null : MarketServer.class.getResourceAsStream("images/" + name);
        if (in == null) {
            byte[] body = failed("Imagem não encontrada").toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            return;
        }
        send(exchange, "image/png", in.readAllBytes());
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String text, Request request) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            request.params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
