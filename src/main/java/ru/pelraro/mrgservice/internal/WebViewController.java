package ru.pelraro.mrgservice.internal;

import android.os.Bundle;

/**
 * Drives a web login: the URL to open and what to do with each URL the page goes to.
 */
public interface WebViewController {
    /** The user left the login. */
    void dismiss();

    /**
     * The first page the login opens.
     */
    String getUrl();

    void saveStateToBundle(Bundle outState);

    /** True when the URL ended the login and is not to be loaded. */
    boolean shouldOverrideUrlLoading(String url);
}
