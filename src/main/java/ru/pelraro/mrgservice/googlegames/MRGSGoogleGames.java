// Stand-in for the Google Play Games login provider: its SDK name, settings and instance, no login flow.
package ru.pelraro.mrgservice.googlegames;

import android.os.Bundle;

public class MRGSGoogleGames {
    private static MRGSGoogleGames self;

    public static class InitParams {
        public final boolean enabled;
        public final String appId;

        public InitParams(Bundle settings) {
            // Only "true", in any letter case, enables it; a missing key disables it. appId is
            // null when it is absent.
            enabled = Boolean.parseBoolean(settings.getString("enable", "false"));
            appId = settings.getString("appId");
        }
    }

    private MRGSGoogleGames() {
    }

    public static String getSdkName() {
        return "GoogleGames";
    }

    public static MRGSGoogleGames createInstance(InitParams params) {
        // Each call replaces the shared instance, and params are not kept.
        self = new MRGSGoogleGames();
        return self;
    }

    public static MRGSGoogleGames getInstance() {
        return self;
    }
}
