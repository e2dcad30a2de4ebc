/*
 * Runs without a screen of its own: it takes one download request from the support page, makes
 * sure the storage-write permission is held, hands the file to the system DownloadManager and then
 * closes. onCreate checks its input and then takes one of three paths. It downloads at once if the
 * permission is granted, shows a rationale when the system asks for one, or else either requests
 * the permission directly or sends the user to the app settings. Every later answer arrives
 * through onRequestPermissionsResult or onActivityResult and ends in either downloadFile or
 * finish.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.support.R;
import ru.pelraro.mrgservice.support.internal.common.StartDownloadFileReceiver;
import ru.pelraro.mrgservice.support.internal.utils.PermissionUtils;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

public class FileDownloaderActivity extends Activity {
    private static final String TAG = "FileDownloaderActivity";

    /**
     * All request values travel together inside one nested Bundle stored under this key, and each
     * reader unpacks that Bundle.
     */
    private static final String EXTRA_DATA = "data";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_USER_AGENT = "userAgent";
    private static final String EXTRA_CONTENT_DISPOSITION = "contentDisposition";
    private static final String EXTRA_MIME_TYPE = "mimeType";
    private static final String EXTRA_PARAMS = "params";

    /**
     * These three request codes are distinct, so the two result callbacks can tell which flow is
     * answering.
     */
    private static final int REQUEST_PERMISSION = 1002;
    private static final int RESULT_FOR_REQUEST_RATIONAL = 1009;
    private static final int RESULT_FOR_REQUEST_SETTING = 1011;

    /**
     * Both fields are set in onCreate before any other method here runs, and those methods read
     * them without a null check.
     */
    private MyComSupportParams params;
    private String url;

    /**
     * Packs the arguments into the nested Bundle read by onCreate and downloadFile, then starts
     * this activity with the caller's context.
     */
    static void startDownload(@NonNull Context context,
                              @NonNull String url,
                              @NonNull String userAgent,
                              @NonNull String contentDisposition,
                              @NonNull String mimeType,
                              @NonNull MyComSupportParams params) {
        Bundle data = new Bundle();
        data.putString(EXTRA_URL, url);
        data.putString(EXTRA_USER_AGENT, userAgent);
        data.putString(EXTRA_CONTENT_DISPOSITION, contentDisposition);
        data.putString(EXTRA_MIME_TYPE, mimeType);
        data.putParcelable(EXTRA_PARAMS, params);

        Intent intent = new Intent(context, FileDownloaderActivity.class);
        intent.putExtra(EXTRA_DATA, data);
        context.startActivity(intent);
    }

    /**
     * Reads the MIME type, user agent and content disposition again from the intent, but takes the
     * URL from the field that onCreate checked.
     */
    private void downloadFile() {
        Intent intent = getIntent();
        Bundle data = intent.getParcelableExtra(EXTRA_DATA);
        if (data == null) {
            finish();
            return;
        }

        String mimeType = data.getString(EXTRA_MIME_TYPE, "");
        String userAgent = data.getString(EXTRA_USER_AGENT, "");
        String contentDisposition = data.getString(EXTRA_CONTENT_DISPOSITION);
        Uri source = Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setMimeType(mimeType);
        request.addRequestHeader("User-Agent", userAgent);
        // Copies the WebView's cookies for this URL, so the download carries the same session
        // cookie that the fragment set in onLogin.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.setDescription("Downloading file...");
        // One guessed name serves as both the notification title and the destination file name, so
        // the two always match.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes into the public Downloads directory, and that is why the write-storage
        // permission is checked before this method is reached.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);

        // The last path segment is broadcast as the file's identifier, and the fragment's
        // onStartDownload passes it to the page as the attachment id.
        StartDownloadFileReceiver.sendEvent(this, source.getLastPathSegment());

        // DownloadManager carries on with the transfer by itself, so this activity can close as
        // soon as the request is queued.
        finish();
    }

    /**
     * Asks the system only when the permission is missing, and the answer comes back under
     * REQUEST_PERMISSION.
     */
    private void requestPermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (!PermissionUtils.checkSelfPermission(this, permission)) {
            String[] permissions = {permission};
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
        }
    }

    /**
     * A custom rationale screen, if params name one, is launched from this app's package, and its
     * result code decides what happens next. Otherwise an AlertDialog is built, and any empty text
     * falls back to the library's string resource.
     */
    private void showRequestPermissionRationale() {
        String className = params.getRequestRationalActivityClassName();
        if (!TextUtils.isEmpty(className)) {
            String packageName = getPackageName();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, className));
            startActivityForResult(intent, RESULT_FOR_REQUEST_RATIONAL);
            return;
        }

        AlertDialog.Builder dialogBuilder;
        // A theme value of 0 means no theme is set, so the builder's default theme is used.
        if (params.getRequestRationalDialogTheme() == 0) {
            dialogBuilder = new AlertDialog.Builder(this);
        } else {
            dialogBuilder = new AlertDialog.Builder(this, params.getRequestRationalDialogTheme());
        }

        String title = params.getWritePermissionRationaleTitle();
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.mrgs_support_write_permission_rationale_title);
        }
        String message = params.getWritePermissionRationaleMessage();
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.mrgs_support_write_permission_rationale_message);
        }
        String okButton = params.getWritePermissionRationaleOkButton();
        if (TextUtils.isEmpty(okButton)) {
            okButton = getString(R.string.mrgs_support_ok);
        }
        String cancelButton = params.getWritePermissionRationaleCancelButton();
        if (TextUtils.isEmpty(cancelButton)) {
            cancelButton = getString(R.string.mrgs_support_cancel);
        }

        // OK leads on to the system permission request, while Cancel and the back key both close
        // the activity, so it never stays open with nothing on screen.
        dialogBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission();
                    }
                })
                .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

        AlertDialog dialog = dialogBuilder.create();
        // Taps outside the dialog are ignored, so only the buttons or the back key can dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Follows the same pattern as the rationale: a custom screen if params name one, otherwise a
     * dialog with fallback texts. Both routes return under RESULT_FOR_REQUEST_SETTING.
     */
    private void showSettingWindow() {
        String className = params.getRequestSettingClassName();
        if (!TextUtils.isEmpty(className)) {
            String packageName = getPackageName();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, className));
            startActivityForResult(intent, RESULT_FOR_REQUEST_SETTING);
            return;
        }

        AlertDialog.Builder dialogBuilder;
        if (params.getRequestSettingsDialogTheme() == 0) {
            dialogBuilder = new AlertDialog.Builder(this);
        } else {
            dialogBuilder = new AlertDialog.Builder(this, params.getRequestSettingsDialogTheme());
        }

        String title = params.getWritePermissionSettingsTitle();
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.mrgs_support_write_permission_settings_title);
        }
        String message = params.getWritePermissionSettingsMessage();
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.mrgs_support_write_permission_settings_message);
        }
        String okButton = params.getWritePermissionSettingsSettingsButton();
        if (TextUtils.isEmpty(okButton)) {
            okButton = getString(R.string.mrgs_support_settings);
        }
        String cancelButton = params.getWritePermissionSettingsCancelButton();
        if (TextUtils.isEmpty(cancelButton)) {
            cancelButton = getString(R.string.mrgs_support_cancel);
        }

        dialogBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's system details page, where the user can grant the
                        // permission by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, RESULT_FOR_REQUEST_SETTING);
                    }
                })
                .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the custom rationale screen means the user agreed, so the permission is
        // requested; any other result closes the activity.
        if (requestCode == RESULT_FOR_REQUEST_RATIONAL) {
            if (resultCode == Activity.RESULT_OK) {
                requestPermission();
            } else {
                finish();
            }
        }
        if (requestCode == RESULT_FOR_REQUEST_SETTING) {
            // Only the permission tells, because the system settings screen always returns a
            // cancelled result.
            if (PermissionUtils.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                downloadFile();
            } else {
                finish();
            }
        }
    }

    /**
     * A missing bundle, an empty URL or missing params are each logged, and the activity closes
     * before any permission logic runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle data = intent.getParcelableExtra(EXTRA_DATA);
        if (data == null) {
            MRGSLog.vp(TAG + " Bundle is null");
            finish();
            return;
        }

        url = data.getString(EXTRA_URL);
        if (TextUtils.isEmpty(url)) {
            MRGSLog.vp(TAG + " Url cannot be null or empty");
            finish();
            return;
        }

        params = data.getParcelable(EXTRA_PARAMS);
        if (params == null) {
            MRGSLog.vp(TAG + " Extra params is null.");
            finish();
            return;
        }

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (PermissionUtils.checkSelfPermission(this, permission)) {
            downloadFile();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            MRGService.getSharedPreferences("permissions")
                    .edit()
                    .putBoolean("permissionRationaleShowed", true).apply();
            showRequestPermissionRationale();
        } else {
            // A false answer from the system is ambiguous: either the user was never asked, or the
            // user denied for good. The flag settles it. On a first run the permission is
            // requested; after a denial the next run shows the rationale; after a permanent denial
            // the flag is true, so the settings window opens.
            SharedPreferences preferences = MRGService.getSharedPreferences("permissions");
            boolean permissionRationaleShowed = preferences.getBoolean("permissionRationaleShowed", false);
            if (!permissionRationaleShowed) {
                requestPermission();
            } else {
                showSettingWindow();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                // Only one permission is ever requested, so exactly one granted result is needed.
                // An empty array from an interrupted request closes the activity.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile();
                } else {
                    finish();
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
