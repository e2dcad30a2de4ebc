// Stand-in for the ad SDK's loading session; nothing of it is needed to build a result here.
package com.my.target;

import androidx.annotation.NonNull;

public final class b_3 {

    @NonNull
    public static b_3 b() {
        return new b_3();
    }
}
