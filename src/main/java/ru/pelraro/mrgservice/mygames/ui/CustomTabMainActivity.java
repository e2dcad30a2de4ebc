/*
 * Hosts a login flow that opens a URL in a Chrome Custom Tab and waits for the result to come back
 * as a VIEW intent. On first creation the controller is built from the intent's EXTRA_PARAMS
 * bundle and the tab is opened; after recreation it is rebuilt from saved state and no tab is
 * reopened. Redirect URLs from onCreate or onNewIntent go to the controller's
 * shouldOverrideUrlLoading. The shouldCloseCustomTab flag makes any resume after the first one
 * dismiss the controller and finish the activity.
 */
package ru.pelraro.mrgservice.mygames.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.CustomTab;
import ru.pelraro.mrgservice.internal.WebViewController;
import ru.pelraro.mrgservice.internal.WebViewInterface;
import ru.pelraro.mrgservice.mygames.MyGamesLoginController;

public class CustomTabMainActivity extends Activity implements WebViewInterface {
    public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";
    public static final String EXTRA_CHROME_PACKAGE = CustomTabMainActivity.class.getSimpleName() + ".extra_chromePackage";

    private WebViewController webViewController;
    /**
     * False until the first onResume, which sets it; once true, the next resume (the user coming
     * back from the tab) closes the flow.
     */
    private boolean shouldCloseCustomTab;

    private WebViewController createController(Bundle bundle) {
        return new MyGamesLoginController(this, bundle);
    }

    private void tryHandleLogin(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String url = intent.getDataString();

            MRGSLog.vp("MRGSMyGames CustomTabMainActivity tryHandleLogin " + url);

            webViewController.shouldOverrideUrlLoading(url);
        }
    }

    @Override
    public void dismiss() {
        // Skips finish when the activity is already finishing, so repeated calls are harmless.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        webViewController.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onCreate " + savedInstanceState);

        super.onCreate(savedInstanceState);

        shouldCloseCustomTab = false;

        if (savedInstanceState != null) {
            webViewController = createController(savedInstanceState);
        } else {
            Intent intent = getIntent();

            Bundle state = intent.getBundleExtra(EXTRA_PARAMS);
            webViewController = createController(state);

            // The Chrome package name is read from the EXTRA_PARAMS bundle, not from the intent's
            // top-level extras.
            String packageName = state.getString(EXTRA_CHROME_PACKAGE);

            String url = webViewController.getUrl();

            CustomTab customTab = new CustomTab(url);
            customTab.openCustomTab(this, packageName);
        }

        // Runs on every creation, so a launch intent that already carries a VIEW redirect is
        // handled too.
        tryHandleLogin(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onNewIntent " + intent);

        super.onNewIntent(intent);

        tryHandleLogin(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onResume " + shouldCloseCustomTab);

        if (shouldCloseCustomTab) {
            webViewController.dismiss();

            dismiss();
        }

        shouldCloseCustomTab = true;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        webViewController.saveStateToBundle(outState);
    }
}
