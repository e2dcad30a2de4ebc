package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * A store's advertising id service; it may block, so it is asked off the main thread.
 */
public interface AdvertisingIdClient {
    @NonNull
    Info getAdvertisingIdInfo(@NonNull Context context) throws Exception;

    /**
     * Wraps the id alone; it is never null.
     */
    final class Info {
        @NonNull
        private final String id;

        public Info(@NonNull String id) {
            this.id = id;
        }

        @NonNull
        public String getId() {
            return id;
        }
    }
}
