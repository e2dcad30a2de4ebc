/*
 * Parses the URL once and opens it in a Custom Tab bound to one browser package. setPackage
 * restricts the intent to that package, so launchUrl throws ActivityNotFoundException if the
 * package cannot handle it.
 */
package ru.pelraro.mrgservice.internal;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Opens a URL in a Custom Tab of the given browser.
 */
public class CustomTab {
    private final Uri uri;

    public CustomTab(@NonNull String url) {
        this.uri = Uri.parse(url);
    }

    public void openCustomTab(@NonNull Activity activity, @NonNull String packageName) {
        CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
        intent.intent.setPackage(packageName);
        intent.launchUrl(activity, uri);
    }
}
