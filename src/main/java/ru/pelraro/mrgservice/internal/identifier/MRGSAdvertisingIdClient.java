/*
 * Picks and holds one advertising-ID backend for the process. init reads the billing entry from a
 * Bundle, chooses the Huawei client for "huawei" and the Google client otherwise, and stores it in
 * a static singleton; getAdvertisingIdInfo then forwards to that client. Options that are null,
 * empty or lack the billing key leave any earlier instance in place.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identifier.google.GoogleAdvertisingIdClient;
import ru.pelraro.mrgservice.internal.identifier.huawei.HuaweiAdvertisingIdClient;

public class MRGSAdvertisingIdClient {

    private static final String TAG = "MRGSAdvertisingIdClient";

    private static MRGSAdvertisingIdClient instance;

    @NonNull
    private AdvertisingIdClient advertisingIdClient;

    private MRGSAdvertisingIdClient(@NonNull AdvertisingIdClient advertisingIdClient) {
        this.advertisingIdClient = advertisingIdClient;
    }

    public static void init(@Nullable Bundle params) {

        MRGSLog.function();

        if (checkOptions(params)) {

            String billing = (String) params.get("billing");
            AdvertisingIdClient instance = createInstance(billing);
            MRGSAdvertisingIdClient.instance = new MRGSAdvertisingIdClient(instance);
        }
    }

    /**
     * Must follow a successful init, since instance is only assigned there; exceptions from the
     * backend client pass through to the caller.
     */
    public static AdvertisingIdClient.Info getAdvertisingIdInfo(@NonNull Context context) throws Exception {
        return instance.advertisingIdClient.getAdvertisingIdInfo(context);
    }

    /* Private */

    @NonNull
    private static AdvertisingIdClient createInstance(@NonNull String billing) {

        // Only the exact lowercase string "huawei" selects Huawei; any other value, including a
        // null stored under the key, falls back to Google.
        if ("huawei".equals(billing)) {

            return new HuaweiAdvertisingIdClient();
        } else {

            return new GoogleAdvertisingIdClient();
        }
    }

    private static boolean checkOptions(@Nullable Bundle options) {

        if (options == null) {

            MRGSLog.vp(TAG + " cannot init, cause options is null");
            return false;
        }

        if (options.isEmpty()) {

            MRGSLog.vp(TAG + " cannot init, cause options is empty");
            return false;
        }

        if (!options.containsKey("billing")) {

            MRGSLog.vp(TAG + " cannot init, cause billing type not found");
            return false;
        }

        return true;
    }
}
