package ru.pelraro.mrgservice.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A push service's token source; initialize comes first.
 */
public interface PushMessaging {
    /**
     * Null when no token is available.
     */
    @Nullable
    String getToken();

    void initialize(@NonNull Context context);
}
