/*
 * Runs the whole upload of one user file for the version-1 support page, with no layout of its
 * own. onCreate chooses one of four permission paths: pick a file at once when read access is
 * granted, explain first when the system suggests a rationale, ask directly the first time, or
 * send the user to the app's settings once a rationale has been shown and is no longer offered.
 * The permission request, the rationale and settings screens and the picker all report back
 * through onRequestPermissionsResult or onActivityResult. Each of those either moves one step on
 * or finishes. The picked file is posted on a background thread, and the outcome is reported on
 * the UI thread before finishing.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v1;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.support.R;
import ru.pelraro.mrgservice.support.internal.api.MyGamesSupportApi;
import ru.pelraro.mrgservice.support.internal.utils.PermissionUtils;

/**
 * Transparent hop between the version-1 support page and the user's files: it obtains the storage
 * read permission, lets the user pick an image or a video, uploads it with the page's post params
 * and tells responseCallback; it finishes itself once the flow ends or is declined.
 */
public class FileUploaderActivity extends Activity {
    private static final String TAG = "FileUploaderActivity";

    /**
     * These request codes keep apart the results that come back here; they only need to differ
     * from one another.
     */
    private static final int REQUEST_PERMISSION = 1003;
    private static final int RESULT_FOR_REQUEST_RATIONAL = 1009;
    private static final int RESULT_FOR_REQUEST_SETTING = 1011;
    private static final int REQUEST_PICK_FILE = 1013;

    public interface OnUploadResponseCallback {
        void onUploadStart();

        /** The server's answer, or null when there is none. */
        void onUploadFinished(@Nullable String json);
    }

    /** Set by the support page before it opens this activity. */
    public static OnUploadResponseCallback responseCallback;

    /**
     * The answer arrives in onRequestPermissionsResult under REQUEST_PERMISSION.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
    }

    private void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The broad type plus EXTRA_MIME_TYPES lets pickers offer both images and videos, and
        // CATEGORY_OPENABLE keeps to items that can be opened as a stream, which post reads.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        startActivityForResult(intent, REQUEST_PICK_FILE);
    }

    /**
     * Returns the string extra, or the given string resource when the extra is absent or empty.
     */
    private String extra(@NonNull String name, int fallback) {
        String value = getIntent().getStringExtra(name);
        return TextUtils.isEmpty(value) ? getString(fallback) : value;
    }

    /**
     * A host activity named in the extras takes priority over the built-in dialog.
     */
    private boolean startHostActivity(@NonNull String extra, int requestCode) {
        String className = getIntent().getStringExtra(extra);
        if (TextUtils.isEmpty(className)) {
            return false;
        }
        // The class is resolved inside this app's own package, and onActivityResult treats its
        // RESULT_OK as consent.
        startActivityForResult(new Intent().setComponent(new ComponentName(getPackageName(), className)), requestCode);
        return true;
    }

