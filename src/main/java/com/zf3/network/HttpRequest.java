package com.zf3.network;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One request for HttpWorker, built by the engine. Parameters are sent form-encoded and take
 * precedence over data; headers and parameters may be null.
 */
public record HttpRequest(URL url, Method method, int timeout, boolean ignoreSslErrors, boolean followRedirects,
                          Map<String, List<String>> headers, Map<String, List<String>> parameters, byte[] data) {
    public enum Method { GET, POST }
}
