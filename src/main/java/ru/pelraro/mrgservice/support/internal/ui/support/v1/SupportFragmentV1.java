/*
 * Shows a support web page in a WebView and connects it to native code. onCreate reads the params
 * from the arguments. onViewCreated finds the views, sets up the WebView, shows the loader and
 * calls loadData, which builds a signed URL once the asynchronous device-id callback returns. The
 * WebViewClient hides the loader, finishes the activity on a "#/close" URL, passes load errors to
 * handleError and hands off-site links to other apps. A layout listener pushes the keyboard height
 * into the page, and the page calls back through the "MRGS" JavaScript bridge to save a
 * notification URL or start a file upload. Close and error outcomes go out as local broadcasts on
 * one fixed action.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.support.R;
import ru.pelraro.mrgservice.support.internal.ui.BaseFragment;
import ru.pelraro.mrgservice.support.internal.utils.DigestUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

/**
 * Every dismissal path in this fragment ends by finishing the hosting activity, not by popping the
 * fragment.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SupportFragmentV1 extends BaseFragment {

    /**
     * newInstance stores the parcelable params under this key and onCreate reads them back, so
     * both must use the same key.
     */
    private static final String EXTRA_PARAMS = "mrgs.support.params";

    private WebView webView;
    private ProgressBar loaderView;
    /**
     * The delayed runnable in setProgress reads this again, so a setProgress(true) made after a
     * setProgress(false) cancels the pending hide of the loader.
     */
    private volatile boolean mInProgress;

    private MyComSupportParams params;
    /**
     * This is only ever set to true, on the first onPageFinished. It gates the keyboard calls so
     * no javascript: call is sent before a page has loaded.
     */
    private boolean pageLoaded = false;
    /**
     * This is true between onStop and onStart. It stops handleError and the "#/close" check from
     * finishing the activity or broadcasting once the fragment has stopped.
     */
    private boolean alreadyDismissed;

    /**
     * Runs on every layout pass of the root view. It takes the keyboard height as the display
     * height minus the visible frame height minus the status and navigation bar heights. For
     * example, a display of 2000, a visible frame of 1100, a status bar of 60 and a navigation bar
     * of 120 give 720.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int navigationBarHeight = 0;
            // The bar heights are looked up by system resource name, and each stays 0 when that
            // resource does not exist.
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
            }

            int statusBarHeight = 0;
            int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarHeightId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
            }

            // Layout passes can arrive while no activity is attached, so the method exits before
            // it touches the window.
            Activity activity = getLifecycleActivity();
            if (activity == null) {
                return;
            }

            final Rect visibleBounds = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleBounds);

            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);

            final int keyboardHeight = displayMetrics.heightPixels - visibleBounds.height() - statusBarHeight - navigationBarHeight;

            // A zero or negative estimate counts as no keyboard. For example, with no keyboard the
            // frame is 1820 in the example above, which gives 0.
            if (keyboardHeight <= 0) {
                onHideKeyboard();
            } else {
                onShowKeyboard(keyboardHeight);
            }
        }
    };

    @Nullable
    private String getProjectId() {
        MRGSMyComSupport myComSupport = MRGSMyComSupport.getMyComSupport();
        return myComSupport != null ? myComSupport.getProjectId() : null;
    }

    /**
     * Returns the secret from the per-call params if it is non-empty, otherwise the secret of the
     * global support object. If no global object exists, it returns the params value even when
     * that value is empty or null.
     */
    @Nullable
    private String getSecret() {
        MRGSMyComSupport myComSupport = MRGSMyComSupport.getMyComSupport();

        if (TextUtils.isEmpty(this.params.getSecret()) && myComSupport != null) {
            return myComSupport.getSecret();
        } else {
            return this.params.getSecret();
        }
    }

    private String getUserId() {
        return MRGSUsers.instance().getCurrentUserId();
    }

    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    /**
     * Does nothing after onStop. Otherwise, on the UI thread, it blanks the page, broadcasts the
     * exception message and finishes the activity.
     */
    private void handleError(final Exception ex) {
        if (alreadyDismissed) {
            return;
        }

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("about:blank");
                invokeListenerError(ex);
                requireActivity().finish();
            }
        });
    }

    /**
     * Uses the same action as invokeListenerError but carries no ERROR_MESSAGE extra. Nothing is
     * sent when the fragment has no context.
     */
    private void invokeListenerClose() {
        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent("MRGSMyComSupportActivityCallback");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private void invokeListenerError(Exception e) {
        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent("MRGSMyComSupportActivityCallback");
            intent.putExtra("ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * The URL can only be completed inside the device-id callback, because device_id comes from
     * it, so the builder is captured and filled there. The sign uses the same four inputs as the
     * upload post params in startUpload.
     */
    private void loadData() {
        final Uri.Builder builder = Uri.parse("https://widget.support.my.games/?").buildUpon();
        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUdid) {
                String projectId = getProjectId();
                String secret = getSecret();
                String userId = MRGSUsers.instance().getCurrentUserId();
                String language = Locale.getDefault().toString();
                String sign = DigestUtils.getSignature("1", projectId, userId, secret);

                builder.appendQueryParameter("authentication_type", "1");
                builder.appendQueryParameter("project_id", projectId);
                builder.appendQueryParameter("user_id", userId);
                builder.appendQueryParameter("device_id", openUdid);
                builder.appendQueryParameter("locale", language);
                // The idfa parameter is added only when an advertising id has been set, so it is
                // absent otherwise.
                if (MRGSDevice.instance().isAdvertisingIdSet()) {
                    builder.appendQueryParameter("idfa", MRGSDevice.instance().getAdvertisingId());
                }
                builder.appendQueryParameter("sign", sign);
                builder.appendQueryParameter("v", "2");

                Uri uri = builder.build();
                if (uri != null) {
                    String url = uri.toString();
                    // extra_param is added to the built string by hand, after all the builder
                    // parameters. If encoding fails, it is logged and left out, and the page still
                    // loads.
                    if (!TextUtils.isEmpty(params.getExtraParam())) {
                        try {
                            url += "&extra_param=" + URLEncoder.encode(params.getExtraParam(), "utf-8");
                        } catch (Exception e) {
                            MRGSLog.vp("MRGSMyComSupport Can not encode extraParam " + params.getExtraParam());
                        }
                    }

                    // Category and text form the route after "#/". Text is used only when a
                    // category is present, so category "billing" and text "hello" give
                    // ...#/billing/hello. Neither value is encoded.
                    if (params.getCategory() != null) {
                        url += "#/" + params.getCategory();

                        if (params.getText() != null) {
                            url += "/" + params.getText();
                        }
                    }

                    webView.loadUrl(url);
                    MRGSLog.d("loadData: uri is " + url);
                } else {
                    MRGSLog.d("loadData: uri is null");
                }
            }
        });
    }

    /**
     * The params go into the fragment arguments, which the framework restores when it recreates
     * the fragment.
     */
    @NonNull
    public static SupportFragmentV1 newInstance(@NonNull MyComSupportParams params) {
        SupportFragmentV1 fragment = new SupportFragmentV1();
        Bundle args = new Bundle();
        args.putParcelable(SupportFragmentV1.EXTRA_PARAMS, params);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passing true shows the loader at once and makes the WebView INVISIBLE, which keeps its
     * layout. Passing false swaps them back 50 ms later, unless mInProgress was set to true again
     * in the meantime.
     */
    private void setProgress(boolean inProgress) {
        this.mInProgress = inProgress;
        if (mInProgress) {
            loaderView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
        } else {
            // Hide the loader after a short delay, unless loading has started again meanwhile
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mInProgress) {
                        loaderView.setVisibility(View.INVISIBLE);
                        webView.setVisibility(View.VISIBLE);
                    }
                }
            }, 50);
        }
    }

    /**
     * Installs the clients and exposes MRGSJavaScript to page script under the name "MRGS".
     * onViewCreated calls this before loadData, so the bridge and the "#/close" handling are in
     * place for the first load.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setUpWebView() {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new SupportWebViewClient());
        webView.setWebChromeClient(new SupportWebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true); // сохранение локального хранилища браузера
        webView.addJavascriptInterface(new MRGSJavaScript(), "MRGS");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    /**
     * Returns true when the WebView's own history consumed the back press. Otherwise BaseFragment
     * decides.
     */
    @Override
    public boolean onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.params = args.getParcelable(SupportFragmentV1.EXTRA_PARAMS);
        }
        // Covers both missing arguments and arguments that hold no params: an error is broadcast
        // and the activity is finished.
        if (params == null) {
            invokeListenerError(new IllegalArgumentException("Extra params is null."));
            requireActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mrgs_fragment_support, container, false);
    }

    /**
     * Both keyboard methods call window.keyboardSize(n) through a javascript: URL. Locale.US keeps
     * the number in ASCII digits.
     */
    public void onHideKeyboard() {
        if (pageLoaded) {
            webView.loadUrl(String.format(Locale.US, "javascript:window.keyboardSize(%d)", 0));
        }
    }

    public void onShowKeyboard(int keyboardSize) {
        if (pageLoaded) {
            webView.loadUrl(String.format(Locale.US, "javascript:window.keyboardSize(%d)", keyboardSize));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        alreadyDismissed = false;
    }

    @Override
    public void onStop() {
        // The flag is set first so that errors or "#/close" URLs arriving during or after
        // stopLoading no longer finish the activity. The close broadcast is sent every time the
        // fragment stops, which includes the activity going to the background.
        alreadyDismissed = true;
        webView.stopLoading();
        invokeListenerClose();
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.web_view);
        loaderView = view.findViewById(R.id.loader_view);

        setUpWebView();
        setProgress(true);

        // The listener is added to the fragment's root view tree, so it reacts to window resizes
        // such as the keyboard opening.
        view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        // loadData runs last, after the WebView is set up and the loader is showing.
        loadData();
    }

    private class SupportWebViewClient extends WebViewClient {

        /**
         * The page asks to close by navigating to any URL that contains "#/close". This is checked
         * both when a page starts and when it finishes.
         */
        private void dismissIfNeeded(String url) {
            if ((url.contains("#/close")) && !alreadyDismissed) {
                requireActivity().finish();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissIfNeeded(url);
            // pageLoaded becomes true after any finished load, error pages included, and the
            // loader is then hidden.
            pageLoaded = true;
            super.onPageFinished(view, url);
            setProgress(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            dismissIfNeeded(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl) {
            // The description and code are combined into one message, for example "description
            // (code)", which becomes the ERROR_MESSAGE of the broadcast.
            handleError(new IOException(description + " (" + errorCode + ")"));
        }

        /**
         * URLs with the widget prefix stay in the WebView (false). Any other URL is sent to
         * ACTION_VIEW and reported as handled (true), even when no app can open it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("https://widget.support.my.games")) {
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    MRGSLog.vp("MRGSMyComSupport No app can open " + url);
                }
            }
            return true;
        }
    }

    /**
     * Forwards each page console message to the log with its level and then keeps the default
     * handling.
     */
    private static class SupportWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
            MRGSLog.vp("[My.com Support Console] " + String.format("%s - %s", msg.messageLevel(), msg.message()));
            return super.onConsoleMessage(msg);
        }
    }

    /**
     * WebView calls these methods on its own background thread, not the UI thread. That is why
     * each WebView call below is posted with invokeInUiThread.
     */
    public class MRGSJavaScript {
        @JavascriptInterface
        public void setNotificationUrl(String url) {
            // With no current user, the notification URL is dropped. Otherwise it is stored for
            // that user id.
            String userId = MRGSUsers.instance().getCurrentUserId();
            if (userId == null || userId.length() == 0) {
                return;
            }

            MRGSMyComSupport.saveInfo(userId, url);
        }

        @JavascriptInterface
        public void startUpload() {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    MRGSLog.d("WEBVIEW javascript:window.addFileBtnOnClick()");
                    webView.loadUrl("javascript:window.addFileBtnOnClick()");
                }
            });

            // The callback turns upload progress into page calls: fileOnStartLoading when the
            // upload starts, addFile(name, errorCode) when it finishes.
            FileUploaderActivity.responseCallback = new FileUploaderActivity.OnUploadResponseCallback() {

                @Override
                public void onUploadStart() {
                    final String finalJsCommand = "javascript:window.fileOnStartLoading()";
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MRGSLog.d("WEBVIEW " + finalJsCommand);
                            webView.loadUrl(finalJsCommand);
                        }
                    });
                }

                @Override
                public void onUploadFinished(String uploadResponse) {
                    // The response is expected to look like {"file":[{...}]}, and only the first
                    // element is read. For example, {"file":[{"md5name":"abc"}]} gives
                    // addFile("abc", "0"), because a missing error field counts as "0".
                    String finalJsCommand = "";
                    if (uploadResponse != null) {
                        try {
                            JSONObject response = new JSONObject(uploadResponse);
                            JSONArray arr = response.getJSONArray("file");
                            JSONObject file = arr.getJSONObject(0);
                            String errorCode =
                                    file.has("error")
                                            ? file.optString("error")
                                            : "0";
                            finalJsCommand = String.format(
                                    "javascript:window.addFile(%s, %s)",
                                    toJsStringLiteral(file.optString("md5name")),
                                    toJsStringLiteral(errorCode));
                        } catch (Exception e) {
                            MRGSLog.error("Fail to parse upload response from My.com Support", e);
                            // A parse failure and a null response both send the same empty-name
                            // call with a fixed code.
                            finalJsCommand = "javascript:window.addFile('', '777')";
                        }
                    } else {
                        finalJsCommand = "javascript:window.addFile('', '777')";
                    }
                    final String javascriptToAdd = finalJsCommand;
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MRGSLog.d("WEBVIEW " + javascriptToAdd);
                            webView.loadUrl(javascriptToAdd);
                        }
                    });
                }
            };
            Intent intent = new Intent(getContext(), FileUploaderActivity.class);
            // Each extra is added only when it is set: an empty string or a theme of 0 means not
            // configured, and the key is left out.
            if (!MRGSStringUtils.isEmpty(params.getRequestRationalActivityClassName())) {
                intent.putExtra("requestResult", params.getRequestRationalActivityClassName());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestRationalDialogText())) {
                intent.putExtra("dialogText", params.getRequestRationalDialogText());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestRationalDialogHeader())) {
                intent.putExtra("dialogHeader", params.getRequestRationalDialogHeader());
            }
            if (params.getRequestRationalDialogTheme() != 0) {
                intent.putExtra("dialogTheme", params.getRequestRationalDialogTheme());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingClassName())) {
                intent.putExtra("settingResult", params.getRequestSettingClassName());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingsDialogText())) {
                intent.putExtra("settingsDialogText", params.getRequestSettingsDialogText());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingsDialogHeader())) {
                intent.putExtra("settingsDialogHeader", params.getRequestSettingsDialogHeader());
            }
            if (params.getRequestSettingsDialogTheme() != 0) {
                intent.putExtra("settingsDialogTheme", params.getRequestSettingsDialogTheme());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingsPositiveButton())) {
                intent.putExtra("settingsDialogOk", params.getRequestSettingsPositiveButton());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingsNegativeButton())) {
                intent.putExtra("settingsDialogCancel", params.getRequestSettingsNegativeButton());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingsToastMessage())) {
                intent.putExtra("settingsDialogToast", params.getRequestSettingsToastMessage());
            }
            // These are the same signature inputs as in loadData, so the upload request is signed
            // the same way as the page URL.
            String project_id = getProjectId();
            String salt = getSecret();
            String user_id = getUserId();
            String authentication_type = "1";
            String sign = DigestUtils.getSignature(authentication_type, project_id, user_id, salt);
            Map<String, String> postParams = new HashMap<>();
            postParams.put("authentication_type", authentication_type);
            postParams.put("project_id", project_id);
            postParams.put("user_id", user_id);
            postParams.put("sign", sign);
            postParams.put("v", "2");
            // Cast to HashMap so the map goes into the intent as a Serializable extra.
            intent.putExtra("postParams", (HashMap) postParams);
            startActivity(intent);
        }

    }
}
