package com.zf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zf3.threads.IThreadManager;
import com.zf3.threads.ThreadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import services.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZURLLoaderTest.ShadowZURLLoader.class)
public class ZURLLoaderTest {
    /**
     * Replaces the loader's native callback so each async result becomes one string of request id,
     * status, body (or "null") and thread name.
     */
    @Implements(ZURLLoader.class)
    public static class ShadowZURLLoader {
        /**
         * Copy-on-write because worker threads append while the test thread polls the size.
         */
        static final List<String> results = new CopyOnWriteArrayList<>();

        @Implementation
        protected void nativeAsyncLoadFinished(byte[] data, int requestId, int statusCode) {
            results.add(requestId + " " + statusCode + " " + (data == null ? null : new String(data))
                    + " " + Thread.currentThread().getName());
        }
    }

    private final ZURLLoader loader = new ZURLLoader();
    /**
     * Filled on the server's threads and read on the test thread.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;

    /**
     * Shared by the plain HTTP server and the HTTPS server.
     */
    private final HttpHandler handler = exchange -> {
        // The body is read for every request, GET included, so the logged line always has a body
        // part, empty for a GET.
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        received.add(path + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(body));
        if (path.equals("/moved"))
            exchange.getResponseHeaders().add("Location", exchange.getRequestURI().getQuery());
        byte[] reply = path.equals("/echo") ? body : path.equals("/moved") ? "moved".getBytes() : "hello".getBytes();
        // The content length is set to the reply's length before the body is written.
        exchange.sendResponseHeaders(path.equals("/missing") ? 404 : path.equals("/moved") ? 301 : 200, reply.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply);
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowZURLLoader.results.clear();
        // Port 0 lets the system pick a free port, read back below to build base; backlog 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Also clears the ThreadManager that the async test registers.
        ServiceLocator.getInstance().release();
    }

    @Test
    public void synchronousGetAndPost() {
        // One-element array the loader writes the response status into.
        int[] status = new int[1];
        assertArrayEquals("hello".getBytes(), loader.loadURLWithStatusCode(base + "/news", status));
        assertEquals(200, status[0]);

        byte[] form = loader.postUrlWithParamsAndStatusCode(base + "/echo",
                Collections.singletonMap("name", "Tom Cat"), status);
        // The space is sent as %20, not '+': "Tom Cat" arrives as name=Tom%20Cat.
        assertEquals("name=Tom%20Cat", new String(form));
        assertArrayEquals("raw".getBytes(), loader.postUrlWithDataAndStatusCode(base + "/echo", "raw".getBytes(), status));

        // Checked right after the call returns, so the request must have reached the server by
        // then, with the given content type.
        ZURLLoader.sendPostRequest(base + "/beacon", "application/json", "{\"n\":1}".getBytes());
        assertTrue(received.contains("/beacon application/json {\"n\":1}"));
    }

    @Test
    public void errorStatusAndRefusedConnectionGiveNull() throws Exception {
        int[] status = new int[1];
        assertNull(loader.loadURLWithStatusCode(base + "/missing", status));
        assertEquals(404, status[0]);
        assertNull(loader.postUrlWithDataAndStatusCode(base + "/missing", "x".getBytes(), status));
        assertEquals(404, status[0]);

        // Stops the server so the next connection is refused.
        server.stop(0);
        // Reset so the check can see that a refused connection leaves the status untouched at 0.
        status[0] = 0;
        assertNull(loader.loadURLWithStatusCode(base + "/news", status));
        assertEquals(0, status[0]);
    }

    @Test
    public void asyncResultsReachTheEngineOnTheGameThread() throws Exception {
        // Registered before any async call, since the async results are expected on the thread
        // this manager runs.
        ServiceLocator.getInstance().register(IThreadManager.class, new ThreadManager());
        loader.loadURLAsync(base + "/news", 1);
        loader.postUrlWithParamsAsync(base + "/echo", Collections.singletonMap("a", "1"), 2);
        loader.postUrlWithDataAsync(base + "/echo", "b".getBytes(), 3);
        loader.loadURLAsync(base + "/missing", 4);

        // The expected list fixes the order 1 to 4, the thread name GameThread, and a null body
        // for request 4's 404.
        GameLauncher.idleUntil(() -> ShadowZURLLoader.results.size() >= 4);
        assertEquals(List.of("1 200 hello GameThread", "2 200 a=1 GameThread", "3 200 b GameThread",
                "4 404 null GameThread"), ShadowZURLLoader.results);
    }

    @Test
    public void authGetSendsBasicCredentialsOverHttps() throws Exception {
        File store = File.createTempFile("cats", ".p12");
        // The empty temp file is deleted so that keytool creates the keystore at that path itself.
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "secret", "-alias", "local", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as trust store, so the client trusts the server's self-signed
        // certificate.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The root context demands Basic credentials player/p4ss; /news is a separate context with
        // no authenticator and serves as the redirect target.
        https.createContext("/", handler).setAuthenticator(new BasicAuthenticator("cats") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("player") && password.equals("p4ss");
            }
        });
        https.createContext("/news", handler);
        https.start();
        // The JVM-wide default is restored in finally, so later tests do not inherit this trust.
        SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/profile";
            int[] status = new int[1];
            assertArrayEquals("hello".getBytes(), loader.loadAuthURLWithStatusCode(url, "player", "p4ss", status));
            assertEquals(200, status[0]);
            // A wrong password gives a 401 status and a null body.
            assertNull(loader.loadAuthURLWithStatusCode(url, "player", "wrong", status));
            assertEquals(401, status[0]);
            // An auth request to the plain HTTP address is expected to give null, and a null
            // status array must be accepted.
            assertNull(loader.loadAuthURLWithStatusCode(base + "/profile", "player", "p4ss", null));
            // an http address moved to https, which the connection does not follow itself
            assertArrayEquals("hello".getBytes(), loader.loadURLWithStatusCode(base + "/moved?" + url.replace("profile", "news"), status));
            assertEquals(200, status[0]);

            // It installs a default TLS context, which trusts only what the system trusts.
            loader.acceptAllCertificates();
            status[0] = 0;
            assertNull(loader.loadAuthURLWithStatusCode(url, "player", "p4ss", status));
            // The status stays 0 because no HTTP response arrives once the self-signed server is
            // no longer trusted.
            assertEquals(0, status[0]);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(saved);
            https.stop(0);
            store.delete();
        }
    }
}
