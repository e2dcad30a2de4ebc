/*
 * Adapts the Huawei Mobile Services advertising-id lookup to AdvertisingIdClient by wrapping the
 * returned id in Info. Any exception from the HMS call propagates to the caller.
 */
package ru.pelraro.mrgservice.internal.identifier.huawei;

import android.content.Context;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClient;

/**
 * The advertising id from Huawei Mobile Services.
 */
public class HuaweiAdvertisingIdClient implements AdvertisingIdClient {
    @NonNull
    @Override
    public Info getAdvertisingIdInfo(@NonNull Context context) throws Exception {
        return new Info(com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
    }
}
