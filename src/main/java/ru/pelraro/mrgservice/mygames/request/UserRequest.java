/*
 * GETs the "user" method with the access token and the app id, then maps the answer's id and name
 * into an MRGSUser. Both success and error reach the callback on the UI thread through
 * LoginServiceRequest.
 */
package ru.pelraro.mrgservice.mygames.request;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;

/**
 * Fetches the logged-in user from the login service; the callback runs on the UI thread.
 */
public class UserRequest {
    private final String appId;
    private final String accessToken;

    public UserRequest(@NonNull String appId, @NonNull String accessToken) {
        this.appId = appId;
        this.accessToken = accessToken;
    }

    public void getUser(@NonNull final MRGSAuthentication.UserCallback callback) {
        String[] params = {"access_token", accessToken, "mrgs_id", appId};
        LoginServiceRequest.call("user", MRGSRestClient.RequestMethod.GET, params, new LoginServiceRequest.Answer() {
            @Override
            public void onAnswer(@NonNull JSONObject answer) throws JSONException {
                // id is required, so an answer without it throws JSONException, which
                // LoginServiceRequest turns into ERROR_API. name may be absent, and optString then
                // supplies a default.
                callback.onSuccess(new MRGSUser(answer.getString("id"), answer.optString("name")));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                // Forwarded unchanged, so the caller sees the code LoginServiceRequest chose.
                callback.onError(error);
            }
        });
    }
}
