/*
 * A mutable holder filled in after a login. The network is fixed at construction, while auth info,
 * user and user id are each set separately. Any of those three may therefore still be null when
 * read.
 */
package ru.pelraro.mrgservice.authentication;

import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSUser;

/**
 * What a login gives: the token and, when known, the user.
 */
public class MRGSCredentials {
    private final MRGSAuthenticationNetwork network;
    private MRGSAuthInfo authInfo;
    @Nullable
    private MRGSUser user;
    /**
     * Set independently of user and never derived from it, so the two can disagree.
     */
    private String userId;

    public MRGSCredentials(MRGSAuthenticationNetwork network) {
        this.network = network;
    }

    public MRGSAuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(MRGSAuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    @Nullable
    public MRGSUser getUser() {
        return user;
    }

    public void setUser(@Nullable MRGSUser user) {
        this.user = user;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
