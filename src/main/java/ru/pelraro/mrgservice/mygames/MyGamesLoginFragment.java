/*
 * A dialog fragment that shows the login page in a WebView and lets MyGamesLoginController decide
 * the outcome. On attach it builds the controller from its arguments, and on view creation it
 * configures the WebView and loads the controller's URL. Its web client passes each navigation to
 * the controller and shows a loader while pages load. Back press and SSL errors report to the
 * controller before the dialog is dismissed.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.R;
import ru.pelraro.mrgservice.internal.WebViewInterface;

public class MyGamesLoginFragment extends DialogFragment implements WebViewInterface {

    private WebView webView;
    private View loaderView;

    /**
     * Built in onAttach, which runs before onCreateDialog and onCreateView, so both can use it
     * without a null check.
     */
    private MyGamesLoginController loginController;

    /**
     * Must run before loadUrl so the cookie settings and both clients are in place for the first
     * page.
     */
    private void setupWebView() {
        //noinspection deprecation
        CookieManager.setAcceptFileSchemeCookies(true);

        CookieManager.getInstance().setAcceptCookie(true);

        // The third-party cookie setting is only applied on API 21 and above, where the method
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.setWebViewClient(new LoginWebClient());
        webView.setWebChromeClient(new LoginWebChromeClient());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    private MyGamesLoginController createController(Bundle arguments) {
        return new MyGamesLoginController(this, arguments);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built from the fragment arguments on each attach, not from savedInstanceState.
        loginController = createController(getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.LoginFragmentTheme){
            @Override
            public void onBackPressed() {
                // Reports the cancel before closing the dialog so the callback still gets a
                // result.
                loginController.dismiss();
                dismiss();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container);
        webView = view.findViewById(R.id.webview);
        loaderView = view.findViewById(R.id.loader);

        setupWebView();

        // Loaded only after setupWebView, so the first navigation already goes through
        // LoginWebClient.
        webView.loadUrl(loginController.getUrl());

        return view;
    }

    private class LoginWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The controller's answer decides whether the WebView loads the URL: true stops it
            // after the login result has been sent.
            return loginController.shouldOverrideUrlLoading(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loaderView.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows the loader for every page start, including redirects; onPageFinished hides it
            // again.
            loaderView.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient handling cancels the load, and the code below then ends
            // the login.
            super.onReceivedSslError(view, handler, error);

            if (loginController != null) {
                // For primary error 3 the description becomes "ssl error with code: 3", reported
                // as ERROR_API.
                String errorDescription = error != null ? "ssl error with code: " + error.getPrimaryError() : "ssl error";
                loginController.dismissWithError(errorDescription);
                MyGamesLoginFragment.this.dismiss();
            }
        }
    }

    private static class LoginWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console output goes to the verbose log as level and message, prefixed with
            // "MRGSMyGames Console".
            MRGSLog.vp("MRGSMyGames" + " Console " + String.format("%s - %s",
                    consoleMessage.messageLevel(),
                    consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }
}
