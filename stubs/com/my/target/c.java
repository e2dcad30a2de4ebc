// Stand-in for the ad SDK's request maker: gives the raw answer to the request params, null when there is none.
package com.my.target;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface c<T extends cn> {
    @Nullable
    String a(@NonNull a_2 params);
}
