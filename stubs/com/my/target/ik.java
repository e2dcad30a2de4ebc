// Stand-in for the ad SDK's timer: runs a task on the main looper after a fixed time.
package com.my.target;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public final class ik {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int delayMillis;

    private ik(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    @NonNull
    public static ik J(int delayMillis) {
        return new ik(delayMillis);
    }

    public void d(@NonNull Runnable task) {
        handler.postDelayed(task, delayMillis);
    }

    public void e(@NonNull Runnable task) {
        handler.removeCallbacks(task);
    }
}
