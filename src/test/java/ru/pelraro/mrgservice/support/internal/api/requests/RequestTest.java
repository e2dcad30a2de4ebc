/*
 * Checks the shared Request machinery with a minimal subclass against a LoopbackServer. It
 * verifies that query and form parameters and the User-Agent header are sent, that a 200 body goes
 * through parseData to onResponse, and that a 404 goes to onFailure with the status in the
 * message. The two requests run one after the other, each awaited before the next answer is set.
 */
package ru.pelraro.mrgservice.support.internal.api.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.LoopbackServer;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.support.internal.api.Callback;
import ru.pelraro.mrgservice.support.internal.api.Response;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    /** The smallest request: one param each way, the answer upper-cased. */
    static class EchoRequest extends Request<String> {
        EchoRequest(String url) {
            super(url, MRGSRestClient.RequestMethod.POST);
            getParams.addObject("page", "2");
            postParams.addObject("text", "hi");
        }

        @Override
        String parseData(String response) {
            return response.toUpperCase();
        }
    }

    @Test
    public void aRequestSendsItsParamsAndHeadersAndParsesOrFails() throws Exception {
        MRGService.start(RuntimeEnvironment.getApplication(), new Bundle(), new Bundle());
        List<String> results = new ArrayList<>();
        Callback<String> callback = new Callback<String>() {
            @Override
            public void onResponse(@NonNull Response<String> response) {
                results.add(response.getCode() + " " + response.getData());
            }

            @Override
            public void onFailure(@NonNull Throwable t) {
                results.add("failure " + t.getMessage());
            }
        };
        try (LoopbackServer server = new LoopbackServer()) {
            server.answer("/echo", 200, "ok");
            new EchoRequest(server.url("/echo")).enqueue(callback);
            LoopbackServer.awaitMain(() -> results.size() == 1);
            server.answer("/echo", 404, "");
            new EchoRequest(server.url("/echo")).enqueue(callback);
            LoopbackServer.awaitMain(() -> results.size() == 2);

            assertEquals("200 OK", results.get(0));
            // A non-2xx status never reaches onResponse; the failure message carries the code and
            // the reason phrase.
            assertEquals("failure code: 404, errorMessage: Not Found", results.get(1));
            LoopbackServer.Request request = server.requests.get(0);
            assertEquals("2", request.query.get("page"));
            assertEquals("hi", request.form.get("text"));
            // Only the start of the User-Agent is fixed here; what follows "(Android " is not
            // checked.
            assertTrue(request.headers.getFirst("User-Agent").startsWith("Heart/1.0 (Android "));
        }
    }
}
