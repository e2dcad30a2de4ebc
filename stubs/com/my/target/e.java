// Stand-in for the ad SDK's result checker; nothing of it is needed by the loader here.
package com.my.target;

import androidx.annotation.NonNull;

public final class e {

    private static final e INSTANCE = new e();

    @NonNull
    public static e e() {
        return INSTANCE;
    }
}
