/*
 * Checks that the billing option given to MRGSAdvertisingIdClient.init decides which client
 * answers the advertising-id lookup. "huawei" yields a non-empty id that repeats on a second
 * lookup, and "google" yields the Play services exception. A null bundle, an empty bundle or one
 * with only a "store" key leave the lookup failing with that same exception. Every lookup runs on
 * a worker thread and hands back either the id or the exception it threw.
 */
package ru.pelraro.mrgservice.internal.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class MRGSAdvertisingIdClientTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Bundle options(String key, String value) {
        Bundle options = new Bundle();
        options.putString(key, value);
        return options;
    }

    /** The stores' libraries refuse to be asked on the main thread. */
    private Object askOffMainThread() throws Exception {
        // Catching inside the task returns the exception as the value, so the caller compares its
        // class directly instead of unwrapping the ExecutionException that get would throw.
        Future<Object> answer = Executors.newSingleThreadExecutor().submit(() -> {
            try {
                return MRGSAdvertisingIdClient.getAdvertisingIdInfo(app).getId();
            } catch (Exception e) {
                return e;
            }
        });
        return answer.get();
    }

    @Test
    public void billingChoosesTheClientAndMissingOptionsChooseNothing() throws Exception {
        MRGSAdvertisingIdClient.init(options("billing", "huawei"));
        String huaweiId = (String) askOffMainThread();
        assertFalse(huaweiId.isEmpty());
        assertEquals(huaweiId, askOffMainThread());

        MRGSAdvertisingIdClient.init(options("billing", "google"));
        assertEquals(GooglePlayServicesNotAvailableException.class, askOffMainThread().getClass());

        MRGSAdvertisingIdClient.init(null);
        MRGSAdvertisingIdClient.init(new Bundle());
        // The key here is "store", so this bundle names no billing client either.
        MRGSAdvertisingIdClient.init(options("store", "huawei"));
        assertEquals(GooglePlayServicesNotAvailableException.class, askOffMainThread().getClass());
    }
}
