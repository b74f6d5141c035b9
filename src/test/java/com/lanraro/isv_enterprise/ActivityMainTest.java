/*
 * Robolectric checks of Activity_Main. Each test builds the activity with start(), drives its
 * WebViewClient and WebChromeClient directly as the WebView would, and reads the results off
 * Robolectric shadows. Toasts, started activities, loaded URLs, and reload and goBack counts are
 * observed rather than mocked. Delayed work is run by idling the main looper before each check.
 */
package com.lanraro.isv_enterprise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Map;

/**
 * Activity_Main's jobs, through the activity as Robolectric builds it from the real manifest, its
 * WebView's clients as the WebView would call them, and user actions as events.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    /**
     * Kept so that a test can destroy the activity and reach its teardown.
     */
    private ActivityController<Activity_Main> controller;
    private Activity_Main activity;
    private WebView webView;

    private void start() {
        // setup() drives the activity through create, start, resume and visible, so the
        // resume-time network check and the first page load have already happened when it returns.
        controller = Robolectric.buildActivity(Activity_Main.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.h5core_WebView);
    }

    private WebViewClient client() {
        // Takes the client the activity installed on its WebView from the shadow, so callbacks can
        // be invoked by hand.
        return shadowOf(webView).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    private static String text(int resId) {
        // Resolves resource text through the application, so comparisons match whatever the
        // resources resolve to in this run.
        return MyApplication.getInstance().getString(resId);
    }

    private void pressBack() {
        // Sends a full down-up pair and then idles the looper, because the activity may act on
        // either event or post its response.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started with this action, skipping the permission request. */
    private ShadowActivity.IntentForResult nextStarted(String action) {
        // Each call removes one started activity from the queue. Skipped intents, such as the
        // permission request, are consumed, so a later call sees only newer ones. Returns null
        // when nothing matches.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(started.intent.getAction())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void resumeWithoutNetworkToastsNetworkNo() {
        MyApplication app = MyApplication.getInstance();
        // With no active network, NetworkUtils reports not connected before the activity resumes.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertTrue(ShadowToast.showedToast(text(R.string.network_no)));
    }

    @Test
    public void loadsTheDomainSettingAndProgressFollowsThePage() {
        SharedPreferencesUtils.putString(R.string.Domain, "http://intranet.test:8080/app");
        // Checks that putString with the resource id and getString with the literal name Domain
        // meet at the same key.
        assertEquals("http://intranet.test:8080/app", SharedPreferencesUtils.getString("Domain", null));
        start();
        assertEquals("http://intranet.test:8080/app", shadowOf(webView).getLastLoadedUrl());
        // The WebView refuses to load http content inside an https page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        View progress = activity.findViewById(R.id.progress_Bar);
        View spinner = activity.findViewById(R.id.AIV);
        // Below 100, the bar and the spinner show and the bar follows the value; at 100, both are
        // hidden.
        chrome().onProgressChanged(webView, 50);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(50, ((android.widget.ProgressBar) progress).getProgress());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        chrome().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void linksLoadInTheWebViewTelDialsAndTheLoginPageClearsHistory() {
        start();
        // true means the client handles the link itself, here by loading it into the same WebView.
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://app.example/orders.aspx"));
        assertEquals("http://app.example/orders.aspx", shadowOf(webView).getLastLoadedUrl());

        // A tel: link starts the dialer instead of loading, so the last loaded URL stays the
        // orders page.
        client().shouldOverrideUrlLoading(webView, "tel:123456");
        assertEquals(Uri.parse("tel:123456"), nextStarted(Intent.ACTION_DIAL).intent.getData());
        assertEquals("http://app.example/orders.aspx", shadowOf(webView).getLastLoadedUrl());

        // Idles first so that any clear pending from earlier navigation would already have run; an
        // ordinary page must not clear history.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shadowOf(webView).wasClearHistoryCalled());
        // The default Domain is http://app.example/?lang=xx: its login page is http://app.example/login.aspx.
        client().shouldOverrideUrlLoading(webView, "http://app.example/login.aspx");
        // Idling again lets any posted or delayed history clear run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    /**
     * Builds a request for the app root; only isForMainFrame differs between the two calls below.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://app.example/"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void mainFrameErrorShowsReloadWhichReloadsAndHides() {
        start();
        View reload = activity.findViewById(R.id.reload01_Btn);
        assertEquals(View.INVISIBLE, reload.getVisibility());
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A sub-resource failure leaves the reload button hidden; only a main-frame failure shows
        // it.
        client().onReceivedError(webView, request(false), error);
        assertEquals(View.INVISIBLE, reload.getVisibility());
        client().onReceivedError(webView, request(true), error);
        assertEquals(View.VISIBLE, reload.getVisibility());

        reload.performClick();
        // Clicking reload calls WebView.reload exactly once and hides the button again.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.INVISIBLE, reload.getVisibility());
    }

    @Test
    public void asksForItsPermissionsAndToastsEachRefusal() {
        start();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION};
        // These are the three runtime permissions requested on start, in this order.
        assertArrayEquals(permissions, asked.requestedPermissions);

        // The results follow that order, so only RECORD_AUDIO is refused: its toast is the latest
        // one, and the camera's never appears.
        activity.onRequestPermissionsResult(asked.requestCode, permissions, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(text(R.string.app_grant_audio_refused), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast(text(R.string.app_grant_camera_refused)));

        // Empty arrays, as when the request is interrupted, give the default refusal toast.
        activity.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertEquals(text(R.string.app_grant_default_refused), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyGoesBackThenAsksThenExits() {
        start();
        // With history, back goes back in the WebView and does nothing else.
        shadowOf(webView).setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // Without history, the first back only shows the soft_exit toast; the second one finishes
        // the activity.
        pressBack();
        assertEquals(text(R.string.soft_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
        // Keys other than back aren't consumed, so onKeyDown returns false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void fullscreenVideoGoesLandscapeAndTheBackKeyLeavesIt() {
        start();
        ViewGroup container = activity.findViewById(R.id.fullscreen_container);
        View video = new View(activity);
        boolean[] hidden = {false};
        // The callback records onCustomViewHidden, so the test can see when the page is told the
        // fullscreen view went away.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(video, container.getChildAt(0));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        shadowOf(webView).setCanGoBack(true);
        // Back leaves fullscreen before anything else. There is no goBack even though the WebView
        // could go back, the container empties and hides, and orientation returns to portrait.
        pressBack();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());

        boolean[] released = {false};
        // Destroying the activity while a fullscreen view is up must also call onCustomViewHidden.
        chrome().onShowCustomView(new View(activity), () -> released[0] = true);
        activity.finish();
        controller.destroy();
        assertTrue(released[0]);
    }

    /**
     * Builds a page request for video capture. grant records the first granted resource and deny
     * records "denied".
     */
    private static PermissionRequest permissionRequest(String origin, String[] granted) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources[0]; }
            public void deny() { granted[0] = "denied"; }
        };
    }

    @Test
    public void webPermissionsAndGeolocationOnlyForTheAppsOrigin() {
        start();
        String[] granted = new String[1];
        // A request from the default Domain's origin is granted what it asked for; a request from
        // another host is denied.
        chrome().onPermissionRequest(permissionRequest("http://app.example/", granted));
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
        chrome().onPermissionRequest(permissionRequest("http://other.example/", granted));
        assertEquals("denied", granted[0]);

        Boolean[] allowed = new Boolean[1];
        chrome().onGeolocationPermissionsShowPrompt("http://app.example/", (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
        // Only the exact origin counts: the https form of the same host is refused.
        chrome().onGeolocationPermissionsShowPrompt("https://app.example/", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }

    @Test
    public void fileChooserHandsThePickedOrPhotographedFileToThePage() throws Exception {
        start();
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> page = uris -> chosen[0] = uris;

        // Without the camera permission: the album. (A picked file goes through
        // FileChooserParams.parseResult, which needs a WebView provider that Robolectric lacks.)
        assertTrue(chrome().onShowFileChooser(webView, page, null));
        // Without the camera permission, the image picker opens directly, with no chooser.
        assertEquals("image/*", nextStarted(Intent.ACTION_PICK).intent.getType());

        // With it: a chooser that offers the camera; a photo taken comes back without data.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(chrome().onShowFileChooser(webView, page, null));
        // With the camera permission, a chooser wraps the picker and offers the camera capture
        // intent as an initial intent.
        ShadowActivity.IntentForResult chooser = nextStarted(Intent.ACTION_CHOOSER);
        assertNotNull(chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT));
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // Creating the file named by EXTRA_OUTPUT plays the camera's part. With RESULT_OK and no
        // data Intent, the activity hands that file's Uri to the page.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(photo.createNewFile());
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, chosen[0]);

        // The old path hands back the picked file's path (ImageFilePath: the provider's data column).
        Uri picked = Uri.parse("content://gallery.test/images/7");
        // The fake cursor reports DATA at column 0 with one row, so ImageFilePath returns its
        // string.
        shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
            public int getColumnIndex(String column) { return MediaStore.MediaColumns.DATA.equals(column) ? 0 : -1; }
            public boolean moveToFirst() { return true; }
            public String getString(int column) { return "/sdcard/DCIM/7.jpg"; }
            public void close() { }
        });
        Uri[] old = new Uri[1];
        // The older three-argument chooser callback receives a single Uri instead of an array.
        chrome().openFileChooser(uri -> old[0] = uri, "image/*", "camera");
        ShadowActivity.IntentForResult oldChooser = nextStarted(Intent.ACTION_CHOOSER);
        activity.onActivityResult(oldChooser.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        // The returned path is parsed back into a Uri as it is, without a scheme.
        assertEquals(Uri.parse("/sdcard/DCIM/7.jpg"), old[0]);
        // The queue is empty afterwards, so the older path started just one chooser.
        assertNull(nextStarted(Intent.ACTION_CHOOSER));
    }
}
