// Stand-in for the VK login provider: its SDK name and its instance, no login flow.
package ru.pelraro.mrgservice.vk;

public class MRGSVK {
    private static MRGSVK self;

    private MRGSVK() {
    }

    public static String getSdkName() {
        return "VK";
    }

    public static MRGSVK createInstance() {
        // Each call replaces the held instance. getInstance returns null until the first call.
        self = new MRGSVK();
        return self;
    }

    public static MRGSVK getInstance() {
        return self;
    }
}
