package ru.pelraro.mrgservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Stands in for the SDK maker's servers on loopback: keeps every request and answers each with the
 * next answer the test queued for its path (200 with an empty body when none is).
 */
public final class LoopbackServer implements AutoCloseable {
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final String body;
        public final Headers headers;

        Request(String method, String path, String query, String body, Headers headers) {
            this.method = method;
            this.path = path;
            // The body is always parsed as form data, whatever its content type, so a JSON body
            // gives a form map with no useful keys and is read from body instead.
            this.query = parse(query);
            this.form = parse(body);
            this.body = body;
            this.headers = headers;
        }
    }

    /**
     * The server thread adds requests while the test thread reads them, so the list must allow
     * concurrent access.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Replies are kept per exact path as {Integer code, String body} pairs, used first in, first
     * out.
     */
    private final Map<String, Queue<Object[]>> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LoopbackServer() throws IOException {
        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body, exchange.getRequestHeaders()));
            // Lookup uses the path alone, so "/api?action=x" takes the "/api" queue.
            Queue<Object[]> queued = answers.get(exchange.getRequestURI().getPath());
            Object[] answer = queued == null ? null : queued.poll();
            // When the queue is empty or missing, the reply is 200 with an empty body.
            int code = answer == null ? 200 : (Integer) answer[0];
            byte[] bytes = (answer == null ? "" : (String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // HttpExchange treats length -1 as no body, while 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void answer(String path, int code, String body) {
        // Each queued reply is used once: after answer("/gdpr", 500, "") the first request gets
        // 500 and the next gets the default 200.
        answers.computeIfAbsent(path, key -> new ConcurrentLinkedQueue<>()).add(new Object[]{code, body});
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Splits on "&" and each pair at its first "=", so "a=b=c" gives a -> "b=c" and a bare key
     * maps to "". A repeated key keeps its last value in its first position: "x=1&y&x=2" gives
     * {x=2, y=""}.
     */
    public static Map<String, String> parse(String urlEncoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (urlEncoded == null || urlEncoded.isEmpty()) {
            return values;
        }
        try {
            for (String pair : urlEncoded.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // The JVM is required to support UTF-8, so this line is not reached in practice.
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** Runs the main looper until the condition holds, as background work ends on its own time. */
    public static void awaitMain(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 250 times at 20 ms, about 5 seconds, and returns quietly on timeout so the
        // caller's assertion reports the failure.
        for (int n = 0; n < 250 && !condition.getAsBoolean(); n++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the given requests to arrive, then for what their answers post to the main looper. */
    public void awaitRequests(int count) throws InterruptedException {
        awaitMain(() -> requests.size() >= count);
        // After the requests arrive, 25 more rounds of 20 ms, about half a second, give the reply
        // handling time to post its results to the main looper.
        for (int n = 0; n < 25; n++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
