/*
 * Adapts Firebase to the PushMessaging interface: initialize sets up the default Firebase app from
 * the given context, and getToken reads the current instance-ID token and logs it.
 */
package ru.pelraro.mrgservice.internal.google;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.PushMessaging;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GooglePushMessaging implements PushMessaging {

    private static final String TAG = "GooglePushMessaging";

    @Nullable
    @Override
    public String getToken() {

        // Reads the token from the Firebase instance-ID singleton; it may be null and is logged
        // and returned as is.
        String token =  FirebaseInstanceId.getInstance().getToken();

        MRGSLog.vp(TAG + " getToken(), " + token);

        return token;
    }

    @Override
    public void initialize(@NonNull Context context) {

        MRGSLog.function();

        FirebaseApp.initializeApp(context);
    }
}
