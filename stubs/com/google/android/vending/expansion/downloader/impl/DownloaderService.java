// Stand-in for the expansion-file download library's service; the store's licence server it asks is a stand-in that always refuses.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Reports its state to the connected client; pause and continue requests change it.
 */
public abstract class DownloaderService extends Service
{
    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger( new Handler( Looper.getMainLooper() )
    {
        @Override
        public void handleMessage( Message msg )
        {
            switch( msg.what )
            {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    mClient = msg.replyTo;
                    setState( mState );
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    setState( IDownloaderClient.STATE_PAUSED_BY_REQUEST );
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    startDownload();
                    break;
                // MSG_SET_DOWNLOAD_FLAGS: no download waits for the cellular network here
            }
        }
    } );

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind( Intent intent )
    {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        startDownload();
        return START_NOT_STICKY;
    }

    /**
     * Where the file is, and whether it may be fetched, is told by the store's licence server.
     */
    private void startDownload()
    {
        setState( IDownloaderClient.STATE_FETCHING_URL );
        if( !isLicensed( getPublicKey(), getSALT() ) )
            setState( IDownloaderClient.STATE_FAILED_UNLICENSED );
    }

    /**
     * Stand-in for the store's licence server: it refuses every request.
     */
    private boolean isLicensed( String publicKey, byte[] salt )
    {
        return false;
    }

    /**
     * Only state changes reach the client. This stub never calls onDownloadProgress, unlike the
     * library's service.
     */
    private void setState( int state )
    {
        mState = state;
        if( mClient == null )
            return;
        try
        {
            mClient.send( Message.obtain( null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0 ) );
        }
        catch( RemoteException e )
        {
            e.printStackTrace();
        }
    }
}
