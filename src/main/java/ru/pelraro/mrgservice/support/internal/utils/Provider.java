/*
 * Declares a single-method source of a value of type T.
 */
package ru.pelraro.mrgservice.support.internal.utils;

public interface Provider<T> {
    T get();
}
