package ru.pelraro.mrgservice.support.internal.api;

import androidx.annotation.NonNull;

/**
 * Told how a support request went, on the UI thread.
 */
public interface Callback<T> {
    void onResponse(@NonNull Response<T> response);

    /**
     * Called in place of onResponse when the request itself fails.
     */
    void onFailure(@NonNull Throwable t);
}
