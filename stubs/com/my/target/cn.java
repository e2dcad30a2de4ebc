// Stand-in for the ad SDK's load result: the sections it holds.
package com.my.target;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public abstract class cn {

    private final List<bp> sections = new ArrayList<>();

    @NonNull
    public List<bp> getSections() {
        return sections;
    }
}
