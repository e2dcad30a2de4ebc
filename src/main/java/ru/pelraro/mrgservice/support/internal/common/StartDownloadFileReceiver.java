/*
 * Carries a download-start event over LocalBroadcastManager. sendEvent puts the file id into an
 * intent with this package's own action, and a registered receiver hands that id to its listener.
 * The receiver has to be registered for the same action string, because onReceive never checks the
 * action.
 */
package ru.pelraro.mrgservice.support.internal.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A local broadcast that a support download has started, with the file's id.
 */
public class StartDownloadFileReceiver extends BroadcastReceiver {
    private static final String ACTION_DOWNLOAD_START = "ru.pelraro.mrgservice.action.DOWNLOAD_START";
    private static final String EXTRA_FILE_ID = "file_id";

    public interface OnStartDownloadListener {
        void onStartDownload(@NonNull String fileUrl);
    }

    private final OnStartDownloadListener listener;

    public StartDownloadFileReceiver(@NonNull OnStartDownloadListener listener) {
        this.listener = listener;
    }

    public static void sendEvent(@NonNull Context context, @NonNull String fileId) {
        Intent intent = new Intent(ACTION_DOWNLOAD_START);
        intent.putExtra(EXTRA_FILE_ID, fileId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getStringExtra yields null when the intent has no such extra.
        listener.onStartDownload(intent.getStringExtra(EXTRA_FILE_ID));
    }
}
