/*
 * Supplies the expansion downloader service with the licensing public key, salt and alarm receiver
 * class it needs.
 */
package games.my.heart.obbdownloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ObbDownloaderService extends DownloaderService
{
    // licensing public key, loaded lazily from the settings
    private String mCachedKey;
    private boolean mSettingsLoaded;

    // placeholder salt, replace with the app's own 20 bytes
    private static final byte[] SALT = new byte[]
            {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };

    @Override
    public String getPublicKey()
    {
        // The key is read from ObbDownloaderSettings on first request and cached for this
        // instance; the flag makes even a null key a one-time lookup.
        if( !mSettingsLoaded )
        {
            mCachedKey = ObbDownloaderSettings.GetServiceKey( getApplicationContext() );
            mSettingsLoaded = true;
        }
        return mCachedKey;
    }

    @Override
    public byte[] getSALT()
    {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName()
    {
        return ObbAlarmReceiver.class.getName();
    }
}
