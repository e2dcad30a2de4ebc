/*
 * Sends the agreement screen's statistics events: one when the agreement is opened and one when it
 * is accepted, both per app id, plus a resend of events not yet sent.
 */
package ru.pelraro.mrgservice.gdpr.statistics;

import androidx.annotation.NonNull;

/**
 * Sends the agreement screen's statistics events.
 */
public interface EventManager {
    void resendUnsentEvents();

    void sendAcceptAgreementEvent(@NonNull String appId, boolean isDialog, @NonNull String country, boolean isSendEmail);

    void sendOpenAgreementEvent(@NonNull String appId);
}
