/*
 * Keeps one stack of operation records, as JSON objects, for each thread: a begin call pushes one,
 * addTag and recordTiming write into the top one, and endOperation pops it. While debug is on,
 * each popped operation gets its duration, is logged and is added to a buffer shared by all
 * threads and capped at 200. sendDebugData empties that buffer into one payload for the registered
 * ApiClient. Begin and end calls must pair up on the same thread, because each thread has its own
 * stack.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * The SDK's own tracing: nested operations per thread, each with tags, an error and a duration.
 * While debug is on, finished operations are kept (the last 200) and logged; sendDebugData hands
 * them to the server.
 */
final class Tracer {
    private static final String TAG = "Garlador";
    private static final int MAX_KEPT = 200;

    private static volatile boolean debug;
    private static volatile Context context;
    private static volatile ApiClient apiClient;
    /**
     * Shared by all threads, so every access holds its lock.
     */
    private static final Deque<JsonObject> finished = new ArrayDeque<>();
    /**
     * Each thread starts with an empty stack of its own, so operations never nest across threads.
     */
    private static final ThreadLocal<Deque<JsonObject>> operations = new ThreadLocal<Deque<JsonObject>>() {
        @Override
        protected Deque<JsonObject> initialValue() {
            return new ArrayDeque<>();
        }
    };

    private Tracer() {
    }

    static void setContext(Context context) {
        // Keeps the application context rather than the given one, so the static field does not
        // hold on to an activity.
        Tracer.context = context.getApplicationContext();
    }

    static void setDebug(boolean value) {
        debug = value;
    }

    static void registerApiClient(ApiClient client) {
        apiClient = client;
    }

    /** The client that takes the debug data, while debug is on. */
    static ApiClient getDebugClient() {
        return debug ? apiClient : null;
    }

    static void beginSetupOperation(String name) {
        beginOperation(name);
    }

    static void beginFrequentOperation(String name) {
        beginOperation(name);
    }

    static void beginTrace(String name) {
        beginOperation(name);
    }

    static void beginOperation(String name) {
        JsonObject operation = new JsonObject();
        operation.addProperty("name", name);
        operation.addProperty("thread", Thread.currentThread().getName());
        operation.addProperty("startNanos", System.nanoTime());
        operations.get().push(operation);
    }

    static void endOperation() {
        // poll takes the most recently pushed operation and returns null when none was begun. It
        // pops even while debug is off, so the stack stays balanced.
        JsonObject operation = operations.get().poll();
        if (operation == null || !debug) {
            return;
        }
        // startNanos is replaced by durationMs; for example, a start 2,500,000 ns ago gives 2.5.
        long start = operation.remove("startNanos").getAsLong();
        operation.addProperty("durationMs", (System.nanoTime() - start) / 1e6);
        Log.d(TAG, operation.toString());
        synchronized (finished) {
            // At 200 entries the oldest is dropped first, so the buffer keeps the latest 200.
            if (finished.size() == MAX_KEPT) {
                finished.removeFirst();
            }
            finished.addLast(operation);
        }
    }

    static void addTag(String key, Object value) {
        JsonObject operation = operations.get().peek();
        // Tags outside any operation, or with a null value, are dropped.
        if (operation == null || value == null) {
            return;
        }
        if (value instanceof JsonPropertyWriter) {
            ((JsonPropertyWriter) value).writeToJson(operation, key);
        } else if (value instanceof Boolean) {
            operation.addProperty(key, (Boolean) value);
        } else if (value instanceof Number) {
            operation.addProperty(key, (Number) value);
        } else {
            operation.addProperty(key, value.toString());
        }
    }

    /** Makes the current operation's duration start at startNanos (a System.nanoTime value). */
    static void recordTiming(long startNanos) {
        JsonObject operation = operations.get().peek();
        if (operation != null) {
            // Overwrites the start that beginOperation stored, so the duration can cover time
            // spent before the begin call.
            operation.addProperty("startNanos", startNanos);
        }
    }

    static void recordTiming(String key, long startNanos) {
        // Stores the elapsed milliseconds as a tag; for example, 1,200,000 ns elapsed gives 1.2.
        addTag(key, (System.nanoTime() - startNanos) / 1e6);
    }

    static void reportError(Exception e) {
        Log.e(TAG, "Error in the sharing SDK", e);
        addTag("error", e.toString());
    }

    static void log(String message) {
        Log.i(TAG, message);
    }

    static void debug(String format, Object... args) {
        if (debug) {
            Log.d(TAG, String.format(Locale.ENGLISH, format, args));
        }
    }

    static void warn(String format, Object... args) {
        Log.w(TAG, String.format(Locale.ENGLISH, format, args));
    }

    static void error(String message) {
        Log.e(TAG, message);
    }

    /** Sends the kept operations with the given text and the app's name to the server. */
    static void sendDebugData(String text) {
        // Read once into a local, so a concurrent registerApiClient cannot change the client
        // between the check and the use.
        ApiClient client = apiClient;
        if (client == null) {
            warn("Debug data not sent, the SDK has not started");
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("text", text);
        data.addProperty("package", context == null ? null : context.getPackageName());
        data.addProperty("uptimeMs", SystemClock.uptimeMillis());
        JsonArray kept = new JsonArray();
        synchronized (finished) {
            for (JsonObject operation : finished) {
                kept.add(operation);
            }
            // Emptying the buffer under the same lock means each operation goes out in at most one
            // payload.
            finished.clear();
        }
        data.add("operations", kept);
        client.submitDebugData(data);
    }
}
