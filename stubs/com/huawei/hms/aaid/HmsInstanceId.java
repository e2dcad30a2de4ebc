// Stand-in for Huawei Mobile Services' instance id: gives the push token of this install, null until auto init made one.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.push.HmsMessaging;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken() {
        return context.getSharedPreferences(HmsMessaging.PREFS, Context.MODE_PRIVATE).getString(HmsMessaging.KEY_TOKEN, null);
    }
}
