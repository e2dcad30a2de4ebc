/*
 * Pairs an HTTP code with an optional parsed body. Instances come only from the success factories,
 * and the one-argument factory assumes code 200.
 */
package ru.pelraro.mrgservice.support.internal.api;

import androidx.annotation.Nullable;

/**
 * The answer to a support request: its HTTP code and its parsed data.
 */
public final class Response<T> {
    private final int code;
    @Nullable
    private final T data;

    private Response(int code, @Nullable T data) {
        this.code = code;
        this.data = data;
    }

    public static <T> Response<T> success(int code, @Nullable T data) {
        return new Response<>(code, data);
    }

    public static <T> Response<T> success(@Nullable T data) {
        return new Response<>(200, data);
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public T getData() {
        return data;
    }
}
