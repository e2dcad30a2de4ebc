// Stand-in for the ad SDK's parser: makes a result from a raw answer (null when unreadable) or from given sections.
package com.my.target;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface d<T extends cn> {
    @Nullable
    T a(@NonNull String raw);

    @NonNull
    T a(@NonNull List<bp> sections);
}
