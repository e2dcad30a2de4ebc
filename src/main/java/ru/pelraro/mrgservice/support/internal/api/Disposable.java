package ru.pelraro.mrgservice.support.internal.api;

/**
 * A request that can be cancelled: after dispose its callback is not told.
 */
public interface Disposable {
    void dispose();
}
