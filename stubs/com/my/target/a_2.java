// Stand-in for the ad SDK's request params: the ad server's URL to load from.
package com.my.target;

import androidx.annotation.NonNull;

public final class a_2 {

    @NonNull
    private final String url;

    public a_2(@NonNull String url) {
        this.url = url;
    }

    @NonNull
    public String getUrl() {
        return url;
    }
}
