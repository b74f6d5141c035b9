/*
 * Follows the launch path from Activity_Splash to Activity_Main. The splash's handover Intent is
 * captured from the application's started activities and fed back into a freshly built
 * Activity_Main. One test uses the default settings; the other points Domain at a MockWebServer
 * and calls preloadPage() twice, once for a page and once for a server error.
 */
package com.lanraro.isv_enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Starts the app as its launcher does: the splash, after its 5 s, hands over to Activity_Main,
 * which loads the Domain URL; preloadPage() hands the fetched page over instead.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Polls up to 100 times at 100 ms, about 10 s. Each round sleeps in real time, giving network
     * threads time to work, then idles the main looper so posted and delayed work, including the
     * splash's handover, can run. Returns null if nothing started.
     */
    private static Intent nextStarted(ShadowApplication app) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = app.getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void splashOpensMainWhichLoadsTheDomain() throws Exception {
        ActivityController<Activity_Splash> splash = Robolectric.buildActivity(Activity_Splash.class).setup();
        WebView preload = splash.get().findViewById(R.id.preloadWebView);
        // The splash's preload WebView starts loading XNConstant.HOST as soon as it is set up.
        assertEquals(XNConstant.HOST, shadowOf(preload).getLastLoadedUrl());
        ShadowApplication app = shadowOf(MyApplication.getInstance());

        Intent next = nextStarted(app);
        assertEquals(Activity_Main.class.getName(), next.getComponent().getClassName());
        // Without a preloadPage() call, the extra is present but empty.
        assertEquals("", next.getStringExtra("html_content"));
        assertTrue(splash.get().isFinishing());

        // Main is started with the splash's own Intent, so it sees the same extras.
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class, next).setup().get();
        WebView webView = main.findViewById(R.id.h5core_WebView);
        // With empty html_content, Main loads the URL itself instead of handing over data.
        assertEquals(XNConstant.HOST, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void preloadPageHandsTheFetchedHtmlToMainOrEmptyOnError() throws Exception {
        MockWebServer server = new MockWebServer();
        // The responses are served in order: the first preloadPage() gets the page, the second
        // gets a 500.
        server.enqueue(new MockResponse().setBody("<html>home</html>"));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start();
        String domain = server.url("/").toString();
        // Points Domain at the mock server, so preloadPage() fetches from it.
        SharedPreferencesUtils.putString(R.string.Domain, domain);
        Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class).setup().get();
        ShadowApplication app = shadowOf(MyApplication.getInstance());

        splash.preloadPage();
        Intent next = nextStarted(app);
        assertEquals("<html>home</html>", next.getStringExtra("html_content"));
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class, next).setup().get();
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) main.findViewById(R.id.h5core_WebView)).getLastLoadDataWithBaseURL();
        // The base URL is expected to be Domain with one more slash appended.
        assertEquals(domain + "/", loaded.baseUrl);
        assertEquals("<html>home</html>", loaded.data);

        splash.preloadPage();
        // A 500 hands over an empty extra, the same as when nothing was fetched.
        assertEquals("", nextStarted(app).getStringExtra("html_content"));
        // Shut down only at the end, after both queued responses have been taken.
        server.shutdown();
    }
}
