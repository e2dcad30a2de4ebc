// Stand-in for the ad SDK's section parser: reads {"sections": [{"name": ..., "data": ...}]}.
package com.my.target;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class k implements d<cp> {

    @NonNull
    public static d<cp> h() {
        return new k();
    }

    @Nullable
    @Override
    public cp a(@NonNull String raw) {
        cp result = new cp();
        try {
            JSONArray sections = new JSONObject(raw).getJSONArray("sections");
            for (int n = 0; n < sections.length(); n++) {
                JSONObject section = sections.getJSONObject(n);
                result.getSections().add(new bp(section.getString("name"), section.optString("data")));
            }
        } catch (JSONException ex) {
            return null;
        }
        return result;
    }

    @NonNull
    @Override
    public cp a(@NonNull List<bp> sections) {
        cp result = new cp();
        result.getSections().addAll(sections);
        return result;
    }
}
