/*
 * Each operation posts a Runnable to one handler. The Runnable builds a JSON body and goes through
 * request and send, which return the parsed answer object or null. Answers to sync and fetchShares
 * feed the registered listeners, the event tracker and the clock offset. eventTracker and
 * foregroundMonitor are set after construction and read inside the posted tasks.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Talks to the SDK's server (JSON over HTTP, one request at a time on its own thread). Every request
 * carries the app key, the install id and the user id; the server answers syncs and share fetches
 * with the notifications waiting for this user. A request that fails is dropped: shares, media and
 * events stay stored and are sent again later.
 */
class ApiClient {
    /**
     * Called from the client's thread. submitShare passes onSharesChanged a one-element list
     * holding the share the server accepted.
     */
    interface SharesListener {
        void onSharesChanged(List<Share> shares);

        void onSharesLoaded(List<Share> shares);
    }

    /**
     * Receives the list parsed from the "behaviors" field of each sync answer.
     */
    interface BehaviorsListener {
        void onShareBehaviors(List<ShareBehavior> shareBehaviors);
    }

    /**
     * Each listener gets the "simpleSharing" boolean of every sync answer through
     * setSimpleSharing.
     */
    interface SelectionListener {
        void onChannelSelected(String packageName, String activityName);

        void setSimpleSharing(boolean on);
    }

    /** The media flags per package (as in DefaultBehaviors) for one sharing strategy. */
    static class ShareBehavior {
        @SerializedName("strategy")
        SharingManager.InternalShareStrategy strategy;
        @SerializedName("behaviors")
        Map<String, Integer> behaviors;
    }

    private final AppKey appKey;
    private final LocalData localData;
    private final String baseUrl;
    private final String client;
    /**
     * Every task is posted to this one handler, so tasks run one after another in the order they
     * were posted.
     */
    private final Handler handler = ThreadUtils.createHandler("GarladorApi");
    /**
     * Copy-on-write lists let listeners be added from any thread while the client's thread
     * iterates them, without a lock.
     */
    private final List<SharesListener> sharesListeners = new CopyOnWriteArrayList<>();
    private final List<BehaviorsListener> behaviorsListeners = new CopyOnWriteArrayList<>();
    private final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because it is set from the caller's thread and read in posted tasks. sync and
     * deliverNotifications call it without a null check, so it has to be set before those run.
     */
    private volatile EventTracker eventTracker;
    private volatile ForegroundMonitor foregroundMonitor;

    ApiClient(AppKey appKey, LocalData localData, String baseUrl, String packageName, String versionName,
              String wrapperName, String wrapperVersion) {
        this.appKey = appKey;
        this.localData = localData;
        // Makes sure exactly one "/" joins the base and a path such as "v1/sync". A base that
        // already ends in "/" is kept as it is.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        // For package p, version v, wrapper w and wrapper version wv this reads "p/v w/wv". With a
        // null wrapper name it is just "p/v".
        this.client = packageName + "/" + versionName + (wrapperName == null ? "" : " " + wrapperName + "/" + wrapperVersion);
    }

    void setEventTracker(EventTracker eventTracker) {
        this.eventTracker = eventTracker;
    }

    void setForegroundMonitor(ForegroundMonitor foregroundMonitor) {
        this.foregroundMonitor = foregroundMonitor;
    }

    void addListener(SharesListener listener) {
        sharesListeners.add(listener);
    }

    void addListener(BehaviorsListener listener) {
        behaviorsListeners.add(listener);
    }

    void addListener(SelectionListener listener) {
        selectionListeners.add(listener);
    }

