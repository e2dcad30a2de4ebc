/*
 * Checks the two push messaging back ends. The Huawei one gives a non-empty token that stays the
 * same for a second instance in the same install. The Google one sets up the default Firebase app
 * from the settings shipped with the app and has no token yet.
 */
package ru.pelraro.mrgservice.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.internal.google.GooglePushMessaging;
import ru.pelraro.mrgservice.internal.huawei.HuaweiPushMessaging;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void huaweiGivesTheTokenOfThisInstall() {
        PushMessaging push = new HuaweiPushMessaging();
        push.initialize(app);
        String token = push.getToken();

        assertFalse(token.isEmpty());
        // A new object, initialized again, returns the same token, so the token belongs to the
        // install rather than the object.
        PushMessaging again = new HuaweiPushMessaging();
        again.initialize(app);
        assertEquals(token, again.getToken());
    }

    @Test
    public void googleInitializesFirebaseFromTheShippedSettings() {
        PushMessaging push = new GooglePushMessaging();
        push.initialize(app);

        // The default FirebaseApp's application id must equal the string the app ships with,
        // showing initialize read those settings.
        assertEquals("1:000000000000:android:0000000000000000", FirebaseApp.getInstance().getOptions().getApplicationId());
        // No push server answers here, so no token has been issued yet.
        assertNull(push.getToken());
    }
}
