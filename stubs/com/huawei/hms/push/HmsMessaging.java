// Stand-in for Huawei Mobile Services' push messaging: with auto init on, a push token is made once for this install and kept.
package com.huawei.hms.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class HmsMessaging {
    /** Where this stand-in keeps the install's push token; HmsInstanceId reads it. */
    public static final String PREFS = "hms.push";
    public static final String KEY_TOKEN = "token";

    private final Context context;

    private HmsMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging(context);
    }

    public void setAutoInitEnabled(boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (enabled && !prefs.contains(KEY_TOKEN)) {
            prefs.edit().putString(KEY_TOKEN, UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }
}
