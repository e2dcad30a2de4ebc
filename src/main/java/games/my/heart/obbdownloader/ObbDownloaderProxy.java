/*
 * Holds back the main activity until the main expansion OBB file is usable. If the feature is
 * turned off in ObbDownloaderSettings, the main activity starts at once. Otherwise Init checks
 * whether the file exists and can be read. If it is missing, the expansion downloader service
 * fetches it, and the host's views show progress. If file access fails, the user is asked for
 * storage permission. Permission requests keep one pending continuation, which
 * onRequestPermissionsResult completes. The downloader client stub is connected in OnStart and
 * disconnected in OnStop, and the service's IDownloaderClient callbacks update the views.
 * Successful paths end in Callbacks.startMainActivity, and a refused permission finishes the
 * activity.
 */
package games.my.heart.obbdownloader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ObbDownloaderProxy implements IDownloaderClient, IObbDownloader
{
    private final static String TAG = "HEART ODP";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so results for any
     * other request code are ignored here.
     */
    private final static int START_ACTIVITY_REQUEST_WRITE_EXTERNAL_STORAGE = 98453;

    private ProgressBar mProgressBar;
    private TextView mStatusText;
    private View mCellMessage;
    private Button mPauseButton;
    private Activity mActivity;

    private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;

    // request permissions vars
    private boolean mIsFirstPermissionRequest = true;
    /**
     * The single pending permission continuation: requestWritePermissions stores it and
     * callRequestPermissionsCallback consumes it, so a new request replaces any earlier one.
     */
    private IRequestPermissionsCallback mRequestPermissionsCallback;

    /**
     * Mirrors the pause button label: true means the label reads resume and the next click asks
     * the service to continue rather than pause.
     */
    private boolean mStatePaused;

    private Callbacks mCallbacks;

    /**
     * Continuation run once a storage permission request settles; result is true when permission
     * is held or granted and false after the second refusal.
     */
    private interface IRequestPermissionsCallback
    {
        void OnRequestCompleted( boolean result );
    }

    private void callRequestPermissionsCallback( boolean result )
    {
        // The field is cleared before the callback runs, so a callback that starts another request
        // can store its own continuation without it being wiped afterwards; calling this with no
        // stored callback throws NullPointerException.
        IRequestPermissionsCallback callback = mRequestPermissionsCallback;
        mRequestPermissionsCallback = null;
        callback.OnRequestCompleted( result );
    }

    @Override
    public void Init( Activity activity, Context context, Callbacks callbacks, ObbDownloaderSettings settings )
    {
        mActivity = activity;
        mCallbacks = callbacks;

        // mActivity and mCallbacks are set before this early return, but initUi is skipped, so the
        // view fields stay unset when the downloader is disabled.
        if( !ObbDownloaderSettings.GetEnableObbDownloader( context ) )
        {
            callbacks.startMainActivity();
            return;
        }

        // The views must be wired before either branch below, because initDownloader and the
        // service callbacks use them.
        initUi( settings );

        log( "create..." );

        // An OBB counts as present only if it exists and is non-empty, so a zero-length leftover
        // takes the download path.
        if( !hasObbFile() )
        {
            log( "no obb, try download..." );
            // If the probe succeeds, the download starts right away; otherwise it starts only
            // after permission is granted, and a refusal ends the activity.
            if( canWriteObb() )
                initDownloader();
            else
            {
                log( "can't write OBB file,request permissions..." );
                requestWritePermissions( new IRequestPermissionsCallback()
                {
                    @Override
                    public void OnRequestCompleted( boolean result )
                    {
                        if( result )
                        {
                            log( "got write permissions, start downloaded" );
                            initDownloader();
                        }
                        else
                        {
                            log( "can't get write permissions, finish" );
                            mActivity.finish();
                        }
                    }
                } );
            }
        }
        else
        {
            log( "has obb, start unity..." );

            // The file exists, but reading its first byte failed, so the same storage permission
            // flow runs before the main activity starts.
            if( canReadObb() )
            {
                log( "can read obb, start" );
                mCallbacks.startMainActivity();
            }
            else
            {
                log( "can't read obb, request permissions" );
                requestWritePermissions( new IRequestPermissionsCallback()
                {
                    @Override
                    public void OnRequestCompleted( boolean result )
                    {
                        if( result )
                        {
                            log( "got permissions, start unity" );
                            mCallbacks.startMainActivity();
                        }
                        else
                        {
                            log( "can't get write permissions, finish" );
                            mActivity.finish();
                        }
                    }
                } );
            }
        }
    }

    @Override
    public void OnStart()
    {
        // The stub exists only after initDownloader, so nothing connects when no download was
        // needed; if initDownloader runs after OnStart, the connection waits for the next OnStart.
        if( mDownloaderClientStub != null )
        {
            mDownloaderClientStub.connect( mActivity );
        }
    }

    @Override
    public void OnStop()
    {
        if( mDownloaderClientStub != null )
        {
            mDownloaderClientStub.disconnect( mActivity );
        }
    }

    /**
     * Probes write access by creating the expected OBB file and then deleting it. It is only
     * called when hasObbFile is false, so there is no content to lose. A null path or any
     * IOException, including FileNotFoundException, gives false.
     */
    private boolean canWriteObb()
    {
        File obbFile = getObbFile();
        if( obbFile != null )
        {
            try
            {
                // Append mode creates the file if it is missing and leaves any existing bytes
                // untouched.
                FileOutputStream stream = new FileOutputStream( obbFile, true ); // don't touch file
                stream.close();
                //noinspection ResultOfMethodCallIgnored
                obbFile.delete(); // if we can create file and not touch it - we can write it (surely not, but close enough)
                return true;
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Probes read access by reading one byte. A readable but empty file returns -1 and counts as
     * unreadable, the same as a null path or an IOException.
     */
    private boolean canReadObb()
    {
        File obbFile = getObbFile();
        if( obbFile != null )
        {
            try
            {
                FileInputStream stream = new FileInputStream( obbFile );

                int result = stream.read();
                stream.close();

                return result != -1; // we can read anything from file
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Stores the continuation and asks for WRITE_EXTERNAL_STORAGE after a non-cancelable
     * explanation dialog. If the permission is already held, the continuation runs synchronously
     * with true.
     */
    private void requestWritePermissions( IRequestPermissionsCallback callbacks )
    {
        mRequestPermissionsCallback = callbacks;

        if( ContextCompat.checkSelfPermission( mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED )
        {
            // explain why the permission is needed, then request it
            new AlertDialog.Builder( mActivity )
                    .setTitle( mActivity.getString( R.string.write_permission_explain_title ) )
                    .setMessage( mActivity.getString( R.string.write_permission_explain_message ) )
                    .setCancelable( false )
                    .setPositiveButton( mActivity.getString( R.string.write_permission_explain_btn_ok ), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialogInterface, int i )
                        {
                            ActivityCompat.requestPermissions( mActivity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, START_ACTIVITY_REQUEST_WRITE_EXTERNAL_STORAGE );
                        }
                    } )
                    .setNegativeButton( mActivity.getString( R.string.write_permission_explain_btn_cancel ), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialogInterface, int i )
                        {
                            // Cancel finishes the activity without running the continuation, which
                            // stays stored in mRequestPermissionsCallback.
                            mActivity.finish();
                        }
                    } )
                    .setIcon( android.R.drawable.ic_dialog_alert )
                    .show();

        }
        else
            callRequestPermissionsCallback( true );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, int[] grantResults )
    {
        // A grant completes the continuation with true. The first refusal shows the dialog again
        // with the same stored continuation, and the second refusal completes it with false.
        if( requestCode == START_ACTIVITY_REQUEST_WRITE_EXTERNAL_STORAGE )
        {
            // An empty grantResults array counts as a refusal.
            if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            {
                // permission was granted, continue
                callRequestPermissionsCallback( true );
            }
            else
            {
                // do one more try
                if( mIsFirstPermissionRequest )
                {
                    // The flag is never reset, so only one retry is offered over this object's
                    // lifetime, even across separate requests such as the one after download
                    // completion.
                    mIsFirstPermissionRequest = false;
                    requestWritePermissions( mRequestPermissionsCallback );
                }
                else
                {
                    // permission denied, report failure to the callback
                    callRequestPermissionsCallback( false );
                }
            }
        }
    }

    /**
     * Requires a resolvable path, an existing file and at least one byte.
     */
    private boolean hasObbFile()
    {
        File obbFile = getObbFile();
        return obbFile != null && obbFile.exists() && obbFile.length() > 0;
    }

    /**
     * Builds the main expansion file path inside the activity's OBB directory. For example,
     * versionCode 7 and package p give main.7.p.obb. It returns null when that directory does not
     * exist or the package lookup fails.
     */
    private File getObbFile()
    {
        File expPath = mActivity.getObbDir();
        if( expPath.exists() )
        {
            String packageName = mActivity.getPackageName();
            try
            {
                int versionCode = mActivity.getPackageManager().getPackageInfo( packageName, 0 ).versionCode;
                // The name depends on the installed versionCode, so after an update the path
                // points at a new file and the old one is not found.
                return new File( expPath, "main." + versionCode + "." + packageName + ".obb" );
            }
            catch( PackageManager.NameNotFoundException e )
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Asks the downloader library to start its service if files are missing. If the library
     * reports nothing to download, the main activity starts directly. A NameNotFoundException is
     * only printed and leaves the views as they are.
     */
    private void tryStartDownload()
    {
        try
        {
            Intent launchIntent = mActivity.getIntent();
            // The notification intent reopens this same activity class with the launch intent's
            // action and categories. NEW_TASK is set because a notification starts it from outside
            // any task, and CLEAR_TOP brings back an existing instance instead of stacking a copy.
            Intent intentToLaunchThisActivityFromNotification = new Intent( mActivity, mActivity.getClass() );
            intentToLaunchThisActivityFromNotification.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intentToLaunchThisActivityFromNotification.setAction( launchIntent.getAction() );

            if( launchIntent.getCategories() != null )
            {
                for( String category : launchIntent.getCategories() )
                    intentToLaunchThisActivityFromNotification.addCategory( category );
            }

            // Build PendingIntent used to open this activity from notification
            PendingIntent pendingIntent = PendingIntent.getActivity( mActivity, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT );
            // Request to start the download
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired( mActivity, pendingIntent, ObbDownloaderService.class );

            log( "startResult=" + startResult );

            // Any other result means the service is running; progress and completion then arrive
            // through onDownloadStateChanged and onDownloadProgress.
            if( startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED )
            {
                log( "start unity" );
                mCallbacks.startMainActivity();
            }
            else
            {
                log( "wait for download" );
                // The DownloaderService has started downloading the files, show progress
            }
        }
        catch( PackageManager.NameNotFoundException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * The host supplies the views through settings. All of them start hidden with a 0..100 bar,
     * and initDownloader or onDownloadStateChanged reveals them later.
     */
    private void initUi( ObbDownloaderSettings settings )
    {
        mPauseButton = settings.PauseButton;
        mStatusText = settings.StatusText;
        mProgressBar = settings.ProgressBar;
        mCellMessage = settings.CellMessage;

        Button wifiButton = settings.WifiButton;
        wifiButton.setText( mActivity.getResources().getString( R.string.btn_open_wifi ) );

        Button cellButton = settings.CellButton;
        cellButton.setText( mActivity.getResources().getString( R.string.btn_use_cell ) );

        TextView cellMobileText = settings.MobileInfo;
        cellMobileText.setText( mActivity.getResources().getString( R.string.obb_downloader_allow_mobile ) );

        mStatusText.setText( "" );
        mProgressBar.setMax( 100 );
        mProgressBar.setProgress( 0 );
        mCellMessage.setVisibility( View.GONE );
        mProgressBar.setVisibility( View.GONE );
        mStatusText.setVisibility( View.GONE );
        mPauseButton.setVisibility( View.GONE );

        wifiButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                mActivity.startActivity( new Intent( Settings.ACTION_WIFI_SETTINGS ) );
            }
        } );

        // The cellular and pause listeners use mRemoteService, which is only assigned in
        // onServiceConnected, so they depend on the service having connected first.
        cellButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // Allowing cellular download and then asking to continue resumes a download paused
                // for lack of Wi-Fi; the prompt is hidden at once rather than waiting for the next
                // state callback.
                mRemoteService.setDownloadFlags( IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR );
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility( View.GONE );
            }
        } );

        mPauseButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // The label is flipped locally right away, and the next state callback from the
                // service sets the final label through setButtonPausedState.
                if( mStatePaused )
                {
                    mRemoteService.requestContinueDownload();
                }
                else
                {
                    mRemoteService.requestPauseDownload();
                }
                setButtonPausedState( !mStatePaused );
            }
        } );
    }

    /**
     * Creates the client stub that OnStart and OnStop connect and disconnect. It shows the
     * progress views with a pause label, then requests the download.
     */
    private void initDownloader()
    {
        log( "try start download..." );
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(
                this, ObbDownloaderService.class );

        mProgressBar.setVisibility( View.VISIBLE );
        mPauseButton.setVisibility( View.VISIBLE );
        mStatusText.setVisibility( View.VISIBLE );

        setButtonPausedState( false );

        tryStartDownload();
    }

    @Override
    public void onServiceConnected( Messenger m )
    {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy( m );
        // The service gets this client's messenger so it can send progress and state changes back;
        // without it, none of the IDownloaderClient callbacks below would arrive.
        mRemoteService.onClientUpdated( mDownloaderClientStub.getMessenger() );
    }

    @Override
    public void onDownloadProgress( DownloadProgressInfo progress )
    {
        // Byte counts are shifted right by 8 (divided by 256) so they fit the int range of
        // ProgressBar; for example, a 3,000,000,000-byte total becomes 11,718,750.
        mProgressBar.setMax( (int)( progress.mOverallTotal >> 8 ) );
        mProgressBar.setProgress( (int)( progress.mOverallProgress >> 8 ) );
        // The percent is computed in long before dividing, so multiplying by 100 cannot overflow;
        // 1,500,000,000 of 3,000,000,000 gives 50 and shows "50%".
        mStatusText.setText( mActivity.getString( R.string.obb_downloader_download, progress.mOverallProgress * 100L / progress.mOverallTotal + "%" ) );
    }

    @Override
    public void onDownloadStateChanged( int newState )
    {
        String stateString = getStateDescription( newState );
        log( "download state changed to: " + stateString + "(" + newState + ")" );

        boolean showCellMessage, buttonPaused, indeterminate;
        // Each state maps to three flags: an indeterminate bar, a visible cellular prompt and a
        // resume label. The switch uses the state constants inherited from IDownloaderClient.
        switch( newState )
        {
            case STATE_IDLE:
            case STATE_FETCHING_URL:
            case STATE_CONNECTING:
                indeterminate = true;
                showCellMessage = false;
                buttonPaused = false;
                break;
            case STATE_DOWNLOADING:
                indeterminate = false;
                showCellMessage = false;
                buttonPaused = false;
                break;
            case STATE_PAUSED_NETWORK_UNAVAILABLE:
            case STATE_PAUSED_BY_REQUEST:
            case STATE_PAUSED_ROAMING:
            case STATE_PAUSED_SDCARD_UNAVAILABLE:
            case STATE_FAILED_UNLICENSED:
            case STATE_FAILED_FETCHING_URL:
            case STATE_FAILED_SDCARD_FULL:
            case STATE_FAILED_CANCELED:
            case STATE_FAILED:
                indeterminate = false;
                showCellMessage = false;
                buttonPaused = true;
                break;
            // Only these four states show the cellular prompt, which offers the Wi-Fi settings and
            // cellular buttons.
            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_WIFI_DISABLED:
            case STATE_PAUSED_NEED_WIFI:
                buttonPaused = true;
                indeterminate = false;
                showCellMessage = true;
                break;
            // Completion returns before the view updates below, because onDownloadFileCompleted
            // either leaves for the main activity or hides the views.
            case STATE_COMPLETED:
                onDownloadFileCompleted();
                return;
            // Unknown codes leave the user with an indeterminate bar and a resume label.
            default:
                showCellMessage = false;
                buttonPaused = true;
                indeterminate = true;
                break;
        }

        int newDashboardVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if( mCellMessage.getVisibility() != newDashboardVisibility )
            mCellMessage.setVisibility( newDashboardVisibility );

        setButtonPausedState( buttonPaused );
        // getStateDescription returns null for codes it does not list, and then the previous
        // status text stays.
        if( stateString != null )
            mStatusText.setText( stateString );
        mProgressBar.setIndeterminate( indeterminate );
    }

    /**
     * A finished download still has to be readable. If it is not, the download views are hidden
     * and the storage permission flow decides between starting the main activity and finishing.
     */
    private void onDownloadFileCompleted()
    {
        if( canReadObb() )
            mCallbacks.startMainActivity();
        else
        {
            mCellMessage.setVisibility( View.GONE );
            mProgressBar.setVisibility( View.GONE );
            mStatusText.setVisibility( View.GONE );
            mPauseButton.setVisibility( View.GONE );
            requestWritePermissions( new IRequestPermissionsCallback()
            {
                @Override
                public void OnRequestCompleted( boolean result )
                {
                    if( result )
                        mCallbacks.startMainActivity();
                    else
                        mActivity.finish();
                }
            } );
        }
    }

    /**
     * The one place that sets mStatePaused, keeping the flag and the button label in step.
     */
    private void setButtonPausedState( boolean paused )
    {
        mStatePaused = paused;
        int stringResourceID = paused ? R.string.btn_resume : R.string.btn_pause;
        mPauseButton.setText( stringResourceID );
    }

    /**
     * Maps a downloader state code to a display string. Some codes share text: the two
     * Wi-Fi-disabled states share one string, and NEED_WIFI shares another with
     * NEED_CELLULAR_PERMISSION.
     */
    private String getStateDescription( int stateCode )
    {
        switch( stateCode )
        {
            // common
            case IDownloaderClient.STATE_IDLE:
                return mActivity.getResources().getString( R.string.state_idle );
            case IDownloaderClient.STATE_FETCHING_URL:
                return mActivity.getResources().getString( R.string.state_fetching_url );
            case IDownloaderClient.STATE_CONNECTING:
                return mActivity.getResources().getString( R.string.state_connecting );
            case IDownloaderClient.STATE_DOWNLOADING:
                return mActivity.getResources().getString( R.string.state_downloading );
            case IDownloaderClient.STATE_COMPLETED:
                return mActivity.getResources().getString( R.string.state_completed );

            // paused
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                return mActivity.getResources().getString( R.string.state_paused_network_unavailable );
            case IDownloaderClient.STATE_PAUSED_ROAMING:
                return mActivity.getResources().getString( R.string.state_paused_roaming );
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
                return mActivity.getResources().getString( R.string.state_paused_wifi_disabled );
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                return mActivity.getResources().getString( R.string.state_paused_wifi_disabled );

            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                return mActivity.getResources().getString( R.string.state_paused_wifi_unavailable );
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                return mActivity.getResources().getString( R.string.state_paused_by_request );
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                return mActivity.getResources().getString( R.string.state_paused_sdcard_unavailable );

            // failed
            case IDownloaderClient.STATE_FAILED:
                return mActivity.getResources().getString( R.string.state_failed );
            case IDownloaderClient.STATE_FAILED_CANCELED:
                return mActivity.getResources().getString( R.string.state_failed_cancelled );
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                return mActivity.getResources().getString( R.string.state_failed_fetching_url );
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                return mActivity.getResources().getString( R.string.state_failed_sdcard_full );
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return mActivity.getResources().getString( R.string.state_failed_unlicensed );
        }

        return null;
    }

    private void log( String txt )
    {
        Log.d( TAG, txt );
    }
}