    /** Runs task on this client's thread; what it throws is reported. */
    void postTask(final Runnable task) {
        // Catches RuntimeException so that a failing task does not end the handler's thread, and
        // later tasks still run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Tracer.reportError(e);
                }
            }
        });
    }

    /**
     * Gets the user id, the server time, the share behaviors and the waiting notifications. Only
     * while the app is in the foreground.
     */
    void sync() {
        postTask(new Runnable() {
            @Override
            public void run() {
                ForegroundMonitor monitor = foregroundMonitor;
                // A null monitor counts as foreground, so syncs go out before setForegroundMonitor
                // has been called.
                if (monitor != null && !monitor.isForeground()) {
                    return;
                }
                long sentAt = System.currentTimeMillis();
                JsonObject answer = request("POST", "v1/sync", new JsonObject());
                if (answer == null) {
                    return;
                }
                // Measures the offset against the midpoint of the round trip. Example: sent at
                // 1000, answer read at 1200, serverTime 1600. The midpoint is 1100, so the offset
                // is 500. The division truncates.
                long offset = answer.get("serverTime").getAsLong() - (sentAt + System.currentTimeMillis()) / 2;
                ClockOffset.setOffset(offset);
                // The offset is also stored under "garlador-local-time-offset"; this class only
                // writes that value.
                Components.getInstance().preferences().edit().putLong("garlador-local-time-offset", offset).apply();
                eventTracker.onUserId(answer.get("userId").getAsString());
                List<ShareBehavior> behaviors = gson().fromJson(answer.get("behaviors"),
                        new TypeToken<List<ShareBehavior>>() {}.getType());
                for (BehaviorsListener listener : behaviorsListeners) {
                    listener.onShareBehaviors(behaviors);
                }
                for (SelectionListener listener : selectionListeners) {
                    listener.setSimpleSharing(answer.get("simpleSharing").getAsBoolean());
                }
                // Notifications are delivered last, after the user id, the behaviors and the
                // sharing mode have been passed on.
                deliverNotifications(answer);
            }
        });
    }

    /** Gets the server's copies of shares, and the waiting notifications. */
    void fetchShares(final List<Share> shares, final Garlador.ShareCallback callback) {
        postTask(new Runnable() {
            @Override
            public void run() {
                JsonArray ids = new JsonArray();
                for (Share share : shares) {
                    // Only the ids of the given shares are sent, not their contents.
                    ids.add(share.getShareId());
                }
                JsonObject body = new JsonObject();
                body.add("ids", ids);
                JsonObject answer = request("POST", "v1/shares/fetch", body);
                if (answer == null) {
                    return;
                }
                List<Share> fetched = new ArrayList<>();
                for (JsonElement share : answer.getAsJsonArray("shares")) {
                    fetched.add(gson().fromJson(share, Share.class));
                }
                // The callback is reached only when the request succeeded. After a failed request
                // it is never called.
                callback.shares(fetched);
                deliverNotifications(answer);
            }
        });
    }

    void submitShare(final Share share) {
        postTask(new Runnable() {
            @Override
            public void run() {
                JsonObject body = new JsonObject();
                body.addProperty("shareId", share.getShareId());
                body.add("share", gson().toJsonTree(share, Share.class));
                // Listeners hear of the share only after a 2xx answer. A refused or failed submit
                // notifies no one.
                if (request("POST", "v1/shares", body) != null) {
                    List<Share> submitted = new ArrayList<>();
                    submitted.add(share);
                    for (SharesListener listener : sharesListeners) {
                        listener.onSharesChanged(submitted);
                    }
                }
            }
        });
    }

    /** Uploads a media file; the server has it under the share id, and the file is deleted. */
    void uploadMedia(Context context, final MediaType type, final File file, final Share share) {
        postTask(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the file stream whether the upload succeeds or fails.
                try (InputStream in = new FileInputStream(file)) {
                    // The path is the share id followed by type.extension. Because of &&, the file
                    // is deleted only when the server accepted it, so a failed upload leaves the
                    // file in place.
                    if (send("PUT", "v1/media/" + share.getShareId() + type.extension, in) != null && !file.delete()) {
                        Tracer.warn("Failed to delete uploaded media %s", file);
                    }
                } catch (IOException e) {
                    Tracer.warn("Failed to read media %s: %s", file, e);
                }
            }
        });
    }

    /** Sends events; false when the server did not take them. Called on this client's thread. */
    boolean sendEvents(JsonArray events) {
        // Unlike the other operations this is not posted. It blocks the caller until the answer
        // arrives.
        return request("POST", "v1/events", events) != null;
    }

    void submitDebugData(final JsonObject data) {
        postTask(new Runnable() {
            @Override
            public void run() {
                request("POST", "v1/debug", data);
            }
        });
    }

    /**
     * Each element of "notifications" is parsed as a NotificationEvent through the shared Gson.
     * The whole list goes to the event tracker in one call.
     */
    private void deliverNotifications(JsonObject answer) {
        List<NotificationEvent> events = new ArrayList<>();
        for (JsonElement notification : answer.getAsJsonArray("notifications")) {
            events.add(gson().fromJson(notification, NotificationEvent.class));
        }
        eventTracker.onNotifications(events);
    }

    private static Gson gson() {
        // Uses the shared Gson from Components, which carries the registered adapters for Share
        // and NotificationEvent.
        return Components.getInstance().gson();
    }

    /** The answer, or null when the server cannot be reached or refuses. */
    private JsonObject request(String method, String path, JsonElement body) {
        // Bodies are sent as the JSON text encoded in UTF-8.
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        return send(method, path, new ByteArrayInputStream(bytes));
    }

    private JsonObject send(String method, String path, InputStream body) {
        Tracer.beginOperation("api-request");
        HttpURLConnection connection = null;
        try {
            Tracer.addTag("path", path);
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // Waits 10 seconds to connect and 20 seconds for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod(method);
            // A body is written on every request, including the PUT used for media.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Garlador-Key", appKey.getValue());
            connection.setRequestProperty("X-Garlador-Install", localData.getInstallId());
            // The user header takes the "garlador-referral-link" preference, or an empty string
            // when that is unset.
            String userId = Components.getInstance().preferences().getString("garlador-referral-link", "");
            connection.setRequestProperty("X-Garlador-User", userId);
            connection.setRequestProperty("X-Garlador-Client", client);
            try (OutputStream out = connection.getOutputStream()) {
                ThreadUtils.copy(body, out);
            }
            int status = connection.getResponseCode();
            Tracer.addTag("status", status);
            // Integer division keeps the status class: 200 and 204 give 2 and pass, while 301
            // gives 3 and 404 gives 4, and both return null.
            if (status / 100 != 2) {
                Tracer.warn("Server refused %s %s: %d", method, path, status);
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // The answer must be a JSON object. Any other JSON value throws, and the catch
                // below turns that into null.
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            Tracer.warn("Request %s %s failed: %s", method, path, e);
            return null;
        } finally {
            // Runs on every path, including the early returns, so each beginOperation is matched
            // by an endOperation.
            if (connection != null) {
                connection.disconnect();
            }
            Tracer.endOperation();
        }
    }
}
