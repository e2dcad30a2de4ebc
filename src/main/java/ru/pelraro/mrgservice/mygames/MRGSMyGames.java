/*
 * Implements MyGames sign-in as a process-wide singleton that keeps the session token and user
 * profile both in memory and in encrypted storage keyed by encryptString. Creating the instance
 * restores both from storage and, if the token has expired, requests a refresh; a failed refresh
 * clears the session and reports a logout. login opens a Chrome custom tab when a Chrome package
 * is found and a WebView otherwise, then LoginInterceptor saves the token and UserInterceptor
 * fetches the profile, reports it to MRGSSocial, saves it and answers the caller on the UI thread.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.List;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.UserStorage;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.mygames.request.RefreshTokenRequest;
import ru.pelraro.mrgservice.mygames.request.UserRequest;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSMyGames implements MRGSAuthentication {
    private static final String SDK_NAME =  "MyGames";
    /**
     * Set only by createInstance; each call replaces the previous instance.
     */
    private static MRGSMyGames self;
    /**
     * Records a logout that happened before any external logout callback was registered, so
     * setOnExternalLogoutCallback can deliver it once.
     */
    private boolean pendingExternalLogout;
    private final String appId;
    private final String clientId;
    private final String encryptString;
    private Optional<MRGSUser> userOptional;
    private Optional<MRGSAuthInfo> authInfoOptional;
    private Optional<ExternalLogoutCallback> externalLogoutCallback = Optional.empty();
    /**
     * Looked up once per instance; its presence decides how login opens the sign-in page.
     */
    private Optional<String> chromePackage = Utility.getChromePackage();

    public static MRGSMyGames getInstance() {
        // Logs instead of failing, so callers get null when createInstance has not run.
        if (self == null) {
            MRGSLog.error("MRGSMyGames not initialized!!!");
        }

        return self;
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    public Optional<String> getChromePackage() {
        return chromePackage;
    }

    private MRGSMyGames(@NonNull String appId, @NonNull String clientId, @NonNull String encryptString) {
        this.appId = appId;
        this.clientId = clientId;
        this.encryptString = encryptString;

        // Restores the stored profile and token; a token refresh is attempted only when a stored
        // token exists.
        userOptional = loadUser();
        authInfoOptional = loadToken();
        if (authInfoOptional.isPresent()) {
            tryUpdateToken(authInfoOptional.get());
        }
    }

    public static MRGSMyGames createInstance(@NonNull String appId, @NonNull String clientId, @NonNull String encryptString) {
        self = new MRGSMyGames(appId, clientId, encryptString);
        return self;
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        return authInfoOptional.orElse(null);
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        // Checks the token first, so a logged-out user is reported even when a stored profile is
        // still present.
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User not logged in"));
        } else if (!userOptional.isPresent()) {
            callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NOT_LOGGED_IN, "User logged but data is null"));
        } else {
            callback.onSuccess(userOptional.get());
        }
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames;
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback avatarCallback) {
        // Both overloads end in the same error, since avatars are not offered for this network.
        getUserAvatar(user, avatarCallback, 0, 0);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback avatarCallback, int height, int width) {
        avatarCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "Avatar not supported for MyGames login"));
    }

    @Override
    public boolean isLoggedIn() {
        // Logged in means a token record exists and its access token is non-empty; the stored user
        // profile plays no part.
        return authInfoOptional.isPresent() && !MRGSStringUtils.isEmpty(authInfoOptional.get().accessToken());
    }

    @Override
    public void login(MRGSLoginCallback loginCallback) {
        Activity activity = MRGService.instance().getCurrentActivity();

        if (activity == null) {
            loginCallback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_DEVELOPER, "No activity attached"));
        } else {
            if (chromePackage.isPresent()) {
                MyGamesLoginController.loginInChromeTabs(
                        activity,
                        appId,
                        clientId,
                        new LoginInterceptor(loginCallback));
            } else {
                MyGamesLoginController.loginInWebView(
                        activity,
                        appId,
                        clientId,
                        new LoginInterceptor(loginCallback));
            }
        }
    }

    @Override
    public void loginWithScopes(List<String> list, MRGSLoginCallback loginCallback) {
        // The requested scopes are ignored; this behaves exactly like login.
        login(loginCallback);
    }

    @Override
    public void logout() {
        // Clears memory and storage without calling the external logout callback, which only a
        // failed token refresh triggers.
        authInfoOptional = Optional.empty();
        resetToken();
        resetUser();
    }

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback externalLogoutCallback) {
        this.externalLogoutCallback = Optional.of(externalLogoutCallback);
        // Delivers a logout that was recorded while no callback was set, then clears the flag so
        // it fires only once.
        if (pendingExternalLogout) {
            externalLogoutCallback.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    private void tryUpdateToken(MRGSAuthInfo authInfo) {
        MRGSLog.function();

        // expirationDate is compared with the current Unix time; for example an expiry of 1000
        // checked at 999 skips the refresh, while at 1000 or later the refresh runs.
        if (authInfo.expirationDate() > MRGS.timeUnix()) {
            MRGSLog.vp("MRGSMyGames skip refresh token cause: it's not expired yet");
            return;
        }

        MRGSLog.vp("MRGSMyGames start refresh token");
        // Refreshes with the stored token secret; the outcome arrives through the callback below.
        new RefreshTokenRequest(appId, authInfo.tokenSecret()).getToken(new MRGSLoginCallback() {
            @Override
            public void onError(MRGSError error) {
                MRGSLog.vp("MRGSMyGames refresh token error: " + error.toString());

                // A lost connection keeps the stored session; any other error logs the user out
                if (error.getErrorCode() != MRGSAuthenticationModule.ERROR_NO_CONNECTION) {
                    resetToken();
                    resetUser();
                    notifyAboutLogout();
                }
            }

            @Override
            public void onSuccess(MRGSCredentials credentials) {
                MRGSLog.vp("MRGSMyGames refresh token success");
                setToken(credentials.getAuthInfo());

                // A refresh response may carry no user; the previously stored profile is then
                // kept.
                if (credentials.getUser() != null) {
                    setUser(credentials.getUser());
                }
            }
        });
    }

    private Optional<MRGSAuthInfo> loadToken() {
        return AuthInfoStorage.
                createMyGamesStorage(encryptString)
                .load();
    }

    /**
     * Each storage helper opens a fresh MyGames storage with encryptString and updates the
     * in-memory Optional alongside it, keeping the two in step.
     */
    private void setToken(MRGSAuthInfo authInfo) {
        authInfoOptional = Optional.of(authInfo);
        AuthInfoStorage.
                createMyGamesStorage(encryptString)
                .save(authInfo);
    }

    private void resetToken() {
        this.authInfoOptional = Optional.empty();
        AuthInfoStorage.
                createMyGamesStorage(encryptString)
                .clear();
    }

    private Optional<MRGSUser> loadUser() {
        return UserStorage.
                createMyGamesStorage(encryptString)
                .load();
    }

    private void setUser(@NonNull MRGSUser user) {
        this.userOptional = Optional.of(user);
        UserStorage.
                createMyGamesStorage(encryptString)
                .save(user);
    }

    private void resetUser() {
        this.userOptional = Optional.empty();
        UserStorage.
                createMyGamesStorage(encryptString)
                .clear();
    }

    /**
     * Notifies the registered callback right away, or leaves the flag for
     * setOnExternalLogoutCallback to deliver later.
     */
    private void notifyAboutLogout() {
        if (externalLogoutCallback.isPresent()) {
            externalLogoutCallback.get().onUserLogout(getNetwork());
        } else {
            pendingExternalLogout = true;
        }
    }

    private void sendUserInfoToMRGS(MRGSUser user) {
        Bundle userInfo = user.toBundle("mygames");
        // Reads authInfoOptional without a check, so it relies on setToken having run earlier in
        // the login chain.
        userInfo.putAll(authInfoOptional.get().toBundle());
        MRGSSocial.setUserInfo(userInfo);
    }

    private void fetchUser(String accessToken, UserCallback callback) {
        new UserRequest(appId, accessToken).getUser(callback);
    }

    /**
     * First stage of login: on success it stores the token and starts the profile request, handing
     * on the caller's callback; errors are forwarded to the caller on the UI thread.
     */
    private class LoginInterceptor implements MRGSLoginCallback {
        private final MRGSLoginCallback callback;

        LoginInterceptor(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSLog.vp("MRGSMyGames login error: " + error.toString());
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }

        @Override
        public void onSuccess(MRGSCredentials credentials) {
            MRGSLog.vp("MRGSMyGames login success");
            MRGSSocial.onLogin("mygames");
            UserInterceptor interceptor = new UserInterceptor(callback, credentials.getAuthInfo());
            // The token is saved before the profile request starts, so sendUserInfoToMRGS can read
            // it, and a failed profile request leaves the token saved.
            setToken(credentials.getAuthInfo());
            fetchUser(credentials.getAuthInfo().accessToken(), interceptor);
        }
    }

    /**
     * Second stage of login: turns a fetched profile into credentials that carry the token from
     * the first stage.
     */
    private class UserInterceptor implements UserCallback  {
        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        UserInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSLog.vp("MRGSMyGames fetch user info error: " + error.toString());
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }

        @Override
        public void onSuccess(MRGSUser user) {
            MRGSLog.vp("MRGSMyGames fetch user info success");
            final MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.userId());
            // The user ID is copied out so callers see it on the credentials as well as on the
            // user object.
            credentials.setUser(user);

            sendUserInfoToMRGS(user);

            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    // The profile is saved on the UI thread just before the caller is told of
                    // success.
                    setUser(credentials.getUser());
                    callback.onSuccess(credentials);
                }
            });
        }
    }
}
