/*
 * Exercises the native login plugin under Robolectric. Each test calls it through the App harness
 * as NativeLogin.<method> with a JSON options string, while a loopback MockWebServer plays the
 * login, logout and refresh endpoints. Before each test, the URLs and cookie configs are written
 * to the CapacitorStorage preferences. Each test then checks the answers, the requests the server
 * saw, the CookieManager store and the WorkManager unique work RefreshWork. WorkManager runs on a
 * synchronous executor, so a refresh run started through the test driver finishes before the next
 * assertion.
 */
package com.teldatec.rocapp.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.teldatec.rocapp.R;
import com.teldatec.rocapp.helper.RefreshWorker;
import com.teldatec.rocapp.helper.WebViewHttpClient;
import com.teldatec.rocapp.start.App;
import com.transistorsoft.locationmanager.adapter.TSConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class NativeLoginPluginTest {
    /**
     * One day in seconds, 86400, used as the lifetime offset passed to jwt.
     */
    private static final long DAY = 24 * 3600;
    /**
     * A fresh server per test instance: start binds it and stop shuts it down, so takeRequest
     * reads only this test's requests, in order.
     */
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private App app;
    /**
     * Both URLs point at the mock server by default; the migration test overwrites them because
     * migration builds its options from these fields.
     */
    private String glientUrl;
    private String refreshUrl;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, so every URL must be taken from server.url
        // after start.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        app = App.start();
        // The synchronous executor makes enqueueing, cancelling and test-driven runs finish on the
        // calling thread; it must be set up before any test schedules RefreshWork.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        glientUrl = server.url("/app/").toString();
        refreshUrl = server.url("/refresh").toString();
        configure(glientUrl, refreshUrl, "127.0.0.1", "/", "127.0.0.1", "/");
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void loginResolvesWithTheTokenCookiesAndSchedulesTheRefresh() throws Exception {
        // One-hour access token and ten-day refresh token; the login must hand back exactly these
        // values from the redirect's Set-Cookie headers.
        String access = jwt(3600);
        String refresh = jwt(10 * DAY);
        // The 302 carries both cookies and a Location under glientUrl; the answer's redirectUrl
        // must be glientUrl + home.
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Set-Cookie", "access=" + access)
                .addHeader("Set-Cookie", "refresh=" + refresh).addHeader("Location", glientUrl + "home"));

        App.Result result = answer("login", "{\"url\":\"" + server.url("/login?client=web") + "\",\"backText\":\"Back\"}");

        // The first request the server took must carry glientUrl as Referer.
        assertEquals(glientUrl, server.takeRequest().getHeader("Referer"));
        assertEquals(access, result.data.getString("accessToken"));
        assertEquals(refresh, result.data.getString("refreshToken"));
        assertEquals(glientUrl + "home", result.data.getString("redirectUrl"));
        // Screen 0 is the login screen the call opened; a resolved login ends it.
        assertTrue(app.screens.get(0).get().isDestroyed());
        assertEquals(WorkInfo.State.ENQUEUED, refreshWork().getState());
    }

    @Test
    public void loginRejectsMissingTokensAnEmptyUrlAndASecondLogin() throws Exception {
        // Only the access cookie is set, so the call rejects for the missing refresh token.
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Set-Cookie", "access=" + jwt(3600))
                .addHeader("Location", glientUrl));
        assertEquals("Not all Tokens are present!", message(answer("login", "{\"url\":\"" + server.url("/login") + "\"}")));
        // An empty url rejects without using an enqueued answer.
        assertEquals("Url, glientUrl and/or channel are empty or null!", message(answer("login", "{\"url\":\"\"}")));

        // A plain page brings neither tokens nor a redirect, so the login stays open; run gives it
        // 200 ms to load.
        server.enqueue(new MockResponse().setBody("<html>sign in</html>"));
        app.call("NativeLogin.login", "{\"url\":\"" + server.url("/login") + "\"}");
        app.run(Duration.ofMillis(200));
        // The first call is still pending, so a second login is turned away.
        assertEquals("Other Login Call is still active!", message(answer("login", "{\"url\":\"" + server.url("/login") + "\"}")));
    }

    @Test
    public void toolbarBackOnTheFirstPageRejectsGobackAndCloseFinishesAnOpenScreen() throws Exception {
        server.enqueue(new MockResponse().setBody("<html>sign in</html>"));
        String login = app.call("NativeLogin.login", "{\"url\":\"" + server.url("/login") + "\"}");
        app.run(Duration.ofMillis(200));
        // The toolbar back button on the first page has no page to go back to, so the call rejects
        // with goback and the screen ends.
        app.screens.get(0).get().findViewById(R.id.toolbar_back).performClick();

        assertEquals("goback", message(app.await(login, Duration.ofSeconds(5))));
        assertTrue(app.screens.get(0).get().isDestroyed());

        server.enqueue(new MockResponse().setBody("<html>sign in</html>"));
        app.call("NativeLogin.login", "{\"url\":\"" + server.url("/login") + "\"}");
        app.run(Duration.ofMillis(200));
        // close itself answers success and finishes the open screen; idle lets the finish run
        // before screen 1, the second login's screen, is checked.
        assertTrue(answer("close", "{}").success);
        app.idle();
        assertTrue(app.screens.get(1).get().isDestroyed());
    }

    @Test
    public void loginIsRejectedWhenItsScreenIsClosedOrDestroyedBeforeTheLoginEnds() throws Exception {
        server.enqueue(new MockResponse().setBody("<html>sign in</html>"));
        String login = app.call("NativeLogin.login", "{\"url\":\"" + server.url("/login") + "\"}");
        app.run(Duration.ofMillis(200));
        // Closing while the login waits makes the pending login reject with closed.
        assertTrue(answer("close", "{}").success);
        assertEquals("closed", message(app.await(login, Duration.ofSeconds(5))));

        server.enqueue(new MockResponse().setBody("<html>sign in</html>"));
        server.enqueue(new MockResponse().setBody("<html>sign in</html>"));
        login = app.call("NativeLogin.login", "{\"url\":\"" + server.url("/login") + "\"}");
        app.run(Duration.ofMillis(200));
        app.screens.get(1).recreate(); // turning the device: the new screen keeps the call
        // A null from await means no answer within 200 ms: rebuilding the screen must not end the
        // login.
        assertNull(app.await(login, Duration.ofMillis(200)));
        // Taking the rebuilt screen through pause, stop and destroy without a result counts as
        // closing.
        app.screens.get(1).pause().stop().destroy();
        assertEquals("closed", message(app.await(login, Duration.ofSeconds(5))));
    }

    @Test
    public void logoutResolvesOnA2xxAnswerCancellingTheRefreshAndClearingTheCookies() throws Exception {
        // Cookies and a scheduled refresh are set up first, so the test can check that logout
        // undoes all three.
        CookieManager.getInstance().setCookie(glientUrl, "access=" + jwt(3600));
        CookieManager.getInstance().setCookie(refreshUrl, "refresh=" + jwt(10 * DAY));
        RefreshWorker.scheduleBackgroundRefreshTask(context, glientUrl);
        server.enqueue(new MockResponse().setResponseCode(204));

        // A 204 with no body counts as a successful logout.
        assertTrue(answer("logout", "{\"url\":\"" + server.url("/logout?client=web") + "\"}").success);

        // The client=web query of the given url is replaced by state=native before the request
        // goes out.
        assertEquals("/logout?state=native", server.takeRequest().getPath());
        assertEquals(WorkInfo.State.CANCELLED, refreshWork().getState());
        // getCookie gives null once the store holds no cookie for glientUrl.
        assertNull(CookieManager.getInstance().getCookie(glientUrl));
    }

    @Test
    public void logoutRejectsANon2xxAnswerWithItsStatus() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));

        assertEquals("Not successful, status code: 500", message(answer("logout", "{\"url\":\"" + server.url("/logout") + "\"}")));
        // Options without a url reject without contacting the server.
        assertEquals("Url ist empty or null!", message(answer("logout", "{}")));
    }

    @Test
    public void logoutTakesThePagesStatusNotThatOfAFailedIcon() throws Exception {
        CompletableFuture<Integer> status = new CompletableFuture<>();
        // The client completes this future with the page status; it is driven directly here, with
        // no WebView.
        WebViewHttpClient client = new WebViewHttpClient(status);
        // The proxy answers every WebResourceRequest method with false, so isForMainFrame reports
        // a sub-resource.
        WebResourceRequest icon = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false); // not the main frame

        client.onReceivedHttpError(null, icon, new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        client.onPageFinished(null, glientUrl);

        // The sub-resource's 404 is ignored, so onPageFinished completes the future with 200.
        assertEquals(200, (int) status.get());
    }

    @Test
    public void setTokensThenGetTokensGivesBothTokensBack() throws Exception {
        // Distinct hosts and paths for the two cookies let setTokens be checked against each
        // config.
        configure("https://app.example.com/", "https://auth.example.com/refresh", "app.example.com", "/", "auth.example.com", "/refresh");
        String access = jwt(3600);
        String refresh = jwt(10 * DAY);

        answer("setTokens", "{\"accessToken\":\"" + access + "\",\"refreshToken\":\"" + refresh + "\"}");

        App.Result tokens = answer("getTokens", "{}");
        assertEquals(access, tokens.data.getString("accessToken"));
        assertEquals(refresh, tokens.data.getString("refreshToken"));
    }

    @Test
    public void setTokensWritesEachCookieWithTheDomainAndPathOfItsOwnConfig() throws Exception {
        configure("https://app.example.com/", "https://auth.example.com/refresh", "app.example.com", "/", "auth.example.com", "/refresh");
        Map<String, String> written = new HashMap<>(); // Robolectric's store ignores Domain and Path: read what is written
        // Replaces the static instance that Robolectric's shadow hands out, so each setCookie call
        // is recorded and still reaches the real store.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void setCookie(String url, String value) {
                written.put(url, value);
                super.setCookie(url, value);
            }
        });

        answer("setTokens", "{\"accessToken\":\"" + jwt(3600) + "\",\"refreshToken\":\"" + jwt(10 * DAY) + "\"}");

        // Each cookie string must carry its own config's Domain and Path, keyed by glientUrl for
        // access and refreshUrl for refresh.
        assertTrue(written.get("https://app.example.com/").contains("; Domain=app.example.com; Path=/;"));
        assertTrue(written.get("https://auth.example.com/refresh").contains("; Domain=auth.example.com; Path=/refresh;"));
    }

    @Test
    public void migrateTokensWritesCookiesThatExpireWithTheirJwtsAndSchedulesTheRefreshADayBefore() throws Exception {
        RefreshWorker.m_url = server.url("/login?state=native").toString(); // as a login in this process leaves it
        glientUrl = "https://app.example.com/";
        refreshUrl = "https://auth.example.com/refresh";
        // migration reads glientUrl and refreshUrl, so the fields are set before it is called.
        configure(glientUrl, refreshUrl, "app.example.com", "/", "auth.example.com", "/refresh");
        // The refresh runs one day before expiry: 3 − 1 = 2 days, 172,800,000 ms, checked within
        // 60,000 ms because jwt and scheduling read the clock at different moments.
        String refresh = jwt(3 * DAY);
        answer("migrateTokens", migration(jwt(3600), refresh));

        assertEquals(refresh, answer("getTokens", "{}").data.getString("refreshToken"));
        WorkInfo work = refreshWork();
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(2 * DAY * 1000, work.getInitialDelayMillis(), 60_000);

        // Clearing the cookies makes the next getTokens reflect only the second migration.
        CookieManager.getInstance().removeAllCookies(null);
        // A refresh token that expired 60 seconds ago is not stored, so getTokens returns an empty
        // string, and no new run is scheduled: the latest RefreshWork keeps its id.
        answer("migrateTokens", migration(jwt(3600), jwt(-60)));
        assertEquals("", answer("getTokens", "{}").data.getString("refreshToken"));
        assertEquals(work.getId(), refreshWork().getId());
    }

    @Test
    public void refreshWorkerStoresTheNewTokensHandsThemToGeolocationAndSchedulesTheNextRun() throws Exception {
        String oldRefresh = jwt(3 * DAY);
        String access = jwt(3600);
        String refresh = jwt(5 * DAY);
        // The worker must send this old refresh cookie, which the server's first request is
        // checked for.
        CookieManager.getInstance().setCookie(refreshUrl, "refresh=" + oldRefresh);
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "access=" + access + "; Path=/")
                .addHeader("Set-Cookie", "refresh=" + refresh + "; Path=/"));
        RefreshWorker.scheduleBackgroundRefreshTask(context, glientUrl);
        // Id of the first run, compared later to show that the worker scheduled a new one.
        UUID first = refreshWork().getId();

        runWork(first);

        assertTrue(server.takeRequest().getHeader("Cookie").contains("refresh=" + oldRefresh));
        // The geolocation config's authorization now holds the new tokens.
        assertEquals(access, TSConfig.getInstance(context).getAuthorization().getAccessToken());
        assertEquals(refresh, TSConfig.getInstance(context).getAuthorization().getRefreshToken());
        // A finished run is followed by a new enqueued run under the same unique work.
        assertNotEquals(first, refreshWork().getId());
        assertEquals(WorkInfo.State.ENQUEUED, refreshWork().getState());
    }

    @Test
    public void refreshWorkerEndsTheChainOnA401() throws Exception {
        CookieManager.getInstance().setCookie(refreshUrl, "refresh=" + jwt(3 * DAY));
        // A 401 from the refresh endpoint ends the chain: the work is cancelled and no next run is
        // enqueued.
        server.enqueue(new MockResponse().setResponseCode(401));
        RefreshWorker.scheduleBackgroundRefreshTask(context, glientUrl);

        runWork(refreshWork().getId());

        assertEquals(WorkInfo.State.CANCELLED, refreshWork().getState());
    }

    /**
     * Writes both URLs and both cookie configs, each a JSON object with name, domain and path;
     * commit returns only after the write.
     */
    private void configure(String glient, String refresh, String accessDomain, String accessPath, String refreshDomain, String refreshPath) {
        context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
                .putString("glientUrl", glient).putString("refreshUrl", refresh)
                .putString("accessCookieConfig", "{\"name\":\"access\",\"domain\":\"" + accessDomain + "\",\"path\":\"" + accessPath + "\"}")
                .putString("refreshCookieConfig", "{\"name\":\"refresh\",\"domain\":\"" + refreshDomain + "\",\"path\":\"" + refreshPath + "\"}")
                .commit();
    }

    /**
     * Builds the migrateTokens options from the current glientUrl and refreshUrl fields, with
     * domains and paths fixed to the example.com configs.
     */
    private String migration(String access, String refresh) {
        return "{\"accessCookie\":{\"url\":\"" + glientUrl + "\",\"name\":\"access\",\"value\":\"" + access
                + "\",\"domain\":\"app.example.com\",\"path\":\"/\"},\"refreshCookie\":{\"url\":\"" + refreshUrl
                + "\",\"name\":\"refresh\",\"value\":\"" + refresh + "\",\"domain\":\"auth.example.com\",\"path\":\"/refresh\"}}";
    }

    /**
     * Waits up to ten seconds for the answer to NativeLogin.<method>.
     */
    private App.Result answer(String method, String options) throws Exception {
        return app.await(app.call("NativeLogin." + method, options), Duration.ofSeconds(10));
    }

    private static String message(App.Result result) {
        // Null on success, so comparing against a message also fails when a call unexpectedly
        // succeeds.
        return result.success ? null : result.data.getString("message");
    }

    private WorkInfo refreshWork() throws Exception {
        List<WorkInfo> works = WorkManager.getInstance(context).getWorkInfosForUniqueWork("RefreshWork").get();
        // The last entry is taken as the current run; an empty list throws, so RefreshWork must
        // have been scheduled.
        return works.get(works.size() - 1);
    }

    private void runWork(UUID id) {
        // Marking the constraints and the initial delay as met starts the run; with the
        // synchronous executor it finishes inside these calls.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(id);
    }

    /** An unsigned JWT whose exp lies the given seconds from now. */
    static String jwt(long expiresIn) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // exp is the current epoch second plus expiresIn; a negative value, as in jwt(-60), gives
        // a token that has already expired.
        String claims = "{\"sub\":\"user\",\"exp\":" + (System.currentTimeMillis() / 1000 + expiresIn) + "}";
        // The header is alg none and the third segment is the fixed text signature, so the token
        // is unsigned.
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".signature";
    }
}
