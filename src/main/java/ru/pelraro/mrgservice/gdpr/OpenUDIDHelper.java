package ru.pelraro.mrgservice.gdpr;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSThreadUtil;

/**
 * Looks up the device's advertising ids off the main thread and answers on the main thread.
 */
public final class OpenUDIDHelper {
    public interface CallbackOpenUDID {
        void result(@NonNull OpenUDID openUDID);
    }

    public static void getOpenUDID(@NonNull final CallbackOpenUDID callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                final OpenUDID openUDID = new OpenUDID();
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
