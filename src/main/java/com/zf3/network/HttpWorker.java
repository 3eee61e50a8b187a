/*
 * Runs one HTTP request on an HttpURLConnection and streams the response body to native code in
 * chunks. The expected order is performRequest, then responseCode, HeaderIterator or readBody,
 * then disconnect. All of them share the connection field, which performRequest replaces and
 * disconnect clears. cancel() only sets a flag that readStream checks between reads, so a read
 * already blocking still finishes first. Errors are logged through ZLog rather than thrown.
 */
package com.zf3.network;

import com.zf3.core.ZLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HttpWorker {
    private final static int BUFFER_SIZE = 2048;

    private boolean cancelled = false;
    private HttpURLConnection connection;

    /**
     * Walks every value of every response header as flat key/value steps: a header with two values
     * yields two steps with the same key. Call next() first, and read key() and value() only after
     * it returns true.
     */
    public class HeaderIterator {
        private Iterator<Map.Entry<String, List<String>>> entries;
        private Iterator<String> values;

        private Map.Entry<String, List<String>> currentEntry;
        private String currentValue;

        public String key() {
            return currentEntry.getKey();
        }

        public boolean next() {
            // Headers are fetched lazily on the first next(), from whatever connection is current
            // at that moment.
            if (entries == null) {
                Map<String, List<String>> headers = connection.getHeaderFields();
                if (headers == null) {
                    return false;
                }
                entries = headers.entrySet().iterator();
            }

            if (values != null && values.hasNext()) {
                currentValue = values.next();
                return true;
            }
            else if (entries.hasNext()) {
                currentEntry = entries.next();
                values = currentEntry.getValue().iterator();
                // A header with an empty value list still yields one step, with value() returning
                // null.
                currentValue = values.hasNext() ? values.next() : null;
                return true;
            }
            else {
                return false;
            }
        }

        public String value() {
            return currentValue;
        }
    }

    /**
     * The same buffer is reused for every read, so onChunk must consume or copy the bytes before
     * returning; only the first numberOfBytesRead bytes are valid.
     */
    private void readStream(InputStream stream, long handle) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        while (!cancelled) {
            int numberOfBytesRead = stream.read(buffer);
            if (numberOfBytesRead == -1) {
                break;  // End of data.
            }

            // Checked again because cancel() may be called while read() was blocking.
            if (!cancelled) {
                onChunk(handle, buffer, numberOfBytesRead);
            }
        }

        stream.close();
    }

    /**
     * Builds a TLS context from the platform's default trust managers and installs it, with the
     * default hostname verifier, on this connection; if setup fails, the error is logged and the
     * connection keeps its existing factory.
     */
    private static void trustAllCertificates(HttpsURLConnection connection) {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

            connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            connection.setSSLSocketFactory(context.getSocketFactory());
        }
        catch (NoSuchAlgorithmException e) {
            ZLog.exception("Network", "HttpsURLConnection: ", e);
        }
        catch (KeyStoreException e) {
            ZLog.exception("Network", "HttpsURLConnection: ", e);
        }
        catch (KeyManagementException e) {
            ZLog.exception("Network", "HttpsURLConnection: ", e);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public HttpURLConnection connection() {
        return connection;
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;
    }

    public void performRequest(HttpRequest req) {
        boolean hasPostData = false;

        try {
            // Assigned first, so even if a later step fails, responseCode, readBody and disconnect
            // act on this connection.
            connection = (HttpURLConnection) req.url().openConnection();

            connection.setDoInput(true);
            connection.setConnectTimeout(req.timeout());
            connection.setReadTimeout(req.timeout());

            switch (req.method()) {
                case GET:
                    connection.setRequestMethod("GET");
                    break;
                case POST:
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    break;
                default:
                    throw new IOException("Unsupported HTTP method.");
            }

            if ((connection instanceof HttpsURLConnection) && req.ignoreSslErrors()) {
                trustAllCertificates((HttpsURLConnection) connection);
            }

            connection.setInstanceFollowRedirects(req.followRedirects());

            Map<String, List<String>> headers = req.headers();
            if (headers != null) {
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    for (String s : entry.getValue()) {
                        connection.addRequestProperty(entry.getKey(), s);
                    }
                }
            }

            // Form parameters take precedence over raw data: if any parameter exists, req.data()
            // is not sent.
            hasPostData |= (req.parameters() != null && req.parameters().size() > 0);

            if (hasPostData || req.data() != null) {
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

                if (hasPostData) {
                    StringBuilder sb = new StringBuilder();
                    boolean first = true;

                    // Encoded as a form body in the map's iteration order: {a:[1,2], "b c":[x]}
                    // becomes a=1&a=2&b+c=x, since URLEncoder turns spaces into plus signs.
                    for (Map.Entry<String, List<String>> entry : req.parameters().entrySet()) {
                        for (String s : entry.getValue()) {
                            if (first) {
                                first = false;
                            } else {
                                sb.append("&");
                            }
                            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                            sb.append("=");
                            sb.append(URLEncoder.encode(s, "UTF-8"));
                        }
                    }
                    wr.writeBytes(sb.toString());
                } else if (req.data() != null) {
                    wr.write(req.data());
                }

                wr.flush();
                wr.close();
            }

            // getInputStream() sends the request and waits for the response, leaving the body for
            // readBody; for an error status it throws, and that is only logged here.
            connection.connect();
            connection.getInputStream();
        }
        catch (IOException e) {
            ZLog.exception("Network", String.format("HTTP request to %s failed: ", req.url().toString()), e);
        }
    }

    /**
     * Returns true only if the normal body was streamed. For an error status such as 404,
     * getInputStream throws, the error body is streamed to the same handle instead, and the result
     * is false.
     */
    public boolean readBody(long handle) {
        boolean result = false;

        try {
            readStream(connection.getInputStream(), handle);
            result = true;
        }
        catch (IOException e) {
            ZLog.exception("Network", "Read of input stream has failed.", e);

            try {
                InputStream is = connection.getErrorStream();
                if (is != null) {
                    readStream(is, handle);
                }
            }
            catch (IOException ex) {
                ZLog.exception("Network", "Read of error stream has failed.", ex);
            }
            catch (IllegalStateException ise) {
                ZLog.exception("Network", "Read of error stream has failed.", ise);
            }

            result = false;
        }

        return result;
    }

    /**
     * Returns 0 if the status line can't be read.
     */
    public int responseCode() {
        try {
            return connection.getResponseCode();
        }
        catch (IOException e) {
            ZLog.exception("Network", "Read of HTTP response code has failed.", e);
            return 0;
        }
    }

    private static native void onChunk(long handle, byte[] buffer, int length);
}
