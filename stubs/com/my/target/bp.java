// Stand-in for the ad SDK's ad section: its name and data.
package com.my.target;

import androidx.annotation.NonNull;

public final class bp {

    @NonNull
    public final String name;
    @NonNull
    public final String data;

    public bp(@NonNull String name, @NonNull String data) {
        this.name = name;
        this.data = data;
    }
}
