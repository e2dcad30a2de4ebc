/*
 * POSTs to the "token" method with grant_type=refresh_token, the stored secret and the app id. The
 * answer becomes MyGames credentials holding only auth info; the user and user id are left unset.
 */
package ru.pelraro.mrgservice.mygames.request;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;

/**
 * Trades the refresh token for a new token at the login service; the callback runs on the UI
 * thread.
 */
public class RefreshTokenRequest {
    private final String appId;
    private final String tokenSecret;

    public RefreshTokenRequest(@NonNull String appId, @NonNull String tokenSecret) {
        this.appId = appId;
        this.tokenSecret = tokenSecret;
    }

    public void getToken(@NonNull final MRGSLoginCallback callback) {
        // Flat name/value pairs, in the order LoginServiceRequest.call reads them.
        String[] params = {"grant_type", "refresh_token", "refresh_token", tokenSecret, "mrgs_id", appId};
        LoginServiceRequest.call("token", MRGSRestClient.RequestMethod.POST, params, new LoginServiceRequest.Answer() {
            @Override
            public void onAnswer(@NonNull JSONObject answer) throws JSONException {
                MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
                // When the answer omits refresh_token, the old secret is kept. The expiry is
                // MRGS.timeUnix() plus expires_in: 1000 and 3600 give 4600. A missing access_token
                // or expires_in throws JSONException, which LoginServiceRequest reports as
                // ERROR_API.
                credentials.setAuthInfo(new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames,
                        answer.getString("access_token"),
                        answer.optString("refresh_token", tokenSecret),
                        MRGS.timeUnix() + answer.getInt("expires_in")));
                callback.onSuccess(credentials);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                // Errors are passed through unchanged, keeping their module code.
                callback.onError(error);
            }
        });
    }
}
