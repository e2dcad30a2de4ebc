/*
 * Wraps a value that may be absent. empty() shares one instance holding null, and of() wraps a
 * non-null value. Callers test isPresent before get, or use orElse.
 */
package ru.pelraro.mrgservice.utils.optional;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class Optional<T> {
    private static final Optional<?> EMPTY = new Optional<>(null);

    @Nullable
    private final T value;

    private Optional(@Nullable T value) {
        this.value = value;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        // The cast holds for any T because the shared instance only ever holds null.
        return (Optional<T>) EMPTY;
    }

    @NonNull
    public static <T> Optional<T> of(@NonNull T value) {
        // The check runs because the annotation alone does not stop a caller from passing null.
        if (value == null) {
            throw new NullPointerException("value");
        }
        return new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    @NonNull
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }
}
