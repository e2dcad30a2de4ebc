// Stand-in for the Facebook login provider's settings: read from its Bundle, no login flow behind them.
package ru.pelraro.mrgservice.facebook.data;

import android.os.Bundle;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class AppSettings {
    private final boolean enabled;
    private final String appId;

    /** encryptString keys the provider's stored data; the stand-in stores none. */
    public AppSettings(Bundle settings, String encryptString) {
        // Only "true", in any letter case, enables it. A missing key or any other value disables
        // it.
        enabled = Boolean.parseBoolean(settings.getString("enable", "false"));
        appId = settings.getString("appId");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isValid() {
        // Valid only when an appId is given; enabled is not checked here.
        return MRGSStringUtils.isNotEmpty(appId);
    }
}
