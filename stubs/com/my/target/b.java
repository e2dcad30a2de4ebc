// Stand-in for the ad SDK's base loader: loads a result off the main thread and hands it, or a failure, to the listener once.
package com.my.target;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public abstract class b<T extends cn> {

    /** What a kind of load is made of: its request maker, parser and checker. */
    public interface a_2<T extends cn> {
        boolean a();

        @NonNull
        c<T> b();

        @Nullable
        d<T> c();

        @NonNull
        e d();
    }

    /** Told once: the result, or null and the reason of the failure. */
    public interface b_2<T extends cn> {
        void a(@Nullable T result, @Nullable String error);
    }

    @NonNull
    private final a_2<T> factory;
    @NonNull
    private final com.my.target.a_2 params;
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private b_2<T> listener;
    private boolean delivered;

    protected b(@NonNull a_2<T> factory, @NonNull com.my.target.a_2 params) {
        this.factory = factory;
        this.params = params;
    }

    @NonNull
    public b<T> a(@Nullable b_2<T> listener) {
        this.listener = listener;
        return this;
    }

    @NonNull
    public b<T> a(@NonNull final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = b(context);
                a(result, result == null ? "no ad" : null);
            }
        }).start();
        return this;
    }

    /** Requests the raw answer for the params and parses it. */
    @Nullable
    protected T b(@NonNull Context context) {
        String raw = factory.b().a(params);
        d<T> parser = factory.c();
        if (raw == null || parser == null) {
            return null;
        }
        return a(parser.a(raw), context);
    }

    /** A result without sections is no result. */
    @Nullable
    protected T a(@Nullable T result, @NonNull Context context) {
        return result != null && !result.getSections().isEmpty() ? result : null;
    }

    /** Builds the result from given sections, without a request. */
    @Nullable
    protected T a(@NonNull List<bp> sections, @Nullable T result, @NonNull b_3 session,
                  @NonNull db config, @NonNull Context context) {
        d<T> parser = factory.c();
        return parser == null ? null : parser.a(sections);
    }

    /** Delivers on the main thread; whatever comes after the first delivery is dropped. */
    protected void a(@Nullable final T result, @Nullable final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (delivered) {
                    return;
                }
                delivered = true;
                if (listener != null) {
                    listener.a(result, error);
                }
            }
        });
    }
}
