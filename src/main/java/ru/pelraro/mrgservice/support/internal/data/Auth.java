package ru.pelraro.mrgservice.support.internal.data;

/**
 * A sign-in code for the support site and its lifetime in seconds.
 */
public class Auth {
    /**
     * Both fields are final, so an Auth never changes once built.
     */
    public final String code;
    public final int expires;

    public Auth(String code, int expires) {
        this.code = code;
        this.expires = expires;
    }
}
