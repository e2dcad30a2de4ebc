/*
 * An event named "acceptAgreement". The constructor is private, so instances come only from
 * builder(), which wraps a fresh instance in an Event.Builder.
 */
package ru.pelraro.mrgservice.gdpr.statistics.events;

import androidx.annotation.NonNull;

/**
 * The user accepted the agreement.
 */
public class AcceptedAgreementEvent extends Event {
    private AcceptedAgreementEvent() {
        super("acceptAgreement");
    }

    @NonNull
    public static Event.Builder builder() {
        return new Builder(new AcceptedAgreementEvent());
    }
}
