/*
 * Requests a support auth code and its expiry through the shared transfer manager rather than a
 * direct HTTP call. The constructor puts the action into the GET params and the project and user
 * IDs into the POST params, and the optional setters add further POST fields. enqueue registers
 * this object as the delegate for the action and buffers the request. The transfer manager then
 * calls uploadFinished or uploadFailed, which hand the result to the callback on the UI thread and
 * dispose, unregistering the delegate.
 */
package ru.pelraro.mrgservice.support.internal.api.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.support.internal.api.Callback;
import ru.pelraro.mrgservice.support.internal.api.Disposable;
import ru.pelraro.mrgservice.support.internal.api.Response;
import ru.pelraro.mrgservice.support.internal.data.Auth;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AuthRequest extends MRGSRequest implements MRGSTransferManager.MRGSTransferManagerDelegate, Disposable {

	private static final String TAG = AuthRequest.class.getSimpleName();
	private static final String ACTION = "my_games_support_auth";
	private static final String KEY_ACTION = "action";
	private static final String KEY_PROJECT_ID = "project_id";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_BRANCH = "branch";
	private static final String KEY_DEVICE_ID = "device_id";
	private static final String KEY_EXTRA_PARAMS = "extra_params";
	private static final String KEY_IDFA = "idfa";
	private static final String KEY_LANGUAGE = "lang";
	private static final String KEY_LOCALE = "locale";
	private static final String KEY_THEME = "theme";

	private static final String J_RESPONSE = "response";
	private static final String J_CODE = "code";
	private static final String J_EXPIRES = "expires";

	/**
	 * Volatile so a dispose on one thread is seen by deliveries running on the UI thread; once
	 * true, pending deliveries are dropped.
	 */
	private volatile boolean isDisposed = false;
	@Nullable
	private Callback<Auth> callback;

	AuthRequest(@NonNull String projectId, @NonNull String userId) {
		mGet.addObject(KEY_ACTION, ACTION);

		mPost.addObject(KEY_PROJECT_ID, projectId);
		mPost.addObject(KEY_USER_ID, userId);
	}

	@NonNull
	public static AuthRequest newRequest(@NonNull String projectId, @NonNull String userId) {
		return new AuthRequest(projectId, userId);
	}

	/**
	 * Each setter adds its field only when the value is non-empty, so null or an empty string
	 * sends nothing for that key.
	 */
	public void setBranch(@Nullable String branch) {
		if (MRGSStringUtils.isNotEmpty(branch)) {
			mPost.addObject(KEY_BRANCH, branch);
		}
	}

	public void setDeviceId(@Nullable String deviceId) {
		if (MRGSStringUtils.isNotEmpty(deviceId)) {
			mPost.addObject(KEY_DEVICE_ID, deviceId);
		}
	}

	public void setExtraParams(@Nullable String extraParams) {
		if (MRGSStringUtils.isNotEmpty(extraParams)) {
			mPost.addObject(KEY_EXTRA_PARAMS, extraParams);
		}
	}

	public void setIdfa(@Nullable String idfa) {
		if (MRGSStringUtils.isNotEmpty(idfa)) {
			mPost.addObject(KEY_IDFA, idfa);
		}
	}

	public void setLanguage(@Nullable String language) {
		if (MRGSStringUtils.isNotEmpty(language)) {
			mPost.addObject(KEY_LANGUAGE, language);
		}
	}

	public void setLocale(@Nullable String locale) {
		if (MRGSStringUtils.isNotEmpty(locale)) {
			mPost.addObject(KEY_LOCALE, locale);
		}
	}

	public void setTheme(@NonNull String theme) {
		if (MRGSStringUtils.isNotEmpty(theme)) {
			mPost.addObject(KEY_THEME, theme);
		}
	}

	/**
	 * Call this after the setters, since the request is buffered for sending here; dispose on the
	 * returned object only drops the callback and unregisters the delegate.
	 */
	public Disposable enqueue(@Nullable Callback<Auth> callback) {
		this.callback = callback;
		MRGService.instance().registerTransferManagerDelegate(ACTION, this);
		MRGSTransferManager.addToSendingBuffer(this);
		return this;
	}

	@Nullable
	private Auth parseData(@Nullable MRGSMap inObject) {
		if (inObject == null) {
			return null;
		}

		String code = (String) inObject.get(J_CODE);
		// A missing or non-integer expires fails here, and parseResponse catches that.
		int expires = (Integer) inObject.get(J_EXPIRES);

		return new Auth(code, expires);
	}

	@NonNull
	private Response<Auth> parseResponse(@Nullable String response) {
		try {
			MRGSMap inObject = MRGSJson.mapWithString(response);
			// An absent response key falls back to an empty map. Any parse or cast failure is
			// logged and ends as a success with null data, so callers get onResponse, not
			// onFailure, for malformed bodies.
			MRGSMap dataObject = (MRGSMap) inObject.get(J_RESPONSE, new MRGSMap());

			return Response.success(parseData(dataObject));
		} catch (Throwable e) {
			MRGSLog.error(TAG, e);
		}

		return Response.success(null);
	}

	@Override
	public void dispose() {
		if (!isDisposed) {
			isDisposed = true;
			callback = null;
			MRGService.instance().unregisterTransferManagerDelegate(ACTION, this);
		}
	}

	@Override
	public void uploadFailed(MRGSMap data, final String error, MRGSMap meta) {
		MRGSThreadUtil.invokeInUiThread(new Runnable() {
			@Override
			public void run() {
				if (isDisposed) {
					return;
				}

				if (callback != null) {
					callback.onFailure(new IOException(error));
				}

				dispose();
			}
		});
	}

	@Override
	public void uploadFinished(String response, MRGSMap meta) {
		// Parsing runs on the delivering thread before the post, so only the callback itself runs
		// on the UI thread.
		final Response<Auth> authResponse = parseResponse(response);
		MRGSThreadUtil.invokeInUiThread(new Runnable() {
			@Override
			public void run() {
				if (isDisposed) {
					return;
				}

				if (callback != null) {
					callback.onResponse(authResponse);
				}

				// Disposing after the first delivery keeps the callback from firing twice and
				// releases the delegate registration.
				dispose();
			}
		});
	}
}
