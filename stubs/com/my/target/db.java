// Stand-in for the ad SDK's ad config store; nothing of it is needed to build a result here.
package com.my.target;

import androidx.annotation.NonNull;

public final class db {

    private static final db INSTANCE = new db();

    @NonNull
    public static db cE() {
        return INSTANCE;
    }
}
