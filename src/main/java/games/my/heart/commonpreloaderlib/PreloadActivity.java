/*
 * Startup activity that loads a native library, shows a downloader layout and hands its views to
 * an OBB downloader proxy. It opens GameActivity when the downloader calls back startMainActivity.
 * onCreate has a fixed order: native start, super.onCreate, layout, hiding views, then creating
 * the proxy and calling Init with the settings. Start/stop events and permission results are
 * passed to the proxy.
 */
package games.my.heart.commonpreloaderlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import games.my.heart.obbdownloader.IObbDownloader;
import games.my.heart.obbdownloader.ObbDownloaderProxy;
import games.my.heart.obbdownloader.ObbDownloaderSettings;

public class PreloadActivity extends Activity implements IObbDownloader.Callbacks {
    private IObbDownloader mObbDownloader;

    /**
     * Only four views are hidden. The Wi-Fi and cell buttons and textView keep their layout
     * visibility.
     */
    private void HideLayout() {
        findViewById(R.id.obbDownloaderProgress).setVisibility(View.GONE);
        findViewById(R.id.obbDownloaderCellInfo).setVisibility(View.GONE);
        findViewById(R.id.obbDownloaderStatus).setVisibility(View.GONE);
        findViewById(R.id.obbDownloaderPauseButton).setVisibility(View.GONE);
    }

    /**
     * This is bound to the library loaded in Start, so calling it before loadLibrary throws
     * UnsatisfiedLinkError.
     */
    private native void mimiminit();

    /**
     * Gathers seven views from activity_start. It must run after setContentView, or findViewById
     * returns null for each.
     */
    public ObbDownloaderSettings GetSettings() {
        ObbDownloaderSettings settings = new ObbDownloaderSettings();

        settings.PauseButton = findViewById(R.id.obbDownloaderPauseButton);
        settings.StatusText = findViewById(R.id.obbDownloaderStatus);
        settings.ProgressBar = findViewById(R.id.obbDownloaderProgress);
        settings.CellMessage = findViewById(R.id.obbDownloaderCellInfo);
        settings.WifiButton = findViewById(R.id.obbDownloaderBtnWifi);
        settings.CellButton = findViewById(R.id.obbDownloaderBtnCell);
        settings.MobileInfo = findViewById(R.id.textView);

        return settings;
    }

    /**
     * This only ever returns true. A failing loadLibrary or mimiminit throws instead of returning
     * false.
     */
    public boolean Start() {
        System.loadLibrary("gvradio");
        mimiminit();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The native start runs before super.onCreate and before any layout exists.
        if (!Start()) {
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);
        this.HideLayout();

        // The proxy is created after setContentView and HideLayout, so GetSettings finds the
        // inflated views.
        mObbDownloader = new ObbDownloaderProxy();
        // The activity is passed both as the host and as the callbacks receiver for
        // startMainActivity.
        mObbDownloader.Init(this, getApplicationContext(), this, this.GetSettings());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResult) {
        // There is no null check because mObbDownloader is assigned in onCreate, before permission
        // results can arrive.
        mObbDownloader.onRequestPermissionsResult(requestCode, permissions, grantResult);
    }

    @Override
    protected void onStart() {
        // This guards against onCreate having left the proxy unset.
        if (mObbDownloader != null) {
            mObbDownloader.OnStart();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (mObbDownloader != null) {
            mObbDownloader.OnStop();
        }
        super.onStop();
    }

    @Override
    public void startMainActivity() {
        Intent mainIntent = new Intent(this, GameActivity.class);
        // NO_ANIMATION and overridePendingTransition(0, 0) both suppress the switch animation.
        // finish removes the preloader from the back stack.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainIntent);
        overridePendingTransition(0, 0);
        finish();
    }
}
