/*
 * Adapts Huawei Mobile Services to the PushMessaging interface: initialize keeps the context and
 * turns on automatic push initialization, and getToken later uses that stored context to fetch and
 * log the token.
 */
package ru.pelraro.mrgservice.internal.huawei;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessaging;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.PushMessaging;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HuaweiPushMessaging implements PushMessaging {

    private static final String TAG = "HuaweiPushMessaging";

    @NonNull
    private Context context;

    @Nullable
    @Override
    public String getToken() {

        // Depends on the context stored by initialize, so initialize must be called before this.
        String token = HmsInstanceId.getInstance(context).getToken();

        MRGSLog.vp(TAG + " getToken(), " + token);

        return token;
    }

    @Override
    public void initialize(@NonNull Context context) {

        MRGSLog.function();

        this.context = context;

        HmsMessaging.getInstance(context).setAutoInitEnabled(true);
    }
}
