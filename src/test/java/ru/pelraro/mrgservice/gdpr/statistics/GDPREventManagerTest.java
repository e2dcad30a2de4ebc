/*
 * Drives GDPREventManager against a LoopbackServer given as gdpr_url, with an agreement version
 * supplier that returns 3. Events go out as POST requests with their values in the query and
 * device ids in the form. A send that fails, or that finds no network, is stored in shared
 * preferences, one per action, and resendUnsentEvents sends and removes it.
 */
package ru.pelraro.mrgservice.gdpr.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import ru.pelraro.mrgservice.LoopbackServer;
import ru.pelraro.mrgservice.MRGService;

@RunWith(RobolectricTestRunner.class)
public class GDPREventManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private GDPREventManager manager;

    @Before
    public void startService() throws Exception {
        server = new LoopbackServer();
        Bundle settings = new Bundle();
        settings.putString("gdpr_url", server.url("/gdpr"));
        MRGService.start(app, settings, new Bundle());
        // The supplier's 3 is what appears below as agreementVersion "3".
        manager = new GDPREventManager(() -> 3);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Reads the stored unsent events; with nothing saved yet the default empty set is returned.
     */
    private Set<String> stored() {
        return app.getSharedPreferences(EventStorage.PREF_NAME, Context.MODE_PRIVATE)
                .getStringSet(EventStorage.KEY_UNSENT_EVENTS, new HashSet<>());
    }

    @Test
    public void eventsReachTheServerWithTheirValues() throws Exception {
        manager.sendOpenAgreementEvent("app1");
        // Waiting after each send keeps the requests list in send order, so index 0 is open and 1
        // is accept.
        server.awaitRequests(1);
        manager.sendAcceptAgreementEvent("app1", true, "DE", false);
        server.awaitRequests(2);

        LoopbackServer.Request open = server.requests.get(0);
        assertEquals("POST", open.method);
        assertEquals("openAgreement", open.query.get("action"));
        assertEquals("app1", open.query.get("appId"));
        assertEquals("3", open.query.get("agreementVersion"));
        assertTrue(open.query.get("hash").length() > 0);

        LoopbackServer.Request accept = server.requests.get(1);
        assertEquals("acceptAgreement", accept.query.get("action"));
        assertEquals("DE", accept.query.get("country"));
        // Booleans go out as "1" and "0": dialog was true and sendEmail false in the call above.
        assertEquals("1", accept.query.get("dialog"));
        assertEquals("0", accept.query.get("sendEmail"));
        assertEquals(Locale.getDefault().getLanguage(), accept.query.get("language"));
        assertTrue(accept.form.containsKey("idfa") && accept.form.containsKey("openUDID") && accept.form.containsKey("openUDIDHuawei"));
        // The User-Agent header carries the app's label.
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(), accept.headers.getFirst("User-Agent"));
        // Both sends got the default 200 reply, so nothing is left stored.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void failedEventsAreKeptOnePerActionAndResent() throws Exception {
        // One 500 reply is queued, so the first send fails and is stored.
        server.answer("/gdpr", 500, "");
        manager.sendOpenAgreementEvent("first");
        server.awaitRequests(1);
        assertEquals(1, stored().size());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network reads as offline, so the second send never reaches the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.sendOpenAgreementEvent("second");
        server.awaitRequests(1);
        assertEquals(1, server.requests.size());
        assertEquals(1, stored().size());
        // The stored set still has one entry, now holding "second": both events are openAgreement,
        // so the new one replaced the first.
        assertTrue(stored().iterator().next().contains("second"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, the stored event is sent; it gets the default 200 reply and is removed.
        manager.resendUnsentEvents();
        server.awaitRequests(2);
        assertEquals("second", server.requests.get(1).query.get("appId"));
        assertTrue(stored().isEmpty());
    }
}
