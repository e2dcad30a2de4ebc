/*
 * Static URL helpers. encodeUrl percent-encodes text as UTF-8. parseResponseUri splits a redirect
 * URL's query and fragment into a Bundle. getChromePackage picks a browser that supports Custom
 * Tabs from those that handle http links.
 */
package ru.pelraro.mrgservice.internal;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.utils.optional.Optional;

public final class Utility {
    @NonNull
    public static String encodeUrl(@NonNull String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch does not occur in
            // practice. Wrapping it spares callers a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The params of a redirect URL, from its query and its fragment (the fragment's win).
     */
    @NonNull
    public static Bundle parseResponseUri(@NonNull String url) {
        Bundle values = new Bundle();
        Uri uri = Uri.parse(url);
        // The query is read first and the fragment second. Because putString overwrites, a key
        // present in both ends with the fragment's value: "?state=a#state=b" gives state=b.
        putParams(values, uri.getEncodedQuery());
        putParams(values, uri.getEncodedFragment());
        return values;
    }

    private static void putParams(@NonNull Bundle values, String encoded) {
        if (encoded == null) {
            return;
        }
        // Pairs without '=' or with an empty name (eq <= 0) are dropped, so "a=1&=2&b" yields only
        // a=1, and "c=" yields c mapped to an empty value. Names and values are decoded only after
        // splitting, so an encoded '&' or '=' inside them survives.
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            }
        }
    }

    /**
     * An installed browser that serves Custom Tabs, the default one first.
     */
    @NonNull
    public static Optional<String> getChromePackage() {
        PackageManager packageManager = MRGService.getAppContext().getPackageManager();
        List<String> browsers = new ArrayList<>();
        // Gathers every package that handles a bare http VIEW intent.
        // CustomTabsClient.getPackageName then returns one of them that supports Custom Tabs,
        // preferring the default handler, or null if none does.
        for (ResolveInfo info : packageManager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0)) {
            browsers.add(info.activityInfo.packageName);
        }
        String packageName = CustomTabsClient.getPackageName(MRGService.getAppContext(), browsers);
        return packageName == null ? Optional.<String>empty() : Optional.of(packageName);
    }
}
