/*
 * Records each request with its decoded parameters and signature result in requests, in arrival
 * order, and tests read them back through last(). Which parameters are signed depends on whether
 * the request is a POST, a debug log, an ALIVE or another client log.
 */
package com.zaltatia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the tracker's servers, which these machines can't reach: an HTTP server on
 * 127.0.0.1, at the port of the system property gsn.tracker.test.host, that keeps every request
 * it gets and answers {"Result":1} when the request's sig is the one computed from its own
 * parameters, else {"Result":0}.
 */
public class TrackerServer implements HttpHandler {
    /** One request: its method, the file name of its path and its decoded parameters. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final int result;

        Request(String method, String path, Map<String, String> params, int result) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.result = result;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final HttpServer server;

    public TrackerServer() throws IOException {
        int port = URI.create(System.getProperty("gsn.tracker.test.host")).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        path = path.substring(path.lastIndexOf('/') + 1);
        String query = exchange.getRequestURI().getRawQuery();
        if (method.equals("POST")) {
            query = readAll(exchange.getRequestBody());
        }

        Map<String, String> raw = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                raw.put(pair.substring(0, eq), pair.substring(eq + 1));
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        String signed;
        if (method.equals("POST")) {
            signed = raw.get("partnerid") + raw.get("appname") + raw.get("uniqueid")
                    + tail(raw.get("AAIDorIDFV")) + params.get("BulkJSON");
        } else if (path.equals("log_direct_debug.php")) {
            signed = raw.get("appname") + raw.get("uniqueid") + tail(raw.get("actiontime")) + raw.get("actiontype");
        } else if ("ALIVE".equals(raw.get("actiontype"))) {
            signed = raw.get("partnerid") + raw.get("appname") + tail(raw.get("actiontime")) + raw.get("actiontype");
        } else {
            signed = raw.get("partnerid") + raw.get("appname") + raw.get("uniqueid")
                    + tail(raw.get("actiontime")) + raw.get("actiontype");
        }
        int result = md5(signed).equals(raw.get("sig")) ? 1 : 0;
        requests.add(new Request(method, path, params, result));

        byte[] body = ("{\"Result\":" + result + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public Request last() {
        return requests.get(requests.size() - 1);
    }

    /** The last 6 characters, or all of a shorter value. */
    private static String tail(String value) {
        value = value == null ? "" : value;
        return value.length() > 6 ? value.substring(value.length() - 6) : value;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
