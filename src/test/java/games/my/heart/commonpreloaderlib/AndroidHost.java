package games.my.heart.commonpreloaderlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import games.my.heart.obbdownloader.ObbDownloaderService;

/**
 * Plays the device's part: shared storage with its OBB folders, and the download service that the
 * app asks for.
 */
public final class AndroidHost {
    public static void mountStorage() {
        // A temp folder becomes external storage. The mounted state then lets the app use it.
        ShadowEnvironment.addExternalDir(RuntimeEnvironment.getTempDirectory().create("sdcard").toString());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the service the app asked for and lets the app bind to it. */
    static void serveDownloadService(Application app) {
        Intent started = shadowOf(app).getNextStartedService();
        // When no service was started, there is nothing to serve.
        if (started == null) {
            return;
        }
        ObbDownloaderService service = Robolectric.buildService(ObbDownloaderService.class, started)
                .create().startCommand(0, 1).get();
        // Later bindService calls for that component receive this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
    }
}
