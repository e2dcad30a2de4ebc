/*
 * Checks that an event turned into JSON and read back keeps its query, form and header maps and
 * its action, and that unreadable JSON gives an event with an empty action instead of an
 * exception.
 */
package ru.pelraro.mrgservice.gdpr.statistics.events;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
    @Test
    public void jsonKeepsAllThreeMapsAndUnreadableJsonHasNoAction() {
        Event event = AcceptedAgreementEvent.builder()
                .withAppId("app1")
                .withDialog(1)
                .withIdfa("ad-id")
                .withUserAgent("Heart")
                .build();

        Event copy = Event.fromJson(event.toJson());

        assertEquals(event.getGetParams(), copy.getGetParams());
        assertEquals(event.getPostParams(), copy.getPostParams());
        assertEquals(event.getHeaderParams(), copy.getHeaderParams());
        assertEquals("acceptAgreement", copy.getAction());
        assertEquals("", Event.fromJson("{not json").getAction());
    }
}
