/*
 * Handles a DownloadManager completion broadcast. It looks up the download by its id and tells the
 * listener whether it succeeded, passing the last path segment of the download's source URI. A
 * download it cannot find produces no callback.
 */
package ru.pelraro.mrgservice.support.internal.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * Told by the system of a finished download: reports whether it succeeded, with the file's id,
 * the last path segment of the downloaded URL, as the start event gave it.
 */
public class CompleteDownloadFileReceiver extends BroadcastReceiver {
    public interface OnCompleteDownloadListener {
        void onCompleteDownload(boolean successfully, @NonNull String fileUrl);
    }

    private final OnCompleteDownloadListener listener;

    public CompleteDownloadFileReceiver(@NonNull OnCompleteDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Uses -1 when the broadcast carries no download id.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // try-with-resources closes the cursor on every path, including the early return below.
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id))) {
            // A null cursor or a cursor with no row means the download is unknown, and in that
            // case the listener is not told.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            String fileId = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI))).getLastPathSegment();
            // Any status other than STATUS_SUCCESSFUL, STATUS_FAILED for example, is reported as
            // false.
            listener.onCompleteDownload(status == DownloadManager.STATUS_SUCCESSFUL, fileId);
        }
    }
}
