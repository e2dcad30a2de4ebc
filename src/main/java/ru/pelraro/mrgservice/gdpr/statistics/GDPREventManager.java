/*
 * Builds GDPR consent events, sends them, and keeps failed ones for later retry. Every send goes
 * through EventSender. Its result callback removes the event from EventStorage on success or
 * stores it on failure, so storage holds the latest unsent event per action. resendUnsentEvents
 * replays everything stored, and each replay updates storage again from its own result. Accept
 * events wait for the device ID lookup before they are built, while open events are built and sent
 * at once.
 */
package ru.pelraro.mrgservice.gdpr.statistics;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSIDCache;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.gdpr.OpenUDID;
import ru.pelraro.mrgservice.gdpr.OpenUDIDHelper;
import ru.pelraro.mrgservice.gdpr.VersionHandler;
import ru.pelraro.mrgservice.gdpr.statistics.events.AcceptedAgreementEvent;
import ru.pelraro.mrgservice.gdpr.statistics.events.Event;
import ru.pelraro.mrgservice.gdpr.statistics.events.OpenAgreementEvent;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GDPREventManager implements EventManager {
    private static final String UNKNOWN_APPLICATION = "Unknown MRGS Application";
    private static final String TAG = "MRGSGDPR." + GDPREventManager.class.getSimpleName();
    private final EventSender eventSender;
    private final EventStorage storage;
    private final VersionHandler versionHandler;

    public GDPREventManager(@NonNull VersionHandler versionHandler) {
        this(new EventSender(),
                new EventStorage(MRGService.getAppContext()),
                versionHandler);
    }

    /**
     * Lets a sender and storage be passed in directly instead of being created from the
     * application context.
     */
    GDPREventManager(@NonNull EventSender eventSender, @NonNull EventStorage storage,
                     @NonNull VersionHandler versionHandler) {
        this.eventSender = eventSender;
        this.storage = storage;
        this.versionHandler = versionHandler;
    }

    /**
     * Success removes any stored event with the same action. Failure stores this event and
     * replaces one with the same action, so a later successful retry clears the stored copy.
     */
    private void sendEvent(@NonNull final Event event) {
        eventSender.sendEvent(
                event,
                new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isSendSuccess) {
                        if (isSendSuccess) {
                            storage.remove(event);
                        } else {
                            storage.write(event);
                        }
                    }
                }
        );
    }

    @Override
    public void resendUnsentEvents() {
        // read() returns a new list, so storage rewrites made by callbacks during the loop do not
        // change the iteration; sends finish in the background, in no set order.
        for (final Event event : storage.read()) {
            sendEvent(event);
        }
    }

    @Override
    public void sendAcceptAgreementEvent(@NonNull final String appId, final boolean isDialog,
                                         @NonNull final String country, final boolean isSendEmail) {
        OpenUDIDHelper.getOpenUDID(new OpenUDIDHelper.CallbackOpenUDID() {
            @Override
            public void result(@NonNull final OpenUDID openUDID) {
                // The Google ID is preferred, and the Huawei ID is used only when the Google one
                // is empty. Example: Google empty and Huawei "h1" gives idfa "h1"; both empty
                // leaves idfa empty.
                String openVal = "";
                if (MRGSStringUtils.isNotEmpty(openUDID.googleOpenUDID)) {
                    openVal = openUDID.googleOpenUDID;
                }
                if (MRGSStringUtils.isEmpty(openVal) && MRGSStringUtils.isNotEmpty(openUDID.huaweiOpenUDID)) {
                    openVal = openUDID.huaweiOpenUDID;
                }

                // An empty bundle name falls back to UNKNOWN_APPLICATION for the User-Agent header
                // only; withAppName below still receives the raw bundle name.
                String userAgent = MRGSApplication.instance().getApplicationBundleName();
                if (MRGSStringUtils.isEmpty(userAgent)) {
                    userAgent = UNKNOWN_APPLICATION;
                }

                // The stored GDPR hash is used when present, otherwise a newly generated ID. Both
                // flags become 1 or 0, and the raw Google and Huawei IDs go into the POST body
                // next to the chosen idfa.
                final Event event = AcceptedAgreementEvent.builder()
                        .withAppId(appId)
                        .withAppName(MRGSApplication.instance().getApplicationBundleName())
                        .withAppVersion(MRGSApplication.instance().getApplicationVersion())
                        .withAgreementVersion(versionHandler.getAgreementVersion())
                        .withCountry(country)
                        .withDialog(isDialog ? 1 : 0)
                        .withHash(MRGSIDCache.getGDPRHash().orElse(MRGS.generateUniqueId()))
                        .withLanguage(Locale.getDefault().getLanguage())
                        .withSendEmail(isSendEmail ? 1 : 0)
                        .withTime(MRGS.timeUnix())
                        .withIdfa(openVal)
                        .withOpenUdid(openUDID.googleOpenUDID)
                        .withOpenUdidHuawei(openUDID.huaweiOpenUDID)
                        .withUserAgent(userAgent)
                        .build();
                Log.v(TAG, "sendUserAcceptedAgreement: " + event);
                sendEvent(event);
            }
        });
    }

    @Override
    public void sendOpenAgreementEvent(@NonNull String appId) {
        // Unlike the accept event, this one is built and sent straight away, without the device ID
        // lookup.
        final Event event = OpenAgreementEvent.builder()
                .withAppId(appId)
                .withAgreementVersion(versionHandler.getAgreementVersion())
                .withHash(MRGSIDCache.getGDPRHash().orElse(MRGS.generateUniqueId()))
                .build();
        Log.v(TAG, "sendOpenAgreement: " + event);
        sendEvent(event);
    }

}
