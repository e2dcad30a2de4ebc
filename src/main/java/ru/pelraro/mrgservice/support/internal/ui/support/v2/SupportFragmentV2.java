/*
 * Hosts the support web page in a WebView and acts as the view side of a SupportContractV2
 * presenter. onViewCreated sets up the WebView and calls presenter.auth. The presenter answers
 * through onLogin, which sets the session cookie and loads the page. Downloads started by the page
 * go to FileDownloaderActivity, and their start and completion broadcasts return through two
 * receivers that are registered only between onStart and onStop. Those broadcasts reach the page
 * as JavaScript file_download events. Close requests and errors go out as a local
 * "MRGSMyComSupportActivityCallback" broadcast before the host activity finishes.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMetrics;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.support.R;
import ru.pelraro.mrgservice.support.internal.common.CompleteDownloadFileReceiver;
import ru.pelraro.mrgservice.support.internal.common.StartDownloadFileReceiver;
import ru.pelraro.mrgservice.support.internal.ui.BaseFragment;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SupportFragmentV2 extends BaseFragment
        implements
            DownloadListener,
            SupportContractV2.View,
            UploadFileChromeClient.OnUploadFileListener,
            StartDownloadFileReceiver.OnStartDownloadListener,
            CompleteDownloadFileReceiver.OnCompleteDownloadListener {

    public static final String TAG = "SupportFragmentV2";

    /**
     * Set through setPresenter, and each use checks it for null first, so the fragment does
     * nothing when no presenter is attached.
     */
    @Nullable
    private SupportContractV2.Presenter presenter;
    private ProgressBar loaderView;
    private WebView webView;
    /**
     * Kept so that activity results for file-chooser uploads can be forwarded to it.
     */
    private UploadFileChromeClient chromeClient;

    /**
     * Created once with the fragment, so the same instances are registered in onStart and
     * unregistered in onStop.
     */
    private StartDownloadFileReceiver startDownloadFileReceiver = new StartDownloadFileReceiver(this);
    private CompleteDownloadFileReceiver completeDownloadFileReceiver = new CompleteDownloadFileReceiver(this);

    /**
     * Passed as the first argument of every dispatchMrgsEvent call.
     */
    private static final String EVENT_FILE_DOWNLOAD = "file_download";

    private class SupportWebViewClient extends WebViewClient {
        // The support page asks to be closed by navigating to "#/close".
        private void dismissIfNeeded(String url) {
            if (url.contains("#/close")) {
                // A page that both starts and finishes on the marker closes only once.
                if (!isDetached() && getLifecycleActivity() != null && !getLifecycleActivity().isFinishing()) {
                    invokeListenerClose();
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissIfNeeded(url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            dismissIfNeeded(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The page is blanked and the error is reported, which also closes the host activity.
            MRGSMetrics.addMetric(-18, 0, 0, 1);
            handleError(new IOException(description + " (" + errorCode + ")"));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every link inside this WebView instead of handing it to
            // another app.
            return false;
        }
    }

    /**
     * Skipped once the fragment is detached. Otherwise the work runs on the UI thread because it
     * touches the WebView, and a null message becomes "unknown".
     */
    private void handleError(@NonNull final Exception ex) {
        if (isDetached()) {
            return;
        }

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("about:blank");
                String curMessage = ex.getMessage();
                if (curMessage == null) {
                    curMessage = "unknown";
                }
                onError(curMessage);
                Activity activity = getLifecycleActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Without an attached activity nothing is broadcast and nothing closes.
     */
    private void invokeListenerClose() {
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            Intent intent = new Intent("MRGSMyComSupportActivityCallback");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            activity.finish();
        }
    }

    @NonNull
    public static SupportFragmentV2 newInstance() {
        return new SupportFragmentV2();
    }

    @NonNull
    private static String toJsValue(@NonNull String value) {
        boolean numeric = !value.isEmpty();
        StringBuilder escaped = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean digit = c >= '0' && c <= '9';
            if (!digit) {
                numeric = false;
            }
            if (digit || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                escaped.append(c);
            } else {
                escaped.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return numeric ? value : escaped.append('"').toString();
    }

    /**
     * Cookies must be accepted for the session cookie from onLogin to reach the page. From
     * Lollipop on, third-party cookies are off by default and have to be enabled per WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new SupportWebViewClient());
        chromeClient = new UploadFileChromeClient(this);
        webView.setDownloadListener(this);
        webView.setWebChromeClient(chromeClient);
        // JavaScript must be on, because download events reach the page through dispatchMrgsEvent
        // calls.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    @Override
    public void finish() {
        invokeListenerClose();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Upload pickers are started through onUploadFile, so their results belong to the chrome
        // client.
        chromeClient.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onBackPressed() {
        // The back key walks back through the page history first, and only when none is left does
        // it close support; returning true means it is always handled here.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            invokeListenerClose();
        }
        return true;
    }

    @Override
    public void onCompleteDownload(boolean successfully, @NonNull String fileUrl) {
        if (isAdded() && webView != null) {
            String data;
            if (successfully) {
                // For example, a successful download with id 42 sends
                // "javascript:dispatchMrgsEvent('file_download', {"type": "success",
                // "attachment_id": 42})".
                data = String.format("{\"type\": \"success\", \"attachment_id\": %s}", toJsValue(fileUrl));
            } else {
                data = String.format("{\"type\": \"fail\", \"attachment_id\": %s}", toJsValue(fileUrl));
            }
            String event = String.format("javascript:dispatchMrgsEvent('%s', %s)", EVENT_FILE_DOWNLOAD, data);
            webView.loadUrl(event);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mrgs_fragment_support, container, false);
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detach();
        }
        super.onDestroyView();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        Context context = getContext();
        if (context != null) {
            if (presenter != null) {
                // The presenter's extra params go with the request, because FileDownloaderActivity
                // builds its permission dialogs from them.
                FileDownloaderActivity.startDownload(context, url, userAgent, contentDisposition, mimeType, presenter.getExtraParams());
            }
        }
    }

    @Override
    public void onError(@NonNull String errorMessage) {
        MRGSLog.vp(TAG + " " + errorMessage);

        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent("MRGSMyComSupportActivityCallback");
            // This is the same action used for closing, so a receiver tells an error apart by the
            // ERROR_MESSAGE extra.
            intent.putExtra("ERROR_MESSAGE", errorMessage);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void onLogin(@NonNull String url, @NonNull String session) {
        if (MRGSStringUtils.isNotEmpty(session)) {
            Uri uri = Uri.parse(url);
            // The cookie is set for the scheme and host only, with path "/", so every page on that
            // host carries the session. An empty session skips the cookie, but the URL still
            // loads.
            String urlForSetCookie = uri.getScheme() + "://" + uri.getHost();
            String cookieString = String.format("oprdev=%s; path=/", session);
            CookieManager.getInstance().setCookie(urlForSetCookie, cookieString);
        }
        webView.loadUrl(url);
        loaderView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();
        if (context != null) {
            // The start event arrives as a local broadcast, but DOWNLOAD_COMPLETE is a system
            // broadcast, so it needs a receiver registered on the context itself.
            IntentFilter startIntentFilter = new IntentFilter("ru.pelraro.mrgservice.action.DOWNLOAD_START");
            LocalBroadcastManager.getInstance(context).registerReceiver(startDownloadFileReceiver, startIntentFilter);

            IntentFilter completeIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            context.registerReceiver(completeDownloadFileReceiver, completeIntentFilter);
        }
    }

    @Override
    public void onStartDownload(@NonNull String fileUrl) {
        if (isAdded() && webView != null) {
            String data = String.format("{\"type\": \"start\", \"attachment_id\": %s}", toJsValue(fileUrl));
            String event = String.format("javascript:dispatchMrgsEvent('%s', %s)", EVENT_FILE_DOWNLOAD, data);
            webView.loadUrl(event);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(startDownloadFileReceiver);
            context.unregisterReceiver(completeDownloadFileReceiver);
        }
    }

    @Override
    public void onUploadFile(@NonNull Intent intent, int requestCode) {
        // Started from the fragment so that the result comes back to this fragment's
        // onActivityResult.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.web_view);
        loaderView = view.findViewById(R.id.loader_view);

        // The views must be found before setup, and auth comes last because onLogin loads into the
        // WebView that setup configures.
        setUpWebView();

        if (presenter != null) {
            presenter.auth();
        }
    }

    @Override
    public void setPresenter(@NonNull SupportContractV2.Presenter presenter) {
        this.presenter = presenter;
    }
}
