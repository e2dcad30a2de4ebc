package games.my.heart.obbdownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the download service's alarms and hands them on to the service.
 */
public class ObbAlarmReceiver extends BroadcastReceiver
{
    /**
     * The alarm's intent is not passed on; the service only gets started again.
     */
    @Override
    public void onReceive( Context context, Intent intent )
    {
        // Android calls onReceive on the main thread, so it only starts the service and does no
        // work here.
        context.startService( new Intent( context, ObbDownloaderService.class ) );
    }
}
