/*
 * Checks that MRGService.start creates the service and a new advertising module, and that the
 * service tracks the activity in front through the lifecycle, passing starts and stops to the
 * module. A second case starts with Huawei billing and expects the device's advertising id to come
 * from the Huawei identifier client.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {
    private static List<String> moduleCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MRGService")) {
            // The module logs under the "MRGService" tag with a fixed prefix; cutting the prefix
            // off leaves just the call name, such as "onStart".
            if (item.msg.startsWith("MRGService: MRGSAdvertisingModule on")) {
                calls.add(item.msg.substring("MRGService: MRGSAdvertisingModule ".length()));
            }
        }
        return calls;
    }

    @Test
    public void startInitializesTheModulesAndFollowsTheFrontActivity() {
        MRGSAdvertisingModule before = MRGSAdvertisingModule.getInstance();
        MRGService.start(RuntimeEnvironment.getApplication(), new Bundle(), new Bundle());
        assertNotNull(MRGService.instance());
        assertNotNull(MRGSAdvertisingModule.getInstance());
        assertNotSame(before, MRGSAdvertisingModule.getInstance());
        // Logs from start itself are cleared, so only calls caused by the activities below are
        // counted.
        ShadowLog.clear();

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertSame(first.get(), MRGService.instance().getCurrentActivity());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertSame(second.get(), MRGService.instance().getCurrentActivity());
        // Stopping the first activity while the second is in front keeps the second as current;
        // once both stop, there is no current activity.
        first.pause().stop();
        assertSame(second.get(), MRGService.instance().getCurrentActivity());
        second.pause().stop();
        assertNull(MRGService.instance().getCurrentActivity());

        // Two activities started and stopped give four module calls in order.
        assertEquals(Arrays.asList("onStart", "onStart", "onStop", "onStop"), moduleCalls());
    }

    @Test
    public void withHuaweiBillingTheDeviceGivesTheHuaweiAdvertisingId() throws Exception {
        Bundle settings = new Bundle();
        settings.putString("billing", "huawei");
        MRGService.start(RuntimeEnvironment.getApplication(), settings, new Bundle());
        // The advertising id is filled in by background work, so this waits up to about 5 seconds
        // for it.
        LoopbackServer.awaitMain(() -> MRGSDevice.instance().isAdvertisingIdSet());

        assertEquals(com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId(),
                MRGSDevice.instance().getAdvertisingId());
    }
}
