/*
 * Makes one HTTP call to the login host plus method on a background thread and reports back on the
 * UI thread: onAnswer with the parsed JSON for a 200, otherwise onError. Failures map to module
 * codes. An IOException becomes ERROR_NO_CONNECTION, any other status becomes ERROR_AUTH, and
 * unparsable JSON or a runtime exception becomes ERROR_API. A JSONException thrown by onAnswer
 * itself also becomes ERROR_API.
 */
package ru.pelraro.mrgservice.mygames.request;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;

/**
 * A call to the login service, made off the main thread; the answer is a JSON object. No answer
 * is error 57, a refusal error 54, an unreadable answer error 55.
 */
final class LoginServiceRequest {
    interface Answer {
        void onAnswer(@NonNull JSONObject answer) throws JSONException;

        void onError(@NonNull MRGSError error);
    }

    static void call(@NonNull final String method, @NonNull final MRGSRestClient.RequestMethod requestMethod,
                     @NonNull final String[] params, @NonNull final Answer answer) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSError error;
                try {
                    MRGSRestClient client = new MRGSRestClient(MRGService.getMRGSHost().getLogin() + method);
                    // params is a flat name/value list read in pairs, as in {"mrgs_id", id}. An
                    // odd length throws ArrayIndexOutOfBoundsException, which the RuntimeException
                    // catch below turns into ERROR_API.
                    for (int i = 0; i < params.length; i += 2) {
                        client.AddParam(params[i], params[i + 1]);
                    }
                    client.Execute(requestMethod);
                    // Only 200 counts as success. A 401, for example, becomes ERROR_AUTH with the
                    // text "code: 401, " followed by the client's error message.
                    if (client.getResponseCode() == 200) {
                        // Parsing happens here on the background thread, so a malformed body fails
                        // into ERROR_API before anything is posted to the UI thread.
                        final JSONObject json = new JSONObject(client.getResponse());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    answer.onAnswer(json);
                                } catch (JSONException e) {
                                    // When onAnswer reads a missing or mistyped field, the failure
                                    // reaches the caller as ERROR_API carrying the JSON
                                    // exception's message.
                                    answer.onError(new MRGSError(MRGSAuthenticationModule.ERROR_API, e.getMessage()));
                                }
                            }
                        });
                        // Returning here skips the shared error dispatch below, so a success is
                        // never also reported as an error.
                        return;
                    }
                    error = new MRGSError(MRGSAuthenticationModule.ERROR_AUTH, "code: " + client.getResponseCode() + ", " + client.getErrorMessage());
                } catch (IOException e) {
                    error = new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, e.toString());
                } catch (JSONException | RuntimeException e) {
                    error = new MRGSError(MRGSAuthenticationModule.ERROR_API, e.toString());
                }
                // An effectively final copy, which the anonymous Runnable needs in order to
                // capture the value.
                final MRGSError result = error;
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        answer.onError(result);
                    }
                });
            }
        });
    }
}
