/*
 * Obtains a login code for the support page and hands the view a URL built from it, or logs an
 * error and finishes the view. auth() uses a code already present in extraParams directly.
 * Otherwise it requires a current user id, fetches a device id asynchronously and calls
 * repository.auth with this presenter as the callback, so onResponse or onFailure continues the
 * flow. Both paths meet in onAuth, which picks a category or home URL, and every failure along the
 * way goes through finishWithLog. detach() clears the view and disposes the pending request.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMetrics;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.support.internal.api.Callback;
import ru.pelraro.mrgservice.support.internal.api.Disposable;
import ru.pelraro.mrgservice.support.internal.api.MyGamesSupportApi;
import ru.pelraro.mrgservice.support.internal.api.Response;
import ru.pelraro.mrgservice.support.internal.data.Auth;
import ru.pelraro.mrgservice.support.internal.ui.support.Repository;
import ru.pelraro.mrgservice.support.internal.utils.ThemeUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SupportPresenterV2 implements SupportContractV2.Presenter, Callback<Auth> {
    private static final String TAG = "SupportPresenterV2";
    /**
     * Caller settings: a non-empty code skips the network login, category selects the URL, and
     * localizationLanguage is sent as the locale.
     */
    @NonNull private MyComSupportParams extraParams;
    /**
     * Nullable because detach clears it, so every view call below is guarded.
     */
    @Nullable private SupportContractV2.View view;
    private Repository repository;
    /**
     * Handle of the in-flight auth request, assigned only inside the device-id callback, so it
     * stays null until the device id arrives.
     */
    private Disposable disposable;
    /**
     * Read only in onAuth for platform name and OS version; the device id in auth() comes from
     * MRGSDevice.instance() instead.
     */
    private MRGSDevice device;

    private SupportPresenterV2(@NonNull SupportContractV2.View view, @NonNull Repository repository, @NonNull MyComSupportParams extraParams, @NonNull MRGSDevice device){
        this.view = view;
        this.repository = repository;
        this.extraParams = extraParams;
        this.device = device;
        // The view receives its presenter during construction, before newInstance returns.
        this.view.setPresenter(this);
    }

    @NonNull
    public static SupportContractV2.Presenter newInstance(@NonNull SupportContractV2.View view, @NonNull Repository repository, @NonNull MyComSupportParams extraParams, @NonNull MRGSDevice device){
        return new SupportPresenterV2(view, repository, extraParams, device);
    }

    @Override
    public void auth(){
        MRGSLog.function();
        MRGSMyComSupport myComSupport = MRGSMyComSupport.getMyComSupport();
        // Without the support singleton there is no project id or widget theme to send, so the
        // screen ends here.
        if (myComSupport == null){
            finishWithLog("MyGamesSupport is null");
            return;
        }
        // A preset code short-circuits everything below: no user id, device id or network call is
        // needed.
        if (MRGSStringUtils.isNotEmpty(extraParams.getCode())){
            onAuth(extraParams.getCode());
            return;
        }
        final String projectId = myComSupport.getProjectId();
        final String userId = MRGSUsers.instance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)){
            MRGSMetrics.addMetric(-18, 0, 0, 2);
            finishWithLog("userId cannot be null or empty");
            return;
        }
        // Theme and locale are captured as final locals before the asynchronous device-id lookup,
        // which reads them later.
        final MRGSMyComSupport.WidgetTheme widgetTheme = getWidgetTheme(myComSupport);
        final String locale = extraParams.getLocalizationLanguage();
        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String deviceId) {
                // The request starts only once the device id is delivered, and this presenter
                // receives its outcome through onResponse or onFailure.
                disposable = repository.auth(projectId, userId,  deviceId, widgetTheme, locale, SupportPresenterV2.this);
            }
        });
    }

    @Override
    public void detach() {
        // The view is cleared first, so any result that still arrives only logs instead of
        // touching a finished screen.
        view = null;
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    @NonNull
    public MyComSupportParams getExtraParams() {
        return extraParams;
    }

    @Override
    public void onFailure(@NonNull Throwable t) {
        // getMessage may return null, and finishWithLog needs a non-null text, hence the "unknown"
        // fallback.
        String msg = t.getMessage();
        finishWithLog(msg == null ? "unknown" : msg);
    }

    @Override
    public void onResponse(@NonNull Response<Auth> response) {
        Auth auth = response.getData();
        // Missing data and an empty code end the screen with distinct messages; only a non-empty
        // code reaches onAuth.
        if (auth == null) {
            finishWithLog("Login is null");
            return;
        }
        if (MRGSStringUtils.isEmpty(auth.code)) {
            finishWithLog("Login code is empty");
            return;
        }
        onAuth(auth.code);
    }

    private void onAuth(@NonNull String code) {
        final String platform = device.getSystemName();
        final String osVersion = device.getSystemVersion();
        final String category = extraParams.getCategory();
        // A category such as "faq" gives the category URL; a null or empty category gives the home
        // URL with the same code, platform and version.
        Uri uri = MRGSStringUtils.isNotEmpty(category)
                ? MyGamesSupportApi.category(code, category, platform, osVersion)
                : MyGamesSupportApi.home(code, platform, osVersion);
        MRGSMyComSupport myComSupport = MRGSMyComSupport.getMyComSupport();
        // The branch falls back to an empty string if the support singleton is gone by the time
        // the code arrives.
        String branch = myComSupport != null ? myComSupport.getSupportBranch() : "";
        if (view != null){
            view.onLogin(uri.toString(), branch);
        }
    }

    private void finishWithLog(@NonNull String msg) {
        // Logging always happens; the view calls are skipped after detach, and onError runs before
        // finish.
        MRGSLog.error(TAG + " " + msg);
        if (view != null) {
            view.onError(msg);
            view.finish();
        }
    }

    @NonNull
    private MRGSMyComSupport.WidgetTheme getWidgetTheme(@NonNull MRGSMyComSupport myComSupport) {
        MRGSMyComSupport.WidgetTheme widgetTheme = myComSupport.getWidgetTheme();
        // Only SYSTEM is resolved to the current OS theme from the app context; any other theme
        // passes through unchanged.
        if (widgetTheme != MRGSMyComSupport.WidgetTheme.SYSTEM) {
            return widgetTheme;
        } else {
            return ThemeUtils.getCurrentOsTheme(MRGService.getAppContext());
        }
    }
}
