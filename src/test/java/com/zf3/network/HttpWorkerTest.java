/*
 * Serves canned replies from a loopback HttpServer on a free port and runs HttpWorker requests
 * against it. A Robolectric shadow replaces HttpWorker's static onChunk with a recorder of chunk
 * sizes and bytes. Each test calls performRequest, then reads responseCode, then calls readBody,
 * which delivers the body through onChunk under the handle passed in (always 7 here). The tests
 * cover a chunked GET with repeated headers, POST bodies with and without form parameters, a 404,
 * a refused connection and a cancelled read.
 */
package com.zf3.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HttpWorkerTest.ShadowHttpWorker.class)
public class HttpWorkerTest {
    @Implements(HttpWorker.class)
    public static class ShadowHttpWorker {
        static final List<Integer> sizes = new ArrayList<>();
        static final ByteArrayOutputStream body = new ByteArrayOutputStream();

        @Implementation
        protected static void onChunk(long handle, byte[] buffer, int length) {
            // Every test passes handle 7 to readBody, so any other value means the handle was not
            // forwarded.
            assertEquals(7L, handle);
            sizes.add(length);
            body.write(buffer, 0, length);
        }
    }

    private HttpServer server;
    /**
     * Five thousand bytes, more than two 2048-byte chunks, so the split into chunks shows in the
     * recorded sizes.
     */
    private final byte[] big = new byte[5000];

    @Before
    public void setUp() throws Exception {
        ShadowHttpWorker.sizes.clear();
        ShadowHttpWorker.body.reset();
        Arrays.fill(big, (byte) 'x');
        // Port 0 makes the system pick a free port, which request() reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply;
            int status = 200;
            // Routing: /missing gives 404 with a text body; any POST echoes its X-Game header, a
            // bar, and the raw request body; everything else gets the 5000-byte buffer. Each reply
            // carries two X-Reply headers.
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                status = 404;
                reply = "no such page".getBytes(StandardCharsets.UTF_8);
            } else if (exchange.getRequestMethod().equals("POST")) {
                reply = (exchange.getRequestHeaders().getFirst("X-Game") + "|"
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8);
            } else {
                reply = big;
            }
            exchange.getResponseHeaders().add("X-Reply", "one");
            exchange.getResponseHeaders().add("X-Reply", "two");
            // Passing the exact length sends a fixed-length response rather than a chunked one.
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private HttpRequest request(String path, HttpRequest.Method method, Map<String, List<String>> headers,
                                Map<String, List<String>> parameters, byte[] data) throws Exception {
        // Builds an absolute URL on the server's actual port.
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return new HttpRequest(url, method, 2000, false, true, headers, parameters, data);
    }

    @Test
    public void getStreamsTheBodyInChunksAndListsHeaders() throws Exception {
        HttpWorker worker = new HttpWorker();
        worker.performRequest(request("/data", HttpRequest.Method.GET, null, null, null));

        assertEquals(200, worker.responseCode());
        assertTrue(worker.readBody(7));
        // 5000 bytes arrive as 2048 + 2048 + 904, so each chunk holds at most 2048 bytes.
        assertEquals(Arrays.asList(2048, 2048, 904), ShadowHttpWorker.sizes);
        assertArrayEquals(big, ShadowHttpWorker.body.toByteArray());

        List<String> replies = new ArrayList<>();
        // HeaderIterator is an inner class, so it is created through a worker instance and walks
        // that worker's response headers.
        HttpWorker.HeaderIterator it = worker.new HeaderIterator();
        while (it.next())
            if ("X-reply".equalsIgnoreCase(it.key()))
                replies.add(it.value());
        assertEquals(2, replies.size());
        assertTrue(replies.containsAll(Arrays.asList("one", "two")));

        worker.disconnect();
        // After disconnect, connection() is expected to be null.
        assertEquals(null, worker.connection());
    }

    @Test
    public void postSendsHeadersAndFormParametersBeforeData() throws Exception {
        Map<String, List<String>> params = new LinkedHashMap<>();
        params.put("a", Arrays.asList("1", "2"));
        params.put("b c", Arrays.asList("x"));
        Map<String, List<String>> headers = new LinkedHashMap<>();
        headers.put("X-Game", Arrays.asList("cats"));

        HttpWorker worker = new HttpWorker();
        // The parameters are sent form-encoded and the data argument is not sent: keys keep
        // insertion order, a repeated key appears once per value, and the space in "b c" becomes
        // '+', giving a=1&a=2&b+c=x.
        worker.performRequest(request("/form", HttpRequest.Method.POST, headers, params, "ignored".getBytes()));
        assertTrue(worker.readBody(7));
        assertEquals("cats|a=1&a=2&b+c=x", ShadowHttpWorker.body.toString("UTF-8"));

        ShadowHttpWorker.body.reset();
        worker = new HttpWorker();
        // Without parameters, the raw data bytes form the request body.
        worker.performRequest(request("/form", HttpRequest.Method.POST, headers, null, "raw bytes".getBytes()));
        assertTrue(worker.readBody(7));
        assertEquals("cats|raw bytes", ShadowHttpWorker.body.toString("UTF-8"));
    }

    @Test
    public void errorStatusHandsOnTheErrorBodyAndFails() throws Exception {
        HttpWorker worker = new HttpWorker();
        worker.performRequest(request("/missing", HttpRequest.Method.GET, null, null, null));

        assertEquals(404, worker.responseCode());
        // readBody reports failure on an error status but still delivers the error page through
        // onChunk.
        assertFalse(worker.readBody(7));
        assertEquals("no such page", ShadowHttpWorker.body.toString("UTF-8"));
    }

    @Test
    public void refusedConnectionGivesNoCodeAndNoBody() throws Exception {
        // The server is stopped before the request, so the connection is refused.
        server.stop(0);
        HttpWorker worker = new HttpWorker();
        worker.performRequest(request("/data", HttpRequest.Method.GET, null, null, null));

        // With no response, the code is expected to be 0, readBody to return false, and no chunk
        // to be delivered.
        assertEquals(0, worker.responseCode());
        assertFalse(worker.readBody(7));
        assertTrue(ShadowHttpWorker.sizes.isEmpty());
    }

    @Test
    public void cancelledReadDropsTheBody() throws Exception {
        HttpWorker worker = new HttpWorker();
        worker.performRequest(request("/data", HttpRequest.Method.GET, null, null, null));
        worker.cancel();

        // After cancel, readBody is still expected to return true but deliver no chunks.
        assertTrue(worker.readBody(7));
        assertTrue(ShadowHttpWorker.sizes.isEmpty());
    }
}
