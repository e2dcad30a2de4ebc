// Stand-in for the expansion-file download library: starts the download service and carries its reports to the client.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller
{
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * Starts the service unless the main expansion file of the current versionCode is already in
     * the OBB folder.
     */
    public static int startDownloadServiceIfRequired( Context context, PendingIntent notificationClient, Class<?> serviceClass )
            throws PackageManager.NameNotFoundException
    {
        String packageName = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo( packageName, 0 ).versionCode;
        File mainFile = new File( context.getObbDir(), "main." + versionCode + "." + packageName + ".obb" );
        if( mainFile.exists() )
            return NO_DOWNLOAD_REQUIRED;

        // The notificationClient argument is not used in this stub, while the library hands it to
        // the download service with the start intent.
        context.startService( new Intent( context, serviceClass ) );
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub( final IDownloaderClient client, final Class<?> serviceClass )
    {
        return new IStub()
        {
            private final Messenger mMessenger = new Messenger( new Handler( Looper.getMainLooper() )
            {
                @Override
                public void handleMessage( Message msg )
                {
                    // Only state changes reach the client in this stub; the library's client stub
                    // also passes progress reports on to onDownloadProgress.
                    if( msg.what == MSG_ONDOWNLOADSTATE_CHANGED )
                        client.onDownloadStateChanged( msg.arg1 );
                }
            } );

            private final ServiceConnection mConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected( ComponentName name, IBinder service )
                {
                    client.onServiceConnected( new Messenger( service ) );
                }

                @Override
                public void onServiceDisconnected( ComponentName name )
                {
                }
            };

            @Override
            public void connect( Context c )
            {
                c.bindService( new Intent( c, serviceClass ), mConnection, Context.BIND_AUTO_CREATE );
            }

            @Override
            public void disconnect( Context c )
            {
                c.unbindService( mConnection );
            }

            @Override
            public Messenger getMessenger()
            {
                return mMessenger;
            }
        };
    }
}
