/*
 * Sends one consent-statistics event to the GDPR endpoint and reports the outcome on the UI
 * thread. sendEvent does the network work on a background thread. It builds the URL query from the
 * event's GET map and attaches its POST and header maps. It then passes one boolean to
 * onServerResponse, which switches to the UI thread before calling the optional callback.
 */
package ru.pelraro.mrgservice.gdpr.statistics;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.net.HttpURLConnection;
import java.util.Map;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.gdpr.statistics.events.Event;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class EventSender {
    private static final String TAG = "MRGSGDPR." + EventSender.class.getSimpleName();

    EventSender() {
    }

    /**
     * Hands the result to the UI thread, where GDPREventManager's callback updates storage; a null
     * callback makes this a no-op.
     */
    private void onServerResponse(final boolean isSent, @Nullable final Consumer<Boolean> callback) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.accept(isSent);
                }
            }
        });
    }

    void sendEvent(@NonNull final Event event, @Nullable final Consumer<Boolean> callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                boolean isSuccessSend = false;
                // A reachability of zero or less skips the request and reports false, so the event
                // is kept as unsent instead of being tried offline.
                if(MRGSDevice.instance().getReachability() > 0) {
                    try {
                        final String url = MRGS.formatForHTTP(event.getGetParams(), null);
                        final MRGSRestClient client = new MRGSRestClient(MRGService.getMRGSHost().getGDPR() + "?" + url);

                        // The casts expect every key and value to be a String; a non-String entry
                        // throws ClassCastException, which is caught below and reported as a
                        // failed send.
                        for (Map.Entry<Object, Object> entry : event.getPostParams().entrySet()) {
                            client.AddParam((String) entry.getKey(), (String) entry.getValue());
                        }

                        for (Map.Entry<Object, Object> entry : event.getHeaderParams().entrySet()) {
                            client.AddHeader((String) entry.getKey(), (String) entry.getValue());
                        }

                        client.Execute(MRGSRestClient.RequestMethod.POST);
                        // Only status 200 counts as success; any other code, including other 2xx
                        // codes, reports the event as unsent.
                        isSuccessSend = client.getResponseCode() == HttpURLConnection.HTTP_OK;
                    } catch (Throwable e) {
                        Log.e(TAG, "Could not send event, cause: " + e);
                    }
                }

                onServerResponse(isSuccessSend, callback);
            }
        });
    }

}
