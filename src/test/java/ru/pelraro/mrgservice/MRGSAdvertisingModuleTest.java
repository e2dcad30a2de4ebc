/*
 * Starts MRGService with api_url pointing at a LoopbackServer and creates the advertising object
 * through its factory, with a listener that records "content <map>" or "error". Each load queues
 * one reply, calls loadContent and waits for the listener. The cases check the campaign request
 * sent to the server, which replies count as loading errors, and that a reply to another request
 * does not count as content.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

@RunWith(RobolectricTestRunner.class)
public class MRGSAdvertisingModuleTest {
    private LoopbackServer server;
    private final List<String> heard = new ArrayList<>();
    private MRGSAdvertImpl advert;

    @Before
    public void startService() throws Exception {
        server = new LoopbackServer();
        Bundle settings = new Bundle();
        settings.putString("api_url", server.url("/api"));
        MRGService.start(RuntimeEnvironment.getApplication(), settings, new Bundle());
        advert = MRGSAdvertisingFactory.createMRGSAdvertising(false);
        advert.setListener(new MRGSAdvertImpl.MRGSAdvertListener() {
            @Override
            public void onContentLoaded(MRGSMap content) {
                heard.add("content " + content);
            }

            @Override
            public void onLoadingError() {
                heard.add("error");
            }
        });
    }

    @After
    public void stopServer() {
        server.close();
    }

    private String load(int code, String answer) throws Exception {
        // Cleared each time so the returned string holds only the callbacks of this load.
        heard.clear();
        server.answer("/api", code, answer);
        advert.loadContent();
        LoopbackServer.awaitMain(() -> !heard.isEmpty());
        return heard.toString();
    }

    @Test
    public void theCampaignAnswerReachesTheGameAndBadAnswersAreLoadingErrors() throws Exception {
        // The campaign map prints as {campaign=summer}; the request carries its action in the
        // query and two SENDING_PARAMS flags in the form.
        assertEquals("[content {campaign=summer}]", load(200, "{\"response\": {\"campaign\": \"summer\"}}"));
        LoopbackServer.Request request = server.requests.get(0);
        assertEquals("iuas_check_campaign", request.query.get("action"));
        assertEquals("1", request.form.get("SENDING_PARAMS[cross_promo]"));
        assertEquals("1", request.form.get("SENDING_PARAMS[advertisingid]"));

        // Four bad replies each end as an error: no "response" key, a body that is not JSON, a
        // "roller" response_type, and HTTP 500.
        assertEquals("[error]", load(200, "{\"other\": 1}"));
        assertEquals("[error]", load(200, "not json"));
        assertEquals("[error]", load(200, "{\"response\": {}, \"response_type\": \"roller\"}"));
        assertEquals("[error]", load(500, "{\"response\": {}}"));
    }

    @Test
    public void anAnswerToARequestWithoutCrossPromoIsIgnored() throws Exception {
        // Builds a campaign request with advertisingid but no cross_promo and sends it through the
        // transfer manager directly, so it uses up the queued campaign reply.
        MRGSMap sendingParams = new MRGSMap();
        sendingParams.addObject("advertisingid", 1);
        MRGSRequest request = new MRGSRequest();
        request.mGet.addObject("action", "iuas_check_campaign");
        request.mPost.addObject("SENDING_PARAMS", sendingParams);
        server.answer("/api", 200, "{\"response\": {\"campaign\": \"summer\"}}");
        MRGSTransferManager.addToSendingBuffer(request);
        // Waiting for that request to reach the server makes sure it takes the queued reply before
        // loadContent runs.
        LoopbackServer.awaitMain(() -> !server.requests.isEmpty());
        advert.loadContent();
        LoopbackServer.awaitMain(() -> !heard.isEmpty());

        // loadContent's own request then gets the default empty 200 reply, and the campaign answer
        // to the other request never reaches the listener, so the only callback is "error".
        assertEquals(Arrays.asList("error"), heard);
    }
}
