package ru.pelraro.mrgservice.gdpr;

/**
 * Given by the agreement screen: the version of the agreement it shows.
 */
public interface VersionHandler {
    /**
     * The version number of the agreement text the screen displays.
     */
    int getAgreementVersion();
}
