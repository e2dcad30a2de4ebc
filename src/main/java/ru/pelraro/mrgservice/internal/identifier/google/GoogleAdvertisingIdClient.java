package ru.pelraro.mrgservice.internal.identifier.google;

import android.content.Context;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClient;

/**
 * The advertising id from Google Play services; throws when they are missing.
 */
public class GoogleAdvertisingIdClient implements AdvertisingIdClient {
    @NonNull
    @Override
    public Info getAdvertisingIdInfo(@NonNull Context context) throws Exception {
        // A blocking call that Play services refuses on the main thread, so it is only used from
        // OpenUDIDHelper's background run.
        return new Info(com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
    }
}
