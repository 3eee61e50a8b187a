// Stand-in for the sharing SDK's server (the service co.garlador.garlador.ApiClient talks to), which
// can't be had. Runs and tests start it on 127.0.0.1 and point the SDK at it through GarladorConfig's
// base URL (the "garlador.baseUrl" setting). It keeps users, shares, media, events and debug data in
// memory, and turns an opened share link into the two share-opened notifications.
package garlador.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GarladorServer {
    /** User ids have this length, so that "userId + shareId" referral ids split (see ReferralCodeFactory). */
    private static final int USER_ID_LENGTH = 16;

    private final HttpServer http;
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, JsonObject> shares = new HashMap<>();
    private final Map<String, String> shareOwners = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> debugData = new ArrayList<>();
    private final Map<String, JsonArray> notifications = new HashMap<>();

    private GarladorServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/v1/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static GarladorServer start(int port) throws IOException {
        return new GarladorServer(port);
    }

    public static void main(String[] args) throws IOException {
        GarladorServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-Dgarlador.baseUrl=" + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized JsonObject share(String shareId) {
        return shares.get(shareId);
    }

    public synchronized byte[] media(String name) {
        return media.get(name);
    }

    public synchronized List<JsonObject> debugData() {
        return new ArrayList<>(debugData);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String key = exchange.getRequestHeaders().getFirst("X-Garlador-Key");
        String install = exchange.getRequestHeaders().getFirst("X-Garlador-Install");
        String path = exchange.getRequestURI().getPath();
        JsonObject answer = new JsonObject();
        int status = 200;
        synchronized (this) {
            if (key == null || key.isEmpty() || install == null) {
                status = 401;
            } else {
                String user = users.computeIfAbsent(install,
                        i -> UUID.randomUUID().toString().replace("-", "").substring(0, USER_ID_LENGTH));
                if (path.equals("/v1/sync")) {
                    answer.addProperty("userId", user);
                    answer.addProperty("serverTime", System.currentTimeMillis());
                    answer.addProperty("simpleSharing", true);
                    answer.add("behaviors", new JsonArray());
                    answer.add("notifications", takeNotifications(user));
                } else if (path.equals("/v1/shares")) {
                    JsonObject request = parse(body).getAsJsonObject();
                    JsonObject share = request.getAsJsonObject("share");
                    share.addProperty("isSubmitted", true);
                    shares.put(request.get("shareId").getAsString(), share);
                    shareOwners.put(request.get("shareId").getAsString(), user);
                } else if (path.equals("/v1/shares/fetch")) {
                    JsonArray found = new JsonArray();
                    for (JsonElement id : parse(body).getAsJsonObject().getAsJsonArray("ids")) {
                        if (user.equals(shareOwners.get(id.getAsString()))) {
                            found.add(shares.get(id.getAsString()));
                        }
                    }
                    answer.add("shares", found);
                    answer.add("notifications", takeNotifications(user));
                } else if (path.startsWith("/v1/media/")) {
                    media.put(path.substring("/v1/media/".length()), body);
                } else if (path.equals("/v1/events")) {
                    for (JsonElement event : parse(body).getAsJsonArray()) {
                        event.getAsJsonObject().addProperty("userId", user);
                        events.add(event.getAsJsonObject());
                        if ("link-clicked".equals(event.getAsJsonObject().get("event").getAsString())) {
                            linkClicked(user, event.getAsJsonObject());
                        }
                    }
                } else if (path.equals("/v1/debug")) {
                    debugData.add(parse(body).getAsJsonObject());
                } else {
                    status = 404;
                }
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A link of a share was opened by user: the share is opened, and both sides hear of it. */
    private void linkClicked(String user, JsonObject event) {
        JsonObject data = event.getAsJsonObject("data");
        JsonElement referrer = data.get("referrer");
        if (referrer == null || referrer.getAsString().length() <= USER_ID_LENGTH) {
            return;
        }
        String shareId = referrer.getAsString().substring(USER_ID_LENGTH);
        String sender = shareOwners.getOrDefault(shareId, referrer.getAsString().substring(0, USER_ID_LENGTH));
        JsonObject share = shares.get(shareId);
        String now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        if (share != null) {
            share.addProperty("state", "opened");
            share.addProperty("updatedAt", now);
        }
        boolean firstSession = data.get("firstSession").getAsBoolean();
        notify(sender, "SENT_SHARE_OPENED", "receiverUserId", user, firstSession, share, now);
        notify(user, "RECEIVED_SHARE_OPENED", "senderUserId", sender, firstSession, share, now);
    }

    private void notify(String user, String type, String otherKey, String other, boolean firstSession,
                        JsonObject share, String now) {
        JsonObject notification = new JsonObject();
        notification.addProperty("type", type);
        notification.addProperty("isFirstSession", firstSession);
        notification.addProperty("createdAt", now);
        if (share != null) {
            notification.add("share", share.deepCopy());
        }
        JsonObject data = new JsonObject();
        data.addProperty(otherKey, other);
        notification.add("data", data);
        notifications.computeIfAbsent(user, u -> new JsonArray()).add(notification);
    }

    private JsonArray takeNotifications(String user) {
        JsonArray waiting = notifications.remove(user);
        return waiting == null ? new JsonArray() : waiting;
    }

    private static JsonElement parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }
}
