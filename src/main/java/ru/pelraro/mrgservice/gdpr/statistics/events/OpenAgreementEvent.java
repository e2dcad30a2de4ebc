/*
 * An event named "openAgreement". Because the constructor is private, builder() is the only way to
 * get one, wrapped in an Event.Builder.
 */
package ru.pelraro.mrgservice.gdpr.statistics.events;

import androidx.annotation.NonNull;

/**
 * The user opened the agreement.
 */
public class OpenAgreementEvent extends Event {
    private OpenAgreementEvent() {
        super("openAgreement");
    }

    @NonNull
    public static Event.Builder builder() {
        return new Builder(new OpenAgreementEvent());
    }
}
