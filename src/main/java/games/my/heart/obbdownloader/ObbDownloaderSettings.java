/*
 * Reads the OBB downloader's switches from the application's manifest meta-data and holds the
 * views the download screen updates. Both static getters go through getMetaData, so a missing
 * package or missing meta-data never throws and reads as an absent setting instead.
 */
package games.my.heart.obbdownloader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views the downloader drives, and its settings, read from the manifest's meta-data.
 */
public class ObbDownloaderSettings
{
    private static final String KEY_ENABLED = "obb_downloader.enabled";
    private static final String KEY_SERVICE_KEY = "obb_downloader.service_key";

    /**
     * Public view slots that the caller fills in; nothing in this class assigns or reads them.
     */
    public Button PauseButton;
    public TextView StatusText;
    public ProgressBar ProgressBar;
    public View CellMessage;
    public Button WifiButton;
    public Button CellButton;
    public TextView MobileInfo;

    /**
     * The store's licence key that the download service checks with.
     */
    public static String GetServiceKey( Context context )
    {
        return getMetaData( context ).getString( KEY_SERVICE_KEY );
    }

    public static boolean GetEnableObbDownloader( Context context )
    {
        return getMetaData( context ).getBoolean( KEY_ENABLED );
    }

    private static Bundle getMetaData( Context context )
    {
        try
        {
            // Without the GET_META_DATA flag the returned ApplicationInfo carries no metaData, and
            // both settings would always read as absent.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
            if( info.metaData != null )
                return info.metaData;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            e.printStackTrace();
        }
        // Reached when the package is not found or it has no meta-data; on the empty Bundle
        // getString gives null and getBoolean gives false.
        return new Bundle();
    }
}
