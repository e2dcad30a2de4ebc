// Stand-in for the Facebook login provider: its SDK name and its instance, no login flow.
package ru.pelraro.mrgservice.facebook;

import ru.pelraro.mrgservice.facebook.data.AppSettings;

public class MRGSFacebook {
    private static MRGSFacebook self;

    private MRGSFacebook() {
    }

    public static String getSdkName() {
        return "Facebook";
    }

    public static MRGSFacebook createInstance(AppSettings settings) {
        // Each call replaces the shared instance, and settings are not kept. getInstance returns
        // null until the first call.
        self = new MRGSFacebook();
        return self;
    }

    public static MRGSFacebook getInstance() {
        return self;
    }
}
