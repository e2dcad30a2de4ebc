/*
 * Holds the support service endpoints and builds authentication URIs that carry a code, the page
 * to open after login and the device OS. BASE_URL hosts the API calls and SUPPORT_SITE the widget
 * pages.
 */
package ru.pelraro.mrgservice.support.internal.api;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class MyGamesSupportApi {
    private static final String HOME_PAGE = "/";
    private static final String FEEDBACK_PAGE = "/feedback";

    private static final String CODE_PARAM = "code";
    private static final String REDIRECT_PARAM = "redirect";
    private static final String OS_NAME_PARAM = "os";
    private static final String OS_VERSION_PARAM = "os_version";

    public static final String BASE_URL = "https://mobile.support.vendor.example";

    public static final String AUTH_URL = BASE_URL + "/api/auth";
    public static final String COOKIES_URL = BASE_URL + "/devbar/api/get_cookies";

    public static final String SUPPORT_SITE = "https://widget.support.vendor.example";
    /**
     * Ends with '?' so callers can append a query string directly; SUPPORT_CHECK_URL works the
     * same way.
     */
    public static final String SUPPORT_URL = SUPPORT_SITE + "/?";
    public static final String SUPPORT_CHECK_URL = SUPPORT_SITE + "/notification/?";
    public static final String UNREAD_MESSAGE_URL = BASE_URL + "/api/unread";
    public static final String SUPPORTS_URL = BASE_URL + "/api/supports";
    public static final String UPLOAD_URL = SUPPORT_SITE + "/upload.php";

    @NonNull
    public static Uri home(@NonNull String code, @NonNull String osName, @NonNull String osVersion) {
        return Uri.parse(AUTH_URL).buildUpon()
                .appendQueryParameter(CODE_PARAM, code)
                .appendQueryParameter(REDIRECT_PARAM, HOME_PAGE)
                .appendQueryParameter(OS_NAME_PARAM, osName)
                .appendQueryParameter(OS_VERSION_PARAM, osVersion)
                .build();
    }

    @NonNull
    public static Uri category(@NonNull String code, @NonNull String segment, @NonNull String osName, @NonNull String osVersion) {
        return Uri.parse(AUTH_URL).buildUpon()
                .appendQueryParameter(CODE_PARAM, code)
                .appendQueryParameter(REDIRECT_PARAM, HOME_PAGE + segment)
                .appendQueryParameter(OS_NAME_PARAM, osName)
                .appendQueryParameter(OS_VERSION_PARAM, osVersion)
                .build();
    }

}
