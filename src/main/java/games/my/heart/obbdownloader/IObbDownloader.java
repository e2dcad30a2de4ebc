/*
 * Contract for a component that decides, during an activity's startup, when to launch the main
 * activity; the host forwards its start, stop and permission-result events to it.
 */
package games.my.heart.obbdownloader;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

public interface IObbDownloader
{
    interface Callbacks
    {
        void startMainActivity();
    }

    void Init( Activity activity, Context context, Callbacks callbacks, ObbDownloaderSettings settings );

    void OnStart();

    void OnStop();

    void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, int[] grantResults );
}
