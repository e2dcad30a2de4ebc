/*
 * Base for typed HTTP requests: a subclass passes a URL and method, fills getParams and
 * postParams, and implements parseData. enqueue does the network work on a background thread and
 * reports on the UI thread. Every failure reaches callback.onFailure, whether it is no connection,
 * a non-2xx status, a failed param cast or an exception in parseData.
 */
package ru.pelraro.mrgservice.support.internal.api.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.Map;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.support.internal.api.Callback;
import ru.pelraro.mrgservice.support.internal.api.HeaderProvider;
import ru.pelraro.mrgservice.support.internal.api.Response;
import ru.pelraro.mrgservice.support.internal.utils.Provider;

/**
 * Base class for all requests
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class Request<T> {

    /**
     * Queried once per enqueue, on the background thread, so headers reflect their values at send
     * time.
     */
    private final Provider<Map<String, String>> headerProvider;

    /**
     * Request get params
     */
    protected final MRGSMap getParams = new MRGSMap();

    /**
     * Request post params
     */
    protected final MRGSMap postParams = new MRGSMap();

    private final MRGSRestClient.RequestMethod requestMethod;
    private final String url;

    /**
     * The public constructor gives each request a fresh HeaderProvider.
     */
    public Request(@NonNull String url, @NonNull MRGSRestClient.RequestMethod method) {
        this(url, method, new HeaderProvider());
    }

    private Request(@NonNull String url, @NonNull MRGSRestClient.RequestMethod method,
                    @NonNull Provider<Map<String, String>> headerProvider) {
        this.url = url;
        this.requestMethod = method;
        this.headerProvider = headerProvider;
    }

	/**
	 * Parse response data from json string
	 * Method will be called in background thread
	 *
	 * @param response response json string
	 * @return typed object
	 */
	@Nullable
	abstract T parseData(@Nullable String response);

    /**
	 * HTTP request
	 *
	 * @param callback response callback
	 */
	public void enqueue(@Nullable final Callback<T> callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    checkNetworkConnection();

                    // The '?' is added even when there are no GET params.
                    String formed = MRGS.formatForHTTP(getParams, null);
                    MRGSRestClient restClient = new MRGSRestClient(url + "?" + formed);
                    if (!postParams.isEmpty()) {
                        for (Map.Entry<Object, Object> entry : postParams.entrySet()) {
                            // Keys and values are cast to String, so a non-String value throws and
                            // the request fails through onFailure.
                            restClient.AddParam((String) entry.getKey(), (String) entry.getValue());
                        }
                    }

                    Map<String, String> headers = headerProvider.get();
                    if (headers != null && !headers.isEmpty()) {
                        for (String name : headers.keySet()) {
                            restClient.AddHeader(name, headers.get(name));
                        }
                    }

                    restClient.Execute(requestMethod);
                    int code = restClient.getResponseCode();
                    // Only 2xx counts as success: 204 passes, while 304 or 404 throws with the
                    // status and the client's error message.
                    if (code < 200 || code >= 300) {
                        throw new IllegalArgumentException("code: " + code + ", errorMessage: " + restClient.getErrorMessage());
                    }

                    String response = restClient.getResponse();
                    // parseData runs here on the background thread; a null result still gives a
                    // successful Response.
                    Response<T> result = Response.success(code, parseData(response));
                    onSuccess(result, callback);
                } catch (Throwable e) {
                    onFailure(e, callback);
                }
            }
        });
    }

    private void checkNetworkConnection() throws Exception {
        int reachability = MRGSDevice.instance().getReachability();
        // Zero or a negative reachability is treated as offline and fails before any request is
        // built.
        if (reachability <= 0) {
            throw new Exception("No internet connection");
        }
    }

    /**
     * Both delivery helpers post to the UI thread and skip a null callback, so a request enqueued
     * without one runs silently.
     */
    private void onFailure(@NonNull final Throwable error, @Nullable final Callback<T> callback) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    private void onSuccess(@NonNull final Response<T> response, @Nullable final Callback<T> callback) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });
    }
}
