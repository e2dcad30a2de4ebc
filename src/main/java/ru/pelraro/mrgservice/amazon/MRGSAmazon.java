// Stand-in for the Amazon login provider: its SDK name and its instance, no login flow.
package ru.pelraro.mrgservice.amazon;

public class MRGSAmazon {
    private static MRGSAmazon self;

    private MRGSAmazon() {
    }

    public static String getSdkName() {
        return "Amazon";
    }

    /** encryptString keys the provider's stored data; the stand-in stores none. */
    public static MRGSAmazon createInstance(String encryptString) {
        // Each call replaces the shared instance. getInstance returns null until the first call.
        self = new MRGSAmazon();
        return self;
    }

    public static MRGSAmazon getInstance() {
        return self;
    }
}
