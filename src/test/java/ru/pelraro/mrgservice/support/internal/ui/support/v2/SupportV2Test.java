/*
 * Opens support in the form that first signs in through the api_url endpoint on a LoopbackServer
 * and then loads the page with the returned code. The setup gives project, secret, branch and
 * theme but no version, registers a delegate that logs "closed" and "error ..." lines into heard,
 * and sets user u1. open shows support from a plain game activity and waits until the server has
 * seen a given total of requests. The tests cover the sign-in request and the page it opens,
 * failures that close support, closing by back or by a close page, downloads with their permission
 * dialogs, and the file chooser.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.LoopbackServer;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.support.R;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

@RunWith(RobolectricTestRunner.class)
public class SupportV2Test {
    /**
     * A sign-in answer whose code "abc" ends up as the code parameter of the loaded page.
     */
    private static final String CODE_ANSWER = "{\"response\": {\"code\": \"abc\", \"expires\": 3600}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private LoopbackServer server;
    private Activity game;

    @Before
    public void startService() throws Exception {
        server = new LoopbackServer();
        Bundle settings = new Bundle();
        settings.putString("api_url", server.url("/api"));
        Bundle support = new Bundle();
        support.putString("projectId", "p1");
        support.putString("secret", "s1");
        support.putString("branch", "beta");
        support.putString("theme", "dark");
        Bundle sdkSettings = new Bundle();
        sdkSettings.putBundle("MyGamesSupport", support);
        MRGService.start(app, settings, sdkSettings);
        MRGSMyComSupport.getMyComSupport().setDelegate(new MRGSMyComSupport.MRGSMyComSupportDelegate() {
            @Override
            public void onSupportClosed() {
                heard.add("closed");
            }

            @Override
            public void onSupportError(String errorMessage) {
                heard.add("error " + errorMessage);
            }
        });
        MRGSUsers.instance().setCurrentUserId("u1");
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Opens support as the game does and waits for its sign-in to end. */
    private Activity open(MyComSupportParams params, int requests) throws Exception {
        MRGSMyComSupport.getMyComSupport().showSupport(game, params);
        Activity support = Robolectric.buildActivity(ru.pelraro.mrgservice.support.internal.ui.SupportActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // requests is the running total for the whole test, not the count for this open; the
        // second open in a test passes 2.
        server.awaitRequests(requests);
        return support;
    }

    private static WebView webView(Activity support) {
        return support.findViewById(R.id.web_view);
    }

    private static Uri loaded(Activity support) {
        return Uri.parse(shadowOf(webView(support)).getLastLoadedUrl());
    }

    @Test
    public void theSignInCodeOpensTheHomeOrCategoryPageWithTheBranchCookie() throws Exception {
        server.answer("/api", 200, CODE_ANSWER);
        MyComSupportParams params = new MyComSupportParams();
        params.setLocalizationLanguage("de");
        Activity support = open(params, 1);

        LoopbackServer.Request request = server.requests.get(0);
        // The action goes in the query, while the other fields are posted as a form.
        assertEquals("my_games_support_auth", request.query.get("action"));
        assertEquals("p1", request.form.get("project_id"));
        assertEquals("u1", request.form.get("user_id"));
        assertFalse(request.form.get("device_id").isEmpty());
        assertEquals("dark", request.form.get("theme"));
        // The locale sent is the one set on the params.
        assertEquals("de", request.form.get("locale"));
        assertEquals("abc", loaded(support).getQueryParameter("code"));
        // With no category set, the redirect is "/".
        assertEquals("/", loaded(support).getQueryParameter("redirect"));
        // The branch setting becomes the oprdev cookie on the support host.
        assertTrue(CookieManager.getInstance().getCookie("https://mobile.support.vendor.example").contains("oprdev=beta"));

        server.answer("/api", 200, CODE_ANSWER);
        params.setCategory("faq");
        // Category "faq" becomes redirect "/faq", and a second sign-in request is made.
        assertEquals("/faq", loaded(open(params, 2)).getQueryParameter("redirect"));

        params.setCode("given");
        // A code given in the params is used as it is and no sign-in request is sent, so the total
        // stays at 2.
        assertEquals("given", loaded(open(params, 2)).getQueryParameter("code"));
        assertEquals(2, server.requests.size());
    }

    @Test
    public void noUserAFailedRequestOrNoCodeReachTheGameAndClose() throws Exception {
        // With no current user, support closes before any request is made.
        MRGSUsers.instance().setCurrentUserId(null);
        assertTrue(open(new MyComSupportParams(), 0).isFinishing());
        MRGSUsers.instance().setCurrentUserId("u1");
        server.answer("/api", 500, "");
        assertTrue(open(new MyComSupportParams(), 1).isFinishing());
        server.answer("/api", 200, "{\"response\": {\"expires\": 10}}");
        assertTrue(open(new MyComSupportParams(), 2).isFinishing());

        // Each failure reports its message to the delegate and then "closed", in that order, and
        // every open leaves the activity finishing.
        assertEquals(Arrays.asList("error userId cannot be null or empty", "closed", "error code: 500, Internal Server Error",
                "closed", "error Login code is empty", "closed"), heard);
    }

    @Test
    public void closePageAndBackPresses() throws Exception {
        server.answer("/api", 200, CODE_ANSWER);
        Activity support = open(new MyComSupportParams(), 1);
        WebView webView = webView(support);
        // While the web view can go back, back navigates inside the page; once it cannot, back
        // closes support.
        shadowOf(webView).setCanGoBack(true);
        support.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(support.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        support.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(support.isFinishing());

        server.answer("/api", 200, CODE_ANSWER);
        support = open(new MyComSupportParams(), 2);
        // A page whose fragment is "/close" closes support as soon as it starts loading.
        shadowOf(webView(support)).getWebViewClient().onPageStarted(webView(support), "https://mobile.support.vendor.example/#/close", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(support.isFinishing());
        // Each of the two ways of closing tells the delegate once.
        assertEquals(Arrays.asList("closed", "closed"), heard);
    }

    @Test
    public void aDownloadIsEnqueuedAndItsStartAndEndReachThePage() throws Exception {
        // Write permission is granted up front, so the downloader skips its dialogs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server.answer("/api", 200, CODE_ANSWER);
        Activity support = open(new MyComSupportParams(), 1);
        WebView webView = webView(support);
        // The file URL ends in 12345, the attachment_id the page receives in both events.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://files.vendor.example/files/12345",
                "agent", "attachment; filename=log.txt", "text/plain", 10);
        // The listener hands the download to FileDownloaderActivity, which enqueues it with the
        // permission already granted.
        Robolectric.buildActivity(FileDownloaderActivity.class, shadowOf(support).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:dispatchMrgsEvent('file_download', {\"type\": \"start\", \"attachment_id\": 12345})",
                shadowOf(webView).getLastLoadedUrl());

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The system's DownloadManager finishes the download (Robolectric's numbers them from 0).
        shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries id 0, matching that first request, and leads to a
        // success event for the same attachment.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:dispatchMrgsEvent('file_download', {\"type\": \"success\", \"attachment_id\": 12345})",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void withoutStoragePermissionTheDownloaderAsksThenExplainsThenSendsToSettings() {
        MyComSupportParams params = new MyComSupportParams();
        params.setWritePermissionRationaleDialogParams("Files", "Support saves files", "Allow", "Later");
        // Started directly with the game activity; the same intent is reused below to build three
        // downloader instances under different permission answers.
        FileDownloaderActivity.startDownload(game, "https://files.vendor.example/files/1", "agent", "", "text/plain", params);
        Intent download = shadowOf(game).getNextStartedActivity();

        FileDownloaderActivity first = Robolectric.buildActivity(FileDownloaderActivity.class, download).setup().get();
        // With no rationale to show, the first instance asks for the permission straight away and
        // shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        first.onRequestPermissionsResult(shadowOf(first).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertTrue(first.isFinishing());

        // Once the system says a rationale should be shown, the downloader shows the dialog built
        // from the params, and its positive button asks for the permission again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ActivityController<FileDownloaderActivity> explained = Robolectric.buildActivity(FileDownloaderActivity.class, download).setup();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Files", shadowOf(rationale).getTitle().toString());
        assertEquals("Later", rationale.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(explained.get()).getLastRequestedPermission().requestedPermissions[0]);

        // With the flag false again, as on the first build, this instance shows a dialog with the
        // settings title instead of asking, and its positive button opens the app's settings
        // screen for a result.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        FileDownloaderActivity later = Robolectric.buildActivity(FileDownloaderActivity.class, download).setup().get();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(later.getString(R.string.mrgs_support_write_permission_settings_title), shadowOf(settings).getTitle().toString());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settingsScreen = shadowOf(later).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsScreen.getAction());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Nothing is enqueued while the permission is missing.
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // The settings screen always comes back cancelled; only the permission tells.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(later).receiveResult(settingsScreen, Activity.RESULT_CANCELED, null);
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void theFileChooserGivesThePickedItemsOrNull() throws Exception {
        server.answer("/api", 200, CODE_ANSWER);
        Activity support = open(new MyComSupportParams(), 1);
        List<Object> picked = new ArrayList<>();
        // Records each answer the page gets: the picked Uris as a list, or null.
        ValueCallback<Uri[]> page = value -> picked.add(value == null ? null : Arrays.asList(value));
        Uri first = Uri.parse("content://media/1");
        Uri second = Uri.parse("content://media/2");
        Intent several = new Intent();
        several.setClipData(new android.content.ClipData("files", new String[]{"image/*"}, new android.content.ClipData.Item(first)));
        several.getClipData().addItem(new android.content.ClipData.Item(second));

        // The cases are a single data Uri, a ClipData with two items, and a cancel with no intent;
        // each chooser is answered before the next one opens.
        for (Intent result : new Intent[]{new Intent().setData(first), several, null}) {
            shadowOf(webView(support)).getWebChromeClient().onShowFileChooser(webView(support), page, null);
            ShadowActivity.IntentForResult chooser = shadowOf(support).getNextStartedActivityForResult();
            shadowOf(support).receiveResult(chooser.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }

        // One pick gives one Uri, the ClipData gives both in order, and a cancel gives null.
        assertEquals(Arrays.asList(Arrays.asList(first), Arrays.asList(first, second), null), picked);
    }
}
