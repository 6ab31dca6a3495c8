package welsavio.com.bubblebathcarwash;

/*
 * Stand-in for the car wash server, which can't be had here: an HTTP server on 127.0.0.1 that keeps
 * users, sessions and bought plans in memory and answers the four endpoints the app calls.
 * payment.json stands in for a card payment service: it declines until a test calls acceptPayments().
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerStandIn {
    final HttpServer server;
    final Map<String, JSONObject> users = new HashMap<>(), sessions = new HashMap<>();
    boolean acceptPayments;

    public ServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public synchronized void acceptPayments() {
        acceptPayments = true;
    }

    public synchronized JSONObject user(String username) {
        return users.get(username);
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject user = sessions.get(exchange.getRequestHeaders().getFirst("token"));
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        JSONObject answer;
        try {
            JSONObject body = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            if (path.endsWith("/register.json")) {
                String username = body.getString("username");
                if (users.containsKey(username)) {
                    answer = error("The username " + username + " is already taken");
                } else {
                    users.put(username, body.put("id", users.size() + 1));
                    answer = session(body);
                }
            } else if (path.endsWith("/login.json")) {
                JSONObject known = users.get(body.getString("username"));
                answer = known != null && known.getString("password").equals(body.getString("password"))
                        ? session(known) : error("Wrong username or password");
            } else if (user == null) {
                answer = error("Unknown or missing token");
            } else if (path.endsWith("/user.json")) {
                JSONArray plans = new JSONArray();
                if (user.has("plan_name")) {
                    plans.put(new JSONObject().put("code", user.get("code")).put("plan_name", user.get("plan_name")).put("is_expired", false));
                }
                answer = new JSONObject().put("success", true).put("response", plans);
            } else if (!acceptPayments) {
                answer = error("The payment was declined");
            } else {
                user.put("plan_name", body.getString("plan")).put("code", UUID.randomUUID().toString().substring(0, 8));
                answer = new JSONObject().put("success", true);
            }
        } catch (JSONException e) {
            throw new IOException(e); // a body the app never sends: the connection closes unanswered
        }
        byte[] bytes = answer.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    JSONObject session(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return new JSONObject().put("success", true).put("response", new JSONObject().put("id", user.get("id"))
                .put("access_token", token).put("is_subscribed", user.has("plan_name") ? 1 : 0).put("is_admin", 0));
    }

    static JSONObject error(String description) throws JSONException {
        return new JSONObject().put("success", false).put("error", new JSONObject().put("description", description));
    }
}
