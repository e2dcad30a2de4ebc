/*
 * Builds and sends the sign-in request for the support site. auth fills an AuthRequest from its
 * arguments, the device and the support settings, then queues it so the answer arrives through the
 * callback. The returned Disposable is the caller's handle on that queued request.
 */
package ru.pelraro.mrgservice.support.internal.ui.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.support.internal.api.Callback;
import ru.pelraro.mrgservice.support.internal.api.Disposable;
import ru.pelraro.mrgservice.support.internal.api.requests.AuthRequest;
import ru.pelraro.mrgservice.support.internal.data.Auth;

/**
 * Where the support screen gets its data: the service's API.
 */
public class Repository {
    /**
     * Asks the service for a sign-in code of the support site.
     */
    @NonNull
    public Disposable auth(@NonNull String projectId, @NonNull String userId, @Nullable String deviceId,
                           @NonNull MRGSMyComSupport.WidgetTheme theme, @Nullable String locale,
                           @NonNull Callback<Auth> callback) {
        AuthRequest request = AuthRequest.newRequest(projectId, userId);
        request.setDeviceId(deviceId);
        // The theme is sent as its enum name lower-cased under Locale.US, so DARK becomes dark
        // whatever the device locale is.
        request.setTheme(theme.name().toLowerCase(Locale.US));
        request.setLocale(locale);
        request.setLanguage(Locale.getDefault().getLanguage());
        // The advertising id is added only when the device reports one as set.
        if (MRGSDevice.instance().isAdvertisingIdSet()) {
            request.setIdfa(MRGSDevice.instance().getAdvertisingId());
        }
        MRGSMyComSupport support = MRGSMyComSupport.getMyComSupport();
        if (support != null) {
            request.setBranch(support.getSupportBranch());
        }
        return request.enqueue(callback);
    }
}
