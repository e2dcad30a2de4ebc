/*
 * Drives the MRGSMyGames login end to end against a LoopbackServer that answers the login and API
 * paths. launch starts the SDK with login_url and api_url pointing at that server. Each test then
 * logs in through the web view dialog or a custom tab, or plants a session with store and launches
 * again to see it restored, refreshed or dropped. The login, current-user and logout callbacks
 * each write a line into the shared results list, so the tests assert on its contents and order. A
 * fresh server is started before each test and closed after it.
 */
package ru.pelraro.mrgservice.mygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.LoopbackServer;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDefine;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.UserStorage;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.authentication.R;
import ru.pelraro.mrgservice.mygames.ui.CustomTabMainActivity;

@RunWith(RobolectricTestRunner.class)
public class MRGSMyGamesTest {
    /**
     * Key handed to both storage factories in store; a session written with it is the one the
     * restarted SDK finds, as the restore test shows.
     */
    private static final String ENCRYPT = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
    /**
     * Redirect address that ends the web login; the tests attach a state and tokens to it and feed
     * it to the web view client.
     */
    private static final String SUCCESS = "https://mrgs.vendor.example/pub/mygamesloginsuccess.php";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    /**
     * Writes "user <id> <accessToken>" on success or "error <code>" on failure, so one string
     * comparison checks both the user fetched and the token used.
     */
    private final MRGSLoginCallback callback = new MRGSLoginCallback() {
        @Override
        public void onSuccess(MRGSCredentials credentials) {
            results.add("user " + credentials.getUser().userId() + " " + credentials.getAuthInfo().accessToken());
        }

        @Override
        public void onError(MRGSError error) {
            results.add("error " + error.getErrorCode());
        }
    };
    private LoopbackServer server;
    private String loginUrl;

