/*
 * Runs UpdateManager against a MockWebServer, reaching it mostly through Activity_Main, which
 * starts a version check when it is created. Each test queues responses in the order the requests
 * will arrive. waitFor then idles the main looper while OkHttp's threads work. Dialogs, toasts and
 * started intents are inspected through Robolectric shadows.
 */
package com.lanraro.isv_enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import com.lanraro.isv_enterprise.utils.UpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Job 12. The update server (http://updates.example) is a MockWebServer reached through the JVM's
 * proxy setting; the manifest gives this app versionCode 1.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * One server per test, started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // FileProvider caches each authority's roots statically, and every test has another files dir.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        server.start();
        // OkHttp's default proxy selector follows these properties, so http requests to any host,
        // such as updates.example, reach the mock server as proxy requests with the absolute URL
        // in the request line.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so that later tests in the same JVM connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /**
     * Checks once, then up to 100 more times at 50 ms, about 5 s, idling the main looper each
     * round. Fails the test if the condition never holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 100 && !met; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    private static MockResponse version(int versionCode, String url) {
        // memo_en carries the notes. acceptOffer's check for "What changed" relies on
        // R.string.soft_update_memo_lg naming that element.
        return new MockResponse().setBody("<app><versionCode>" + versionCode + "</versionCode><versionName>1.1</versionName><url>"
                + url + "</url><memo_en>What changed</memo_en></app>");
    }

    private static String text(int resId) {
        return MyApplication.getInstance().getString(resId);
    }

    private static File apkFile() {
        return new File(MyApplication.getInstance().getFilesDir(), "update/update.apk");
    }

    private static Intent nextInstaller(Activity_Main activity) {
        // Drains started activities until one with ACTION_VIEW turns up; the drained ones are gone
        // afterwards.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Starts Activity_Main, which checks for an update, and clicks Update in the offer. */
    private Activity_Main startAndAcceptOffer() throws Exception {
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class).setup().get();
        acceptOffer();
        return activity;
    }

    private void acceptOffer() throws Exception {
        // The offer appears only after the check's response has been parsed on another thread and
        // posted back.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("What changed"));
        // The positive button starts downloadApk; idling lets it show the progress dialog.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Two responses, taken in order: the version XML for the check, then the APK body for the
        // download.
        server.enqueue(version(2, "http://updates.example/app.apk"));
        server.enqueue(new MockResponse().setBody("APK-BYTES"));
        Activity_Main activity = startAndAcceptOffer();
        // The latest dialog is now the progress dialog.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();

        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextInstaller(activity)) != null);
        Intent install = started[0];
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.lanraro.isv_enterprise.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("APK-BYTES", new String(Files.readAllBytes(apkFile().toPath()), "UTF-8"));
        // The content length is known, 9 bytes, so the single read gives 9*100/9 = 100.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress());
        assertFalse(progress.isShowing());
        // Requests come out in the order they were sent, and the proxied download keeps its full
        // URL.
        assertTrue(server.takeRequest().getRequestLine().contains(XNConstant.URL_UPDATE_VERSION));
        assertTrue(server.takeRequest().getRequestLine().startsWith("GET http://updates.example/app.apk "));
    }

    @Test
    public void eachCheckFailureShowsItsToastAndAnEqualVersionNoDialog() throws Exception {
        server.enqueue(version(1, "http://updates.example/app.apk"));
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class).setup().get();
        // Consumes the startup check: version 1 equals the app's own, so no dialog appears.
        server.takeRequest(5, TimeUnit.SECONDS);

        // Each answer pairs with the toast at the same index: HTTP 500, a body that isn't XML, XML
        // without versionCode, and a url HttpUrl can't parse.
        MockResponse[] answers = {new MockResponse().setResponseCode(500), new MockResponse().setBody("not xml"),
                new MockResponse().setBody("<app><url>http://updates.example/app.apk</url></app>"), version(2, "not a url")};
        int[] toasts = {R.string.soft_update_request_error, R.string.soft_update_parse_error,
                R.string.soft_update_request_error_data_no_found, R.string.soft_update_url_error};
        for (int i = 0; i < answers.length; i++) {
            server.enqueue(answers[i]);
            new UpdateManager(activity).checkingUpdate();
            int toast = toasts[i];
            waitFor(() -> ShadowToast.showedToast(text(toast)));
        }
        // Neither the failures nor the equal version ever opened an offer.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedDownloadOrInstallToastsAndCancelStopsIt() throws Exception {
        server.enqueue(version(2, "http://updates.example/app.apk"));
        // The 404 becomes an IOException in the download, the file is deleted, and
        // downloadFinished shows the toast saying the file doesn't exist.
        server.enqueue(new MockResponse().setResponseCode(404));
        Activity_Main activity = startAndAcceptOffer();
        waitFor(() -> ShadowToast.showedToast(text(R.string.soft_update_download_file_not_exist)));
        assertFalse(apkFile().exists());

        shadowOf(MyApplication.getInstance()).checkActivities(true); // no installer on this device
        server.enqueue(version(2, "http://updates.example/app.apk"));
        server.enqueue(new MockResponse().setBody("APK-BYTES"));
        // Resetting makes acceptOffer wait for the new offer instead of finding the old dialog.
        ShadowAlertDialog.reset();
        new UpdateManager(activity).checkingUpdate();
        acceptOffer();
        waitFor(() -> ShadowToast.showedToast(text(R.string.soft_update_install_error)));

        ShadowToast.reset();
        server.enqueue(version(2, "http://updates.example/app.apk"));
        // 64 KB sent at 1 KB per 100 ms takes about 6.4 s, so the cancel below lands mid-download.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[64 * 1024]))
                .throttleBody(1024, 100, TimeUnit.MILLISECONDS));
        ShadowAlertDialog.reset();
        new UpdateManager(activity).checkingUpdate();
        acceptOffer();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Gives OkHttp's thread time to see the cancel, delete the file and post downloadFinished,
        // which the second idle then runs.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertFalse(apkFile().exists());
        assertNull(nextInstaller(activity));
        // A cancelled download ends without a toast, because downloadFinished returns before its
        // checks.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
