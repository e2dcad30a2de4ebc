/*
 * Opens support in its version 1 form, a web page in SupportActivity, with upload_url on a
 * LoopbackServer, and checks what the page gets and what the game's delegate hears. The setup
 * starts the SDK, registers a delegate that logs "closed" and "error ..." lines, and sets user u1.
 * It then fills the support params and builds the activity that showSupport starts, and each test
 * works on its web view. Uploads go through the page's "MRGS" script interface to
 * FileUploaderActivity, which picks a file and posts it.
 */
package ru.pelraro.mrgservice.support.internal.ui.support.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.mrgservice.LoopbackServer;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.support.R;
import ru.pelraro.mrgservice.support.internal.ui.SupportActivity;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

@RunWith(RobolectricTestRunner.class)
public class SupportV1Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private LoopbackServer server;
    private Activity support;
    private WebView webView;

    @Before
    public void openVersion1() throws Exception {
        server = new LoopbackServer();
        Bundle settings = new Bundle();
        settings.putString("projectId", "p1");
        settings.putString("secret", "s1");
        // Version "1" selects this page, although the widget URL carries v=2 as its own parameter.
        settings.putString("version", "1");
        settings.putString("upload_url", server.url("/upload"));
        Bundle sdkSettings = new Bundle();
        sdkSettings.putBundle("MyGamesSupport", settings);
        MRGService.start(app, new Bundle(), sdkSettings);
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
        MyComSupportParams params = new MyComSupportParams();
        params.setExtraParam("level 5");
        params.setCategory("payments");
        params.setText("lost");
        params.setRequestRationalDialogText("Let us read");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSMyComSupport.getMyComSupport().showSupport(game, params);
        // showSupport only asks the game activity to start SupportActivity; building it from that
        // intent is what runs it.
        support = Robolectric.buildActivity(SupportActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        webView = support.findViewById(R.id.web_view);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void startUpload() {
        ((SupportFragmentV1.MRGSJavaScript) shadowOf(webView).getJavascriptInterface("MRGS")).startUpload();
        // Idling runs the work the call posts to the main thread, so the uploader's start can be
        // seen afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theWidgetUrlIsSignedAndCarriesTheParams() throws Exception {
        Uri url = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        // The expected sign is SHA-256 over the string "1p1u1s1", which holds the project "p1",
        // user "u1" and secret "s1" after a leading "1". It is written as 64 lowercase hex digits;
        // signum 1 keeps the BigInteger positive and %064x keeps leading zeros.
        String sign = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest("1p1u1s1".getBytes(StandardCharsets.UTF_8))));

        assertEquals("widget.support.my.games", url.getHost());
        assertEquals("1", url.getQueryParameter("authentication_type"));
        assertEquals("p1", url.getQueryParameter("project_id"));
        assertEquals("u1", url.getQueryParameter("user_id"));
        assertFalse(url.getQueryParameter("device_id").isEmpty());
        assertFalse(url.getQueryParameter("locale").isEmpty());
        assertEquals(sign, url.getQueryParameter("sign"));
        assertEquals("2", url.getQueryParameter("v"));
        assertEquals("level 5", url.getQueryParameter("extra_param"));
        // The fragment is the category and then the text, as path segments.
        assertEquals("/payments/lost", url.getFragment());
    }

    @Test
    public void anUploadedFileIsAddedToThePageOrReportedAs777() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picked = File.createTempFile("shot", ".png");
        Files.write(picked.toPath(), "PNGDATA".getBytes(StandardCharsets.UTF_8));
        // Answers for one path are used in order: the first upload gets JSON with an md5name and
        // an error code, and the second gets a body that does not parse.
        server.answer("/upload", 200, "{\"file\": [{\"md5name\": \"a1b2\", \"error\": \"3\"}]}");
        server.answer("/upload", 200, "not json");

        // What the page is told after each upload: the parsed name and error, or an empty name
        // with 777 when the answer is not JSON.
        String[] added = {"javascript:window.addFile(\"a1b2\", \"3\")", "javascript:window.addFile('', '777')"};
        for (int upload = 1; upload <= 2; upload++) {
            startUpload();
            Intent opened = shadowOf(support).getNextStartedActivity();
            assertEquals("Let us read", opened.getStringExtra("dialogText"));
            // The uploader is started with the dialog text and the POST fields, project_id among
            // them.
            assertEquals("p1", ((HashMap<?, ?>) opened.getSerializableExtra("postParams")).get("project_id"));
            FileUploaderActivity uploader = Robolectric.buildActivity(FileUploaderActivity.class, opened).setup().get();
            // Answers the uploader's file picker with the temp file, as a chooser would on a pick.
            shadowOf(uploader).receiveResult(shadowOf(uploader).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            assertEquals("javascript:window.fileOnStartLoading()", lastLoadedAfterIdle());
            // upload doubles as the running count of requests the server must have seen.
            server.awaitRequests(upload);
            assertEquals(added[upload - 1], lastLoadedAfterIdle());
            assertTrue(uploader.isFinishing());
        }

        String body = server.requests.get(0).body;
        // The multipart body carries project_id, v, and the file under its temp name with its
        // bytes.
        assertTrue(body.contains("name=\"project_id\"\r\n\r\np1\r\n") && body.contains("name=\"v\"\r\n\r\n2\r\n"));
        assertTrue(body.contains("filename=\"" + picked.getName() + "\"") && body.contains("PNGDATA"));
    }

    private String lastLoadedAfterIdle() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void theNotificationUrlIsKeptForTheCurrentUserOnly() {
        SupportFragmentV1.MRGSJavaScript page = (SupportFragmentV1.MRGSJavaScript) shadowOf(webView).getJavascriptInterface("MRGS");
        page.setNotificationUrl("https://widget.support.my.games/notify/1");
        MRGSUsers.instance().setCurrentUserId(null);
        page.setNotificationUrl("https://widget.support.my.games/notify/2");

        // The URL is stored under a key ending in the user id. With no current user the second URL
        // is not stored, so the preferences hold a single entry.
        assertEquals("{notification_url.u1=https://widget.support.my.games/notify/1}",
                app.getSharedPreferences("mrgs.support", Context.MODE_PRIVATE).getAll().toString());
    }

    @Test
    public void widgetLinksStayAndOthersGoToAnAppIfOneTakesThem() {
        // With this on, starting an activity that nothing resolves throws. The "nohandler" URL
        // below has no handler, yet the client reports it handled and support stays open.
        shadowOf(app).checkActivities(true);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Links on the widget host return false, so the web view loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://widget.support.my.games/faq"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "nohandler://page"));
        assertFalse(support.isFinishing());
    }

    @Test
    public void aPageLoadErrorReachesTheGameAndCloses() {
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", "https://widget.support.my.games/");
        shadowOf(Looper.getMainLooper()).idle();

        // The delegate gets the description followed by the code in parentheses, and no "closed"
        // line follows for this close.
        assertEquals(Arrays.asList("error host lookup (-2)"), heard);
        assertTrue(support.isFinishing());
    }
}