    private void showDialog(int theme, String title, String message, String okButton, String cancelButton,
                            DialogInterface.OnClickListener onOk) {
        // A theme of 0 means the default dialog theme; any other value goes to the builder.
        AlertDialog.Builder builder = theme == 0 ? new AlertDialog.Builder(this) : new AlertDialog.Builder(this, theme);
        // The negative button, back and cancel all finish the activity, so declining the dialog
        // ends the flow.
        DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        AlertDialog dialog = builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(okButton, onOk)
                .setNegativeButton(cancelButton, onCancel)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create();
        // A touch outside does not close the dialog; the user must pick a button or press back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showRequestPermissionRationale() {
        // With a host activity its result decides the next step: RESULT_OK requests the
        // permission, and anything else finishes.
        if (startHostActivity("requestResult", RESULT_FOR_REQUEST_RATIONAL)) {
            return;
        }
        showDialog(getIntent().getIntExtra("dialogTheme", 0),
                extra("dialogHeader", R.string.mrgs_support_write_permission_rationale_title),
                extra("dialogText", R.string.mrgs_support_read_permission_rationale_message),
                getString(R.string.mrgs_support_ok), getString(R.string.mrgs_support_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button triggers the system request.
                        requestPermission();
                    }
                });
    }

    /**
     * Shown once the rationale was seen before and the system no longer offers it.
     */
    private void showSettingWindow() {
        if (startHostActivity("settingResult", RESULT_FOR_REQUEST_SETTING)) {
            return;
        }
        showDialog(getIntent().getIntExtra("settingsDialogTheme", 0),
                extra("settingsDialogHeader", R.string.mrgs_support_write_permission_settings_title),
                extra("settingsDialogText", R.string.mrgs_support_read_permission_settings_message),
                extra("settingsDialogOk", R.string.mrgs_support_settings),
                extra("settingsDialogCancel", R.string.mrgs_support_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The optional toast gives the user a hint before the settings page opens.
                        String toast = getIntent().getStringExtra("settingsDialogToast");
                        if (!TextUtils.isEmpty(toast)) {
                            Toast.makeText(FileUploaderActivity.this, toast, Toast.LENGTH_LONG).show();
                        }
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package URI opens this app's own details page, and returning from it
                        // lands in onActivityResult under RESULT_FOR_REQUEST_SETTING.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, RESULT_FOR_REQUEST_SETTING);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        // The flag in this store tells a first request apart from a refusal that already followed
        // the rationale.
        SharedPreferences preferences = MRGService.getSharedPreferences("permissions");
        if (PermissionUtils.checkSelfPermission(this, permission)) {
            pickFile();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            preferences.edit().putBoolean("readPermissionRationaleShowed", true).apply();
            showRequestPermissionRationale();
        } else if (!preferences.getBoolean("readPermissionRationaleShowed", false)) {
            requestPermission();
        } else {
            // Reached when the flag is set and the system offers no rationale.
            showSettingWindow();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch needs both its request code and RESULT_OK. Any other pairing, such as a
        // cancelled picker or a settings visit that left the permission off, finishes.
        if (requestCode == RESULT_FOR_REQUEST_RATIONAL && resultCode == Activity.RESULT_OK) {
            requestPermission();
        } else if (requestCode == RESULT_FOR_REQUEST_SETTING && resultCode == Activity.RESULT_OK
                && PermissionUtils.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pickFile();
        } else if (requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            upload(data.getData());
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickFile();
        } else {
            finish();
        }
    }

    private void upload(@NonNull final Uri file) {
        // The static field is read once, so the same callback gets both the start and the finish
        // even if the field changes in between.
        final OnUploadResponseCallback callback = responseCallback;
        // Without a postParams extra an empty map is used, so only the file is sent.
        @SuppressWarnings("unchecked")
        final Map<String, String> postParams = getIntent().hasExtra("postParams")
                ? (HashMap<String, String>) getIntent().getSerializableExtra("postParams") : new HashMap<String, String>();
        MRGSMyComSupport support = MRGSMyComSupport.getMyComSupport();
        // The support object's upload URL wins; MyGamesSupportApi.UPLOAD_URL is used only when
        // there is no support object.
        final String uploadUrl = support != null ? support.getUploadUrl() : MyGamesSupportApi.UPLOAD_URL;
        if (callback != null) {
            callback.onUploadStart();
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                String answer = null;
                // Any failure is logged and leaves answer null, so the callback still runs and the
                // activity still finishes.
                try {
                    answer = post(uploadUrl, postParams, file);
                } catch (Exception e) {
                    MRGSLog.error(TAG + " upload failed", e);
                }
                final String json = answer;
                // The callback and finish run on the UI thread after the network work is done.
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onUploadFinished(json);
                        }
                        finish();
                    }
                });
            }
        });
    }

    /**
     * A multipart form: the params, then the file as "file". Null unless the server answers 200.
     */
    @Nullable
    private String post(@NonNull String url, @NonNull Map<String, String> params, @NonNull Uri file) throws Exception {
        // A random UUID in the boundary keeps it from appearing inside the params or the file
        // bytes.
        String boundary = "----mrgs" + UUID.randomUUID();
        // The name and type come from the URI; a missing type falls back to
        // application/octet-stream below.
        String fileName = file.getLastPathSegment();
        String type = getContentResolver().getType(file);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Closing the output stream at the end of this block ends the request body before the
            // response code is read.
            try (OutputStream out = connection.getOutputStream(); InputStream in = getContentResolver().openInputStream(file)) {
                StringBuilder head = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // Example: params {a=1} write --boundary, a form-data header naming a, a blank
                    // line, then 1 and CRLF.
                    head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                            .append(param.getKey()).append("\"\r\n\r\n").append(param.getValue()).append("\r\n");
                }
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                        .append(fileName).append("\"\r\nContent-Type: ")
                        .append(type != null ? type : "application/octet-stream").append("\r\n\r\n");
                // The part headers are written as UTF-8, then the file is copied in 8192-byte
                // chunks.
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The trailing -- after the last boundary ends the multipart body.
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 returns null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return MRGSRestClient.read(connection.getInputStream());
        } finally {
            // The connection is released whether the upload returns or throws.
            connection.disconnect();
        }
    }
}
