/*
 * The contract every login provider implements. Callers log in (optionally with scopes) through
 * MRGSLoginCallback, read state through isLoggedIn, getAuthInfo and getCurrentUser, fetch avatars,
 * and log out. They also register to hear of logouts that the provider starts on its own.
 */
package ru.pelraro.mrgservice.authentication;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;

/**
 * A login provider.
 */
public interface MRGSAuthentication {
    /**
     * Answers getCurrentUser with either the user or an MRGSError.
     */
    interface UserCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

    /** Told when the provider logs the user out by itself. */
    interface ExternalLogoutCallback {
        void onUserLogout(MRGSAuthenticationNetwork network);
    }

    MRGSAuthInfo getAuthInfo();

    void getCurrentUser(UserCallback callback);

    MRGSAuthenticationNetwork getNetwork();

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback avatarCallback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback avatarCallback, int height, int width);

    boolean isLoggedIn();

    void login(MRGSLoginCallback loginCallback);

    void loginWithScopes(List<String> scopes, MRGSLoginCallback loginCallback);

    void logout();

    void setOnExternalLogoutCallback(ExternalLogoutCallback externalLogoutCallback);
}
