package ru.pelraro.mrgservice.authentication;

/**
 * The login services.
 */
public enum MRGSAuthenticationNetwork {
    /**
     * Kept by its name in MRGSAuthInfo, so renaming this constant breaks reading it back.
     */
    MRGSAuthenticationNetworkMyGames
}
