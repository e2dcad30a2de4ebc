/*
 * Runs an OAuth2 account login in either a web-view dialog or a custom-tab activity and reports
 * the outcome to an MRGSLoginCallback. The static entry points put the app id, app name, client
 * id, source and a new LoginResultReceiver into a Bundle. The constructor reads that Bundle back,
 * or a Bundle written by saveStateToBundle, to build a controller. getUrl produces the authorize
 * URL carrying a random state. shouldOverrideUrlLoading watches for the success redirect, checks
 * state and tokens, and sends either auth info or an error through the receiver. The receiver
 * turns that into onSuccess or onError on the main thread.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.mygames.ui.CustomTabMainActivity;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@SuppressWarnings("WeakerAccess")
public class MyGamesLoginController implements WebViewController {

    private static final String BASE_URL = "https://account.my.games/oauth2";
    /**
     * The first %s is the MRGS host, placed directly before "pub" with no separator added; the
     * second is the app id.
     */
    private static final String BASE_REDIRECT = "https://%spub/mygamesauth.php?mrgs_id=%s";
    /**
     * The first %s is the scheme: https for the web view, or "mygms-" plus the package name for
     * custom tabs; the second is the MRGS host.
     */
    private static final String BASE_LOGIN_SUCCESS_REDIRECT = "%s://%spub/mygamesloginsuccess.php";
    private static final String MY_GMS_SCHEME_PREFIX = "mygms-";

    private static final String CLIENT_SOURCE_KEY = "CLIENT_SOURCE";
    private static final String CHROME_TABS_SOURCE = "CHROME_CUSTOM_TAB";
    private static final String WEB_VIEW_SOURCE = "WEB_VIEW";

    private static final String HTTPS_SCHEME = "https";

    /**
     * Result code shared by both send paths; onReceiveResult ignores any other code.
     */
    private static final int LOGIN_RESULT = 1233123;

    private static final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";
    private static final String CLIENT_ID_KEY = "CLIENT_ID_KEY";
    private static final String APP_ID_KEY = "APP_ID_KEY";
    private static final String APP_NAME_KEY = "APP_NAME_KEY";
    private static final String STATE_KEY = "STATE_KEY";

    private static final String LOGIN_ERROR_KEY = "LOGIN_ERROR_KEY";
    private static final String LOGIN_RESPONSE_KEY = "LOGIN_RESPONSE";

    /**
     * Must survive recreation unchanged, or the redirect's state would no longer match and a valid
     * login would fail.
     */
    private final String state;

    private final String clientId;
    private final String appId;
    @Nullable
    private final String appName;
    private final String redirectUrl;
    private final String loginSuccessRedirect;

    /**
     * Either CHROME_CUSTOM_TAB or WEB_VIEW; an absent key falls back to WEB_VIEW in the
     * constructor.
     */
    private final String source;

    /**
     * Parcelable, so the same receiver travels through the argument Bundle and the saved-state
     * Bundle back to the callback that started the login.
     */
    private final ResultReceiver resultReceiver;
    /**
     * Held weakly so the controller does not keep the dialog alive; close then becomes a no-op
     * once the view is gone.
     */
    private final WeakReference<WebViewInterface> webView;

    /**
     * Expects a Bundle built by createLoginFragment, createChromeTabsLoginIntent or
     * saveStateToBundle, since all three use the same keys.
     */
    public MyGamesLoginController(WebViewInterface fragment, Bundle arguments) {
        // Random value sent as the OAuth state and checked against the one in the success
        // redirect, so a result started by a different login is rejected; a controller restored
        // from its saved state keeps the value.
        state = arguments.getString(STATE_KEY, String.valueOf(MRGS.random(0, Integer.MAX_VALUE)));
        this.webView = new WeakReference<>(fragment);
        this.resultReceiver = arguments.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
        this.clientId = arguments.getString(CLIENT_ID_KEY);
        this.appId = arguments.getString(APP_ID_KEY);
        this.appName = arguments.getString(APP_NAME_KEY, null);

        this.redirectUrl = String.format(BASE_REDIRECT, MRGService.getMRGSHost().getHost(), appId);

        this.source = arguments.getString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);

        if (WEB_VIEW_SOURCE.equals(source)) {
            // Only the redirect prefix is built here; shouldOverrideUrlLoading matches incoming
            // URLs with startsWith, so any query string after it still matches.
            this.loginSuccessRedirect = String.format(BASE_LOGIN_SUCCESS_REDIRECT, HTTPS_SCHEME, MRGService.getMRGSHost().getHost());
        } else {
            // Custom tabs return through the app's own scheme
            this.loginSuccessRedirect = String.format(BASE_LOGIN_SUCCESS_REDIRECT, MY_GMS_SCHEME_PREFIX + MRGService.getAppContext().getPackageName(), MRGService.getMRGSHost().getHost());
        }
    }

    /**
     * Only dismisses the view; callers send the login result first.
     */
    private void close(){
        WebViewInterface view = webView.get();
        if (view != null) {
            view.dismiss();
        }
    }

    /**
     * Returns null when no Chrome package is known, which loginInChromeTabs turns into the
     * no-Chrome-package error.
     */
    @Nullable
    private static Intent createChromeTabsLoginIntent(@NonNull Activity activity,
                                                      @NonNull String appId,
                                                      @Nullable String appName,
                                                      @NonNull String clientId,
                                                      @NonNull MRGSLoginCallback callback) {
        // orElse("") turns an absent package into an empty string, so one isEmpty check covers
        // both cases.
        String chromePackage = MRGSMyGames.getInstance().getChromePackage().orElse("");
        if (MRGSStringUtils.isEmpty(chromePackage)) {
            return null;
        }

        // A fresh receiver per login, so each result reaches only the callback of the call that
        // started it.
        LoginResultReceiver resultReceiver = new LoginResultReceiver(callback);

        Bundle params = new Bundle();
        params.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        params.putString(CustomTabMainActivity.EXTRA_CHROME_PACKAGE, chromePackage);
        params.putString(APP_ID_KEY, appId);
        params.putString(APP_NAME_KEY, appName);
        params.putString(CLIENT_ID_KEY, clientId);
        params.putString(CLIENT_SOURCE_KEY, CHROME_TABS_SOURCE);

        Intent intent = new Intent(activity, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_PARAMS, params);

        return intent;
    }

    /**
     * No STATE_KEY is put here, so the constructor generates a new random state for each login.
     */
    private static MyGamesLoginFragment createLoginFragment(@NonNull String appId,
                                                            @Nullable String appName,
                                                            @NonNull String clientId,
                                                            @NonNull MRGSLoginCallback callback) {
        MyGamesLoginFragment fragment = new MyGamesLoginFragment();
        LoginResultReceiver resultReceiver = new LoginResultReceiver(callback);

        Bundle params = new Bundle();
        params.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        params.putString(APP_ID_KEY, appId);
        params.putString(APP_NAME_KEY, appName);
        params.putString(CLIENT_ID_KEY, clientId);
        params.putString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);
        fragment.setArguments(params);
        return fragment;
    }

    private String createUrlPath() {
        // The support_scheme flag is joined to the redirect before encoding, so it becomes part of
        // redirect_uri rather than a separate parameter.
        String supportScheme = "&support_scheme=" + (CHROME_TABS_SOURCE.equals(source) ? "1" : "0");
        // For client id c1 and state 77, the result is the base URL with client_id=c1,
        // response_type=code, the encoded redirect and state=77, in that order.
        String url = String.format(Locale.US, "%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s",
                BASE_URL,
                clientId,
                Utility.encodeUrl(redirectUrl + supportScheme),
                state);

        // A null or empty app name leaves client_name out; a present one is appended as is,
        // without URL encoding.
        if (MRGSStringUtils.isNotEmpty(appName)) {
            url += "&client_name=" + appName;
        }
        return url;
    }

    /**
     * The app name sent is the application bundle name, not a caller-supplied value.
     */
    public static void loginInChromeTabs(@NonNull Activity activity,
                                         @NonNull String appId,
                                         @NonNull String clientId,
                                         @NonNull MRGSLoginCallback callback) {
        Intent intent = createChromeTabsLoginIntent(activity,
                appId,
                MRGSApplication.instance().getApplicationBundleName(),
                clientId,
                callback);

        if (intent != null) {
            activity.startActivity(intent);
        } else {
            callback.onError(MRGSAuthenticationModule.createNoChromePackageError());
        }
    }

    public static void loginInWebView(@NonNull Activity activity,
                                      @NonNull String appId,
                                      @NonNull String clientId,
                                      @NonNull MRGSLoginCallback callback) {
        MyGamesLoginFragment fragment = createLoginFragment(appId,
                MRGSApplication.instance().getApplicationBundleName(),
                clientId,
                callback);
        // Uses the platform fragment manager, matching the platform DialogFragment that
        // MyGamesLoginFragment extends.
        fragment.show(activity.getFragmentManager(), "MRGSMyGames");
    }

    /**
     * A null error still sends an empty Bundle, which the receiver reports as a user cancel.
     */
    private void sendLoginResultToReceiver(MRGSError error) {
        Bundle resultBundle = new Bundle();
        if (error != null) {
            resultBundle.putParcelable(LOGIN_ERROR_KEY, error);
        }
        this.resultReceiver.send(LOGIN_RESULT, resultBundle);
    }

    /**
     * Same contract as the error overload: a null response yields an empty Bundle and so a cancel
     * report.
     */
    private void sendLoginResultToReceiver(MRGSAuthInfo response) {
        Bundle resultBundle = new Bundle();
        if (response != null) {
            resultBundle.putParcelable(LOGIN_RESPONSE_KEY, response);
        }
        this.resultReceiver.send(LOGIN_RESULT, resultBundle);
    }

    /**
     * The checks run in a fixed order: server error, state, access token, refresh token, then
     * expiry. The first failing check throws a ParseException whose message becomes the ERROR_API
     * description, with the error offset always 0.
     */
    private MRGSAuthInfo tryParseResult(String url) throws ParseException {
        Bundle values = Utility.parseResponseUri(url);
        String error = values.getString("error");
        if (MRGSStringUtils.isNotEmpty(error)) {
            throw new ParseException(error, 0);
        }

        String state = values.getString("state");
        if (MRGSStringUtils.isEmpty(state)) {
            throw new ParseException("Can not find state in response", 0);
        }
        // Rejects a redirect whose state came from a different login request than this
        // controller's.
        if (!state.equals(this.state)) {
            throw new ParseException(String.format(Locale.US, "State %s does not match original %s", state, this.state), 0);
        }

        String accessToken = values.getString("access_token");
        if (MRGSStringUtils.isEmpty(accessToken)) {
            throw new ParseException("Can not find access token in response", 0);
        }

        String refreshToken = values.getString("refresh_token");
        if (MRGSStringUtils.isEmpty(refreshToken)) {
            throw new ParseException("Can not find refresh token in response", 0);
        }

        // A missing expires_in defaults to "0", which the check below rejects as missing.
        String expiresInString = values.getString("expires_in", "0");
        int expiresIn = Integer.parseInt(expiresInString);
        if (expiresIn <= 0) {
            throw new ParseException("Can not find expires_in in response", 0);
        }

        // Expiry is stored as an absolute Unix time: for expires_in 3600 at time 1000 it becomes
        // 4600.
        return new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames,
                accessToken,
                refreshToken,
                MRGS.timeUnix() + expiresIn);
    }

    /**
     * Back press and close both reach the receiver as ERROR_USER_CANCELED.
     */
    @SuppressWarnings("unused")
    @Override
    public void dismiss() {
        MRGSError error = new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED, "User canceled login");
        sendLoginResultToReceiver(error);
    }

    /* package */ void dismissWithError(String errorDescription) {
        // ERROR_API covers failures inside the flow, as opposed to ERROR_USER_CANCELED for a user cancel.
        MRGSError error = new MRGSError(MRGSAuthenticationModule.ERROR_API, errorDescription);
        sendLoginResultToReceiver(error);
    }

    /**
     * Rebuilt on each call, but the state, and so the URL, stays the same for the controller's
     * lifetime.
     */
    @Override
    public String getUrl() {
        return createUrlPath();
    }

    /**
     * Writes every key the constructor reads, including STATE_KEY, so a restored controller keeps
     * both the state and the receiver.
     */
    @Override
    public void saveStateToBundle(Bundle outState) {
        outState.putString(APP_ID_KEY, appId);
        outState.putString(APP_NAME_KEY, appName);
        outState.putString(CLIENT_ID_KEY, clientId);
        outState.putString(CLIENT_SOURCE_KEY, source);
        outState.putString(STATE_KEY, state);
        outState.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Only the success-redirect prefix is handled; for every other URL this returns false and
        // the page loads normally.
        if (url.startsWith(loginSuccessRedirect)) {

            try {
                MRGSAuthInfo response = tryParseResult(url);
                // The result is sent before close, so it reaches the receiver even if the view has
                // already been released.
                sendLoginResultToReceiver(response);
            } catch (ParseException e) {
                sendLoginResultToReceiver(new MRGSError(MRGSAuthenticationModule.ERROR_API, e.getMessage()));
            }
            close();
            // Returning true stops the web view from loading the redirect page itself.
            return true;
        }

        return false;
    }

    /**
     * Created with a main-looper Handler, so onSuccess and onError run on the main thread
     * regardless of which thread sends the result.
     */
    private static class LoginResultReceiver extends ResultReceiver {

        private final MRGSLoginCallback callback;

        LoginResultReceiver(MRGSLoginCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == LOGIN_RESULT) {
                MRGSAuthInfo response = resultData.getParcelable(LOGIN_RESPONSE_KEY);
                // Credentials are built before the null check but are only passed on in the
                // success branch.
                MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
                credentials.setAuthInfo(response);
                if (response != null) {
                    callback.onSuccess(credentials);
                } else {
                    // An explicit error takes precedence; a Bundle holding neither value is
                    // reported as ERROR_USER_CANCELED.
                    MRGSError error = resultData.getParcelable(LOGIN_ERROR_KEY);
                    if (error != null) {
                        callback.onError(error);
                    } else {
                        callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_USER_CANCELED,
                                "User canceled login"));
                    }
                }
            }
        }
    }
}