    @Before
    public void startServer() throws Exception {
        server = new LoopbackServer();
        // Kept in a field so a test can overwrite it before calling launch, which reads it on
        // every call.
        loginUrl = server.url("/login/");
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The game's start of the SDK with the MyGames login on. */
    private MRGSMyGames launch() {
        Bundle settings = new Bundle();
        settings.putString("appId", "app1");
        settings.putString("login_url", loginUrl);
        settings.putString("api_url", server.url("/api"));
        Bundle myGames = new Bundle();
        myGames.putString("enable", "true");
        myGames.putString("clientId", "c1");
        Bundle sdkSettings = new Bundle();
        sdkSettings.putBundle("MyGames", myGames);
        // Each call starts the SDK again; the tests call it repeatedly and expect the instance
        // returned to read the stored session afresh.
        MRGService.start(app, settings, sdkSettings);
        return MRGSMyGames.getInstance();
    }

    private WebView openWebLogin(MRGSMyGames myGames, Activity activity) {
        myGames.login(callback);
        // Idling the main looper lets the login fragment be added to the activity before it is
        // looked up by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MyGamesLoginFragment fragment = (MyGamesLoginFragment) activity.getFragmentManager().findFragmentByTag("MRGSMyGames");
        return fragment.getDialog().findViewById(R.id.webview);
    }

    private static String state(String url) {
        return Uri.parse(url).getQueryParameter("state");
    }

    @Test
    public void webViewLoginStoresTheTokenAndGivesTheUser() throws Exception {
        MRGSMyGames myGames = launch();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        server.answer("/login/user", 200, "{\"id\": \"u7\", \"name\": \"Ann\"}");
        List<WebView> thirdPartyCookies = new ArrayList<>();
        // Replaces the static cookie manager the shadow hands out with one that records each web
        // view given third-party cookies, so the assertion below checks that exactly the login web
        // view was, once.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
                if (accept) {
                    thirdPartyCookies.add(webView);
                }
            }
        });
        WebView webView = openWebLogin(myGames, activity);
        assertEquals(Arrays.asList(webView), thirdPartyCookies);
        String authorize = shadowOf(webView).getLastLoadedUrl();
        assertTrue(authorize.startsWith("https://account.my.games/oauth2?client_id=c1&response_type=code"));

        // The tokens come after '#', with the state copied from the authorize URL; a true return
        // means the client took the redirect instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                SUCCESS + "#state=" + state(authorize) + "&access_token=at1&refresh_token=rt1&expires_in=3600"));
        LoopbackServer.awaitMain(() -> !results.isEmpty());

        assertEquals("[user u7 at1]", results.toString());
        assertEquals("at1", server.requests.stream().filter(r -> r.path.equals("/login/user")).findFirst().get().query.get("access_token"));
        assertTrue(myGames.isLoggedIn());
        // No wait follows: the assertion just after expects this callback to have run before
        // getCurrentUser returned, using the user fetched at login.
        myGames.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                results.add("current " + user.userId());
            }

            @Override
            public void onError(MRGSError error) {
                results.add("current error " + error.getErrorCode());
            }
        });
        assertEquals("current u7", results.get(1));
    }

    @Test
    public void aWrongStateOrAMissingTokenIs55AndBackIs51() throws Exception {
        MRGSMyGames myGames = launch();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        WebView webView = openWebLogin(myGames, activity);
        // Prefixing "1" makes the state differ from the one sent, which gives error 55.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                SUCCESS + "?state=1" + state(shadowOf(webView).getLastLoadedUrl()) + "&access_token=at1&refresh_token=rt1&expires_in=3600");
        webView = openWebLogin(myGames, activity);
        // Here the state matches but access_token is absent, which also gives 55.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                SUCCESS + "?state=" + state(shadowOf(webView).getLastLoadedUrl()) + "&refresh_token=rt1&expires_in=3600");
        // Backing out of the third dialog cancels that login with 51; results keep the three
        // failures in the order they happened.
        openWebLogin(myGames, activity);
        ((MyGamesLoginFragment) activity.getFragmentManager().findFragmentByTag("MRGSMyGames")).getDialog().onBackPressed();
        LoopbackServer.awaitMain(() -> results.size() == 3);

        assertEquals("[error 55, error 55, error 51]", results.toString());
        assertFalse(myGames.isLoggedIn());
    }

    @Test
    public void customTabLoginFinishesThroughTheAppScheme() throws Exception {
        // Registers a fake browser that handles http views and offers a custom tabs service, so
        // the login takes the custom tab path instead of the web view dialog.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        MRGSMyGames myGames = launch();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        server.answer("/login/user", 200, "{\"id\": \"u8\"}");

        myGames.login(callback);
        ActivityController<CustomTabMainActivity> host = Robolectric.buildActivity(CustomTabMainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // The login host opens the tab in the fake browser's package; the state sent there is read
        // back from the tab's data URL.
        Intent tab = shadowOf(host.get()).getNextStartedActivity();
        assertEquals("org.example.browser", tab.getPackage());
        // The browser's tab covers the login activity until it sends the user back; meanwhile the
        // system may recreate the login activity from its saved state.
        host.pause().stop();
        host.recreate();
        // The return link uses the scheme "mygms-" plus the app's package and carries the tokens
        // in the query. It arrives as a new intent to the recreated host, which still accepts the
        // state.
        host.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mygms-" + app.getPackageName()
                + "://mrgs.vendor.example/pub/mygamesloginsuccess.php?state=" + state(tab.getDataString())
                + "&access_token=at2&refresh_token=rt2&expires_in=3600")));
        LoopbackServer.awaitMain(() -> !results.isEmpty());

        assertEquals("[user u8 at2]", results.toString());
        assertTrue(host.get().isFinishing());
    }

    /**
     * Writes an auth info and a user under the SDK's key. expiresAt is compared with
     * MRGS.timeUnix(), so now plus 3600 gives a live token and now minus 10 an expired one.
     */
    private void store(int expiresAt) {
        AuthInfoStorage.createMyGamesStorage(ENCRYPT).save(
                new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames, "access-1", "refresh-1", expiresAt));
        UserStorage.createMyGamesStorage(ENCRYPT).save(new MRGSUser("user-7", "Ann"));
    }

    private final MRGSAuthentication.ExternalLogoutCallback logoutCallback = network -> results.add("logout " + network);

    @Test
    public void aNewInstanceRestoresTheEncryptedSessionAndLogoutClearsIt() throws Exception {
        // The first launch brings the SDK up; the session is stored after it, and only the second
        // launch must restore it.
        launch();
        store(MRGS.timeUnix() + 3600);
        MRGSMyGames myGames = launch();

        assertTrue(myGames.isLoggedIn());
        assertEquals("access-1", myGames.getAuthInfo().accessToken());
        // Base64 has no '-', so these show only if kept in plain text.
        String stored = app.getSharedPreferences("mrgs.storage", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains("access-1") || stored.contains("refresh-1") || stored.contains("user-7"));

        // The launch after logout shows that the stored session was removed too, not only the
        // in-memory one.
        myGames.logout();
        assertFalse(myGames.isLoggedIn());
        assertFalse(launch().isLoggedIn());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndARefusedRefreshLogsOut() throws Exception {
        launch();
        store(MRGS.timeUnix() - 10);
        // The refresh goes to login_url plus "token", and this answer supplies fresh tokens.
        server.answer("/login/token", 200, "{\"access_token\": \"at2\", \"refresh_token\": \"rt2\", \"expires_in\": 3600}");
        MRGSMyGames myGames = launch();
        server.awaitRequests(1);
        // The only request so far is the refresh, which posts the stored refresh token as a form
        // field.
        assertEquals("refresh-1", server.requests.get(0).form.get("refresh_token"));
        assertEquals("at2", myGames.getAuthInfo().accessToken());
        // A further launch still sees at2, so the refreshed tokens were written back to storage.
        assertEquals("at2", launch().getAuthInfo().accessToken());

        store(MRGS.timeUnix() - 10);
        server.answer("/login/token", 401, "{}");
        myGames = launch();
        // Set after launch, and the logout caused by the 401 still reaches it.
        myGames.setOnExternalLogoutCallback(logoutCallback);
        server.awaitRequests(2);
        assertEquals("[logout MRGSAuthenticationNetworkMyGames]", results.toString());
        assertFalse(myGames.isLoggedIn());

        store(MRGS.timeUnix() - 10);
        server.answer("/login/token", 401, "{}");
        myGames = launch();
        server.awaitRequests(3);
        // Registered only after the third request reached the server, and exactly one more logout
        // line is expected, taking results to two.
        myGames.setOnExternalLogoutCallback(logoutCallback);
        assertEquals(2, results.size());
        assertFalse(launch().isLoggedIn());
    }

    @Test
    public void withoutAConnectionTheExpiredSessionIsKept() throws Exception {
        // An address on port 1 where the connection is expected to fail; since the refresh goes to
        // login_url, no request reaches the server.
        loginUrl = "http://127.0.0.1:1/";
        launch();
        store(MRGS.timeUnix() - 10);
        MRGSMyGames myGames = launch();
        myGames.setOnExternalLogoutCallback(logoutCallback);
        // With zero requests seen, the expired session stays logged in and no logout is reported.
        server.awaitRequests(0);

        assertTrue(results.isEmpty());
        assertTrue(myGames.isLoggedIn());
    }
}
