/*
 * Bridges WebView file-input requests to a chooser that the host activity launches. WebView calls
 * onShowFileChooser with an array callback or an openFileChooser overload with a single-URI
 * callback; each stores its callback and asks the listener to start an image-and-video chooser
 * under FILE_CHOOSER_RESULT_CODE. The activity must forward its result to onActivityResult, which
 * delivers the chosen URIs to the pending callback and clears it. Without a listener no chooser is
 * started.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;

class UploadFileChromeClient extends WebChromeClient{
    private static final String TAG = "UploadFileChromeClient";
    /**
     * Shared by the chooser launch and the check in onActivityResult; results carrying any other
     * request code are ignored.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10276;
    /**
     * Pending single-URI callback from openFileChooser, nulled after delivery.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending array callback from onShowFileChooser, nulled after delivery; it takes precedence
     * over uploadMessage.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private OnUploadFileListener listener;

    UploadFileChromeClient(@Nullable OnUploadFileListener listener) {
        this.listener = listener;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int resultCode, Intent data) {
        // Stays null when the user cancels or no data returns, which the callback receives as no
        // selection.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // Multiple selection: three picked items give a three-element array in clip order.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A data string overrides the clip list, so a single pick with a data URI yields a
                // one-element array.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        // Callers guarantee this callback is non-null; it is invoked even with null and then
        // cleared.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * With no listener the chooser never opens, and onShowFileChooser declines the request.
     */
    private void openImageChooser () {
        if (listener != null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // From KitKat on, the wildcard type plus EXTRA_MIME_TYPES limits choices to images and
            // videos; older versions get a combined type string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            } else {
                intent.setType("image/*|video/*");
            }
            // The listener starts the chooser for a result; that result must come back through
            // onActivityResult with this code.
            listener.onUploadFile(Intent.createChooser(intent, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        switch (requestCode) {
            case FILE_CHOOSER_RESULT_CODE:
                // Nothing pending means no callback is waiting, so a stray result is dropped.
                if (uploadMessage == null && uploadMessageAboveL == null) {
                    return;
                }
                // Null unless the result is OK with an intent; it feeds the log and the single-URI
                // callback.
                Uri result = resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
                MRGSLog.vp(TAG + " onActivityResult data: " + result);
                if (uploadMessageAboveL != null) {
                    onActivityResultAboveL(resultCode, intent);
                } else {
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(result);
                        uploadMessage = null;
                    }
                }
                break;
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returns true only when a listener exists and the chooser was launched, telling WebView
        // the request is being handled.
        uploadMessageAboveL = filePathCallback;
        openImageChooser();
        return listener != null;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        uploadMessage = uploadMsg;
        openImageChooser();
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, @Nullable String acceptType, String capture) {
        uploadMessage = uploadMsg;
        openImageChooser();
    }

    //For open file chooser from activity
    public interface OnUploadFileListener{
        /**
         * Implementers start the chooser for a result with requestCode and pass the outcome to
         * onActivityResult.
         */
        void onUploadFile(@NonNull Intent chooser, int requestCode);
    }
}
