/*
 * Builds ad loaders whose result type is cp, either loading through the superclass from the
 * request parameters or starting from sections handed in up front. The static a(...) factories
 * pick between these two sources, and the single-section factory wraps its argument into a
 * one-element list. a(Context) arms a timeout on the timer before loading starts. b(Context)
 * routes through d, which chooses the preloaded path when the list is non-null. The nested a_2
 * supplies the base class with its factory objects.
 */
package com.my.target;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class i extends com.my.target.b {

    @NonNull
    private final ik timer;
    @Nullable
    private final List<bp> preloadedSections;
    @Nullable
    private Runnable timeoutRunnable;

    /**
     * With no preloaded list, d(Context) always falls back to the superclass load.
     */
    private i(@NonNull com.my.target.a_2 params, int timeoutSeconds) {
        this(null, params, timeoutSeconds);
    }

    private i(@Nullable List<bp> sectionList, @NonNull com.my.target.a_2 requestParams, int timeoutSeconds) {
        super(new a_2(), requestParams);
        this.preloadedSections = sectionList;
        // The seconds are scaled by 1000, so 10 becomes 10000; int multiplication overflows above
        // about 2.1 million seconds.
        this.timer = ik.J(timeoutSeconds * 1000);
    }

    @NonNull
    public static com.my.target.b<cp> a(@NonNull com.my.target.a_2 requestParams, int timeoutSeconds) {
        return new i(requestParams, timeoutSeconds);
    }

    @NonNull
    public static com.my.target.b<cp> a(@NonNull bp preloadedSection,
                                        @NonNull com.my.target.a_2 requestParams, int timeoutSeconds) {
        // The section goes into a fresh one-element list so it takes the same path as the list
        // overload.
        ArrayList<bp> banners = new ArrayList<>();
        banners.add(preloadedSection);
        return new i(banners, requestParams, timeoutSeconds);
    }

    @NonNull
    public static com.my.target.b<cp> a(@NonNull List<bp> preloadedSections,
                                        @NonNull com.my.target.a_2 requestParams, int timeoutSeconds) {
        // The list is stored as given. An empty list still counts as preloaded, because only null
        // selects the superclass path.
        return new i(preloadedSections, requestParams, timeoutSeconds);
    }

    @NonNull
    @Override
    public com.my.target.b<cp> a(@NonNull Context context) {
        // The runnable is built once per instance, so repeated a(Context) calls schedule the same
        // object.
        if (timeoutRunnable == null) {
            // On timeout, unschedule itself and report the loading failure
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // i.this is needed because plain this inside the anonymous class is the
                    // Runnable.
                    timer.e(i.this.timeoutRunnable);
                    a(null, "ad loading timeout");
                }
            };
        }
        // Scheduling happens before super.a starts loading, so the timeout spans the whole load.
        timer.d(timeoutRunnable);
        return super.a(context);
    }

    @Nullable
    @Override
    protected cn b(@NonNull Context context) {
        return d(context);
    }

    @Nullable
    protected cp d(@NonNull Context context) {
        cn result;
        // Preloaded sections skip the superclass load. They are passed with a null second argument
        // and the store from db.cE(), and the result goes through a(cp, context) again.
        if (preloadedSections != null) {
            db adConfigStore = db.cE();
            result = a((cp) a(preloadedSections, null, b_3.b(), adConfigStore, context), context);
        } else {
            result = super.b(context);
        }
        // A value from super.b that is not a cp throws ClassCastException here.
        return (cp) result;
    }

    /**
     * An instance of this class is the first superclass constructor argument. a() always returns
     * true, and each other method returns what its static factory gives.
     */
    static class a_2 implements com.my.target.b.a_2<cp> {


        private a_2() {
        }

        @Override
        public boolean a() {
            return true;
        }

        @NonNull
        @Override
        public c<cp> b() {
            return j.f();
        }

        @Nullable
        @Override
        public d<cp> c() {
            return k.h();
        }

        @NonNull
        @Override
        public e d() {
            return e.e();
        }
    }

    public interface b extends com.my.target.b.b_2 {
    }
}
