/*
 * Checks under Robolectric how section loading reports to its listener, using a local HTTP server.
 * The server counts requests and holds every answer until the answer latch opens, so each test
 * decides whether it replies promptly, late or not at all. The listener turns each delivery into a
 * line of text, and the tests compare those lines and the request count.
 */
package com.my.target;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SectionLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Opened by some tests, and by stopAdServer in every case, so a handler still waiting can
     * return before the server stops.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private final List<String> delivered = new ArrayList<>();
    private HttpServer server;
    private a_2 params;

    private final i.b listener = new i.b() {
        @Override
        public void a(cn result, String error) {
            // Example: sections banner=img and video=mp4 with no error become "result banner=img
            // video=mp4"; an error e gives "failure e".
            StringBuilder text = new StringBuilder(error == null ? "result" : "failure " + error);
            if (result != null) {
                for (bp section : result.getSections()) {
                    text.append(' ').append(section.name).append('=').append(section.data);
                }
            }
            delivered.add(text.toString());
        }
    };

    @Before
    public void startAdServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ads", exchange -> {
            requests.incrementAndGet();
            try {
                // Blocks the server thread until the test opens the latch, which is how a test
                // makes the server late.
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "{\"sections\": [{\"name\": \"banner\", \"data\": \"img\"}, {\"name\": \"video\", \"data\": \"mp4\"}]}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        params = new a_2("http://127.0.0.1:" + server.getAddress().getPort() + "/ads");
    }

    @After
    public void stopAdServer() {
        answer.countDown();
        server.stop(0);
    }

    /** Runs the main looper until something is delivered, as the background load ends on its own time. */
    private void awaitDelivery() throws InterruptedException {
        // Polls up to 250 rounds of 20 ms, about five seconds, running queued main-thread work
        // each round, and stops at the first delivery.
        for (int n = 0; n < 250 && delivered.isEmpty(); n++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void preloadedSectionsAreDeliveredWithoutARequest() throws Exception {
        List<bp> sections = Arrays.asList(new bp("banner", "cached"), new bp("native", "text"));
        // The test expects the given sections to be delivered with no request reaching the server.
        i.a(sections, params, 5).a(listener).a(context);
        awaitDelivery();

        assertEquals(Arrays.asList("result banner=cached native=text"), delivered);
        assertEquals(0, requests.get());
    }

    @Test
    public void requestParamsFetchAndParseTheServerAnswer() throws Exception {
        // The latch opens first so the server answers at once.
        answer.countDown();
        i.a(params, 5).a(listener).a(context);
        awaitDelivery();

        assertEquals(Arrays.asList("result banner=img video=mp4"), delivered);
        assertEquals(1, requests.get());
    }

    @Test
    public void aLateServerGivesOneTimeoutFailureAndNothingAfter() throws Exception {
        i.a(params, 1).a(listener).a(context);
        // The server is still blocked, so after one second of main-looper time only the timeout
        // failure is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("failure ad loading timeout"), delivered);

        // Releasing the server and polling for about a second checks that its late answer adds no
        // second delivery.
        answer.countDown();
        for (int n = 0; n < 50; n++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("failure ad loading timeout"), delivered);
        assertEquals(1, requests.get());
    }
}
