package ru.pelraro.mrgservice.support.internal.api;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.support.internal.utils.Provider;

/**
 * The headers of every support request: the app and the system it runs on.
 */
public class HeaderProvider implements Provider<Map<String, String>> {
    @Override
    public Map<String, String> get() {
        // A new map on each call, so a caller can add headers without affecting other requests.
        Map<String, String> headers = new HashMap<>();
        // Built as bundle name/version (Android release), for example "com.example.game/1.2
        // (Android 13)".
        headers.put("User-Agent", MRGSApplication.instance().getApplicationBundleName() + "/"
                + MRGSApplication.instance().getApplicationVersion() + " (Android " + Build.VERSION.RELEASE + ")");
        return headers;
    }
}
