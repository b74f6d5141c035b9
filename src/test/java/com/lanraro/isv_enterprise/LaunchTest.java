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

/**
 * Starts the app as its launcher does: the splash, after its 5 s, hands over to Activity_Main,
 * which loads the Domain URL.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensMainWhichLoadsTheDomain() throws Exception {
        ActivityController<Activity_Splash> splash = Robolectric.buildActivity(Activity_Splash.class).setup();
        WebView preload = splash.get().findViewById(R.id.preloadWebView);
        assertEquals(XNConstant.HOST, shadowOf(preload).getLastLoadedUrl());
        ShadowApplication app = shadowOf(MyApplication.getInstance());

        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = app.getNextStartedActivity();
        }
        assertEquals(Activity_Main.class.getName(), next.getComponent().getClassName());
        assertEquals("", next.getStringExtra("html_content"));
        assertTrue(splash.get().isFinishing());

        Activity_Main main = Robolectric.buildActivity(Activity_Main.class, next).setup().get();
        WebView webView = main.findViewById(R.id.h5core_WebView);
        assertEquals(XNConstant.HOST, shadowOf(webView).getLastLoadedUrl());
    }
}
