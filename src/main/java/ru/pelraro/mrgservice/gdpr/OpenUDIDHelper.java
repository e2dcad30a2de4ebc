/*
 * Collects both advertising ids in one background task, Google first and then Huawei, and posts
 * the filled OpenUDID to the callback on the UI thread. A lookup that throws an Exception leaves
 * its id as the empty string without stopping the other lookup.
 */
package ru.pelraro.mrgservice.gdpr;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClient;
import ru.pelraro.mrgservice.internal.identifier.google.GoogleAdvertisingIdClient;
import ru.pelraro.mrgservice.internal.identifier.huawei.HuaweiAdvertisingIdClient;

/**
 * Looks up the device's advertising ids off the main thread and answers on the main thread.
 */
public final class OpenUDIDHelper {
    public interface CallbackOpenUDID {
        void result(@NonNull OpenUDID openUDID);
    }

    /** Empty when the store's service gives none. */
    @NonNull
    private static String idOf(@NonNull AdvertisingIdClient client) {
        try {
            // This may block, which is why it is only called from the background runnable in
            // getOpenUDID.
            return client.getAdvertisingIdInfo(MRGService.getAppContext()).getId();
        } catch (Exception e) {
            // Every Exception is caught, including a missing store service, so one store's failure
            // does not lose the other store's id.
            MRGSLog.v("OpenUDIDHelper: " + e);
            return "";
        }
    }

    public static void getOpenUDID(@NonNull final CallbackOpenUDID callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                final OpenUDID openUDID = new OpenUDID();
                openUDID.googleOpenUDID = idOf(new GoogleAdvertisingIdClient());
                openUDID.huaweiOpenUDID = idOf(new HuaweiAdvertisingIdClient());
                // Switches back to the UI thread so that result may touch views.
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.result(openUDID);
                    }
                });
            }
        });
    }
}
