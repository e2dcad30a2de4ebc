/*
 * Checks FacebookEventsWrapper by reading what the Facebook SDK logs as it creates each app event.
 * Before every case the wrapper's static logger is reset, the SDK's init provider is created and
 * logging of app events is switched on, and old logs are cleared. The cases then match event
 * names, parameters, the value to sum and the currency in the logged JSON, and check that calls
 * made before Init log nothing.
 */
package games.my.random.randomlib.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.FacebookInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookEventsWrapperTest {
    @Before
    public void freshProcess() throws Exception {
        // The logger is static, so it is cleared by reflection to make each case start
        // uninitialized; callsBeforeInitAreDropped depends on this.
        Field logger = FacebookEventsWrapper.class.getDeclaredField("mLogger");
        logger.setAccessible(true);
        logger.set(null, null);
        // Android creates the SDK's init provider, declared in the manifest, when the app starts.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // The SDK shows each app event it creates in its APP_EVENTS log.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Clearing here leaves only events logged by the case itself, as the SDK may log during
        // setup.
        ShadowLog.clear();
    }

    private static List<String> appEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only messages that start with the SDK's "Created app event" prefix count, so other
            // log lines don't change the counts.
            if (item.msg.startsWith("Created app event")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    @Test
    public void eventsReachTheSdkLogger() {
        FacebookEventsWrapper.Init(RuntimeEnvironment.getApplication());
        Bundle params = FacebookEventsWrapper.GetBundle();
        params.putString("level", "3");

        // The same params bundle is used for level_up and coins, so both events carry "level":"3";
        // null params are accepted.
        FacebookEventsWrapper.LogEvent("level_up", params);
        FacebookEventsWrapper.LogEvent("tutorial_done", null);
        FacebookEventsWrapper.LogEventWithValue("coins", params, 25.0);
        FacebookEventsWrapper.LogEventWithValue("gems", null, 2.0);

        List<String> events = appEvents();
        // Four calls give exactly four events, in call order, so each index matches one call.
        assertEquals(4, events.size());
        assertTrue(events.get(0).contains("\"_eventName\":\"level_up\"") && events.get(0).contains("\"level\":\"3\""));
        assertTrue(events.get(1).contains("\"_eventName\":\"tutorial_done\""));
        assertTrue(events.get(2).contains("\"_eventName\":\"coins\"") && events.get(2).contains("\"_valueToSum\":25")
                && events.get(2).contains("\"level\":\"3\""));
        // The value passed to LogEventWithValue appears as _valueToSum, here 2.0 logged as 2.
        assertTrue(events.get(3).contains("\"_eventName\":\"gems\"") && events.get(3).contains("\"_valueToSum\":2"));
    }

    @Test
    public void purchasesReachTheSdkLoggerAndAnUnknownCurrencyThrows() {
        FacebookEventsWrapper.Init(RuntimeEnvironment.getApplication());
        Bundle params = FacebookEventsWrapper.GetBundle();
        params.putString("item", "sword");

        FacebookEventsWrapper.LogPurchase(1.99, "USD");
        FacebookEventsWrapper.LogPurchaseWithParameters(4.5, "EUR", params);

        List<String> events = appEvents();
        assertEquals(2, events.size());
        // A purchase puts its currency code in fb_currency and its amount in _valueToSum.
        assertTrue(events.get(0).contains("\"fb_currency\":\"USD\"") && events.get(0).contains("\"_valueToSum\":1.99"));
        assertTrue(events.get(1).contains("\"fb_currency\":\"EUR\"") && events.get(1).contains("\"item\":\"sword\""));
        try {
            // An unknown currency code throws IllegalArgumentException, and the count stays at 2,
            // so the failed purchase logs nothing.
            FacebookEventsWrapper.LogPurchase(1.0, "NOPE");
            throw new AssertionError("an unknown currency code must throw");
        } catch (IllegalArgumentException expected) {
            assertEquals(2, appEvents().size());
        }
    }

    @Test
    public void callsBeforeInitAreDropped() {
        FacebookEventsWrapper.LogEvent("level_up", null);
        FacebookEventsWrapper.LogEventWithValue("coins", null, 1.0);
        // Before Init even the unknown currency "NOPE" does not throw, because the call is dropped
        // before the currency is checked.
        FacebookEventsWrapper.LogPurchase(1.0, "NOPE");
        FacebookEventsWrapper.LogPurchaseWithParameters(1.0, "USD", null);

        assertTrue(appEvents().isEmpty());
    }
}
