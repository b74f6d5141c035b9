/*
 * Checks a server for a newer build of the app and offers it in a dialog. On acceptance it
 * downloads the APK into app-private storage behind a progress dialog, then hands the file to the
 * package installer through a FileProvider. checkingUpdate() starts the chain: the version XML is
 * parsed on an OkHttp thread, while offerUpdate, downloadApk and downloadFinished run on the main
 * thread through the shared main-looper Handler. downloadApk sets downloadDialog and
 * updateProgress, which the download callbacks and downloadFinished then use, so downloadFinished
 * only works after downloadApk. Every failure ends in a toast posted to the main thread, except a
 * user cancel, which ends silently.
 */
package com.lanraro.isv_enterprise.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanraro.isv_enterprise.LOG;
import com.lanraro.isv_enterprise.R;
import com.lanraro.isv_enterprise.XNConstant;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 功能：检查新版本，下载并安装
 * The update server answers XNConstant.URL_UPDATE_VERSION with
 * &lt;app&gt;&lt;versionCode/&gt;&lt;versionName/&gt;&lt;url/&gt;&lt;memo_xx/&gt;&lt;/app&gt;, the release notes under the element named by
 * R.string.soft_update_memo_lg. Network work runs on OkHttp's threads, UI work on the main thread.
 */
public class UpdateManager {

    /**
     * getUriForFile fails for an authority with no registered provider, and that failure ends in
     * the install-error toast.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.lanraro.isv_enterprise.fileprovider";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final Context context;
    /**
     * OkHttp callbacks run on background threads, so every dialog, progress and toast update is
     * posted through this main-looper Handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One client serves both the version check and the APK download; calls are always enqueued,
     * never executed on the calling thread.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Set by downloadApk and read by downloadFinished and the progress posts; a second downloadApk
     * on the same instance replaces both.
     */
    private AlertDialog downloadDialog;
    private ProgressBar updateProgress;

    public UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * Returns at once. The callback below posts offerUpdate only when a numeric versionCode
     * element is present; every other outcome posts a toast.
     */
    public void checkingUpdate() {
        Request request = new Request.Builder().url(XNConstant.URL_UPDATE_VERSION).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showToast(R.string.soft_update_request_error);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        showToast(R.string.soft_update_request_error);
                        return;
                    }
                    // The whole body is read into a string and parsed as DOM. A body that isn't
                    // well-formed XML throws SAXException and leads to the parse-error toast.
                    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new InputSource(new StringReader(response.body().string())));
                    String versionCode = elementText(document, "versionCode");
                    if (versionCode == null) {
                        showToast(R.string.soft_update_request_error_data_no_found);
                        return;
                    }
                    // elementText has already trimmed the text, so " 2 " parses as 2. Anything
                    // non-numeric, such as "1.1", throws NumberFormatException and lands in the
                    // parse-error branch.
                    final int newVersionCode = Integer.parseInt(versionCode);
                    final String url = elementText(document, "url");
                    // The notes element's name comes from a string resource, so it can differ by
                    // locale; a missing element becomes an empty memo.
                    final String memo = elementText(document, context.getString(R.string.soft_update_memo_lg));
                    // offerUpdate builds a dialog, so it is posted to the main thread rather than
                    // run on OkHttp's callback thread.
                    handler.post(() -> offerUpdate(newVersionCode, url, memo == null ? "" : memo));
                } catch (IOException e) {
                    e.printStackTrace();
                    showToast(R.string.soft_update_request_error);
                } catch (SAXException | ParserConfigurationException | NumberFormatException e) {
                    LOG.E("update: " + e);
                    showToast(R.string.soft_update_parse_error);
                } finally {
                    // Closing in finally releases the connection on every path, including the
                    // early returns above.
                    response.close();
                }
            }
        });
    }

    /**
     * Returns the trimmed text of the first element with that tag anywhere in the document, and
     * null when there is none, so callers can tell an absent element from an empty one.
     */
    private static String elementText(Document document, String name) {
        NodeList nodes = document.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private void offerUpdate(int newVersionCode, final String url, String memo) {
        int versionCode;
        try {
            // Reads the installed build's versionCode; not finding the app's own package is
            // rethrown unchecked.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Only a strictly newer build is offered. With the installed build at 1, a server value of
        // 1 ends here without any message, while 2 goes on.
        if (newVersionCode <= versionCode) {
            return;
        }
        // The url is checked before any dialog, so the user is never offered a download OkHttp
        // can't request. HttpUrl.parse returns null for anything but an http or https URL.
        if (url == null || HttpUrl.parse(url) == null) {
            showToast(R.string.soft_update_url_error);
            return;
        }
        // Later just dismisses the dialog; Update starts downloadApk with the checked url.
        new AlertDialog.Builder(context)
                .setTitle(R.string.soft_update_title)
                .setMessage(context.getString(R.string.soft_update_info) + "\n\n" + memo)
                .setPositiveButton(R.string.soft_update_updatebtn, (dialog, which) -> downloadApk(url))
                .setNegativeButton(R.string.soft_update_later, null)
                .show();
    }

    private void downloadApk(String url) {
        // The folder that xml/file_paths shares with the installer.
        final File apkFile = new File(new File(context.getFilesDir(), "update"), "update.apk");
        // The Call is created before the dialog so that the Cancel button can cancel it.
        // Cancelling makes a pending connect or read fail with IOException, which both callbacks
        // turn into a silent finish.
        final Call call = okHttpClient.newCall(new Request.Builder().url(url).build());

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_update_progress, null);
        updateProgress = view.findViewById(R.id.update_progress);
        // Not cancelable by back or an outside touch, so the dialog closes only through Cancel or
        // downloadFinished.
        downloadDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.soft_updating)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(R.string.soft_update_cancel, (dialog, which) -> call.cancel())
                .show();

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Removes any partial file, so downloadFinished can't mistake it for a finished
                // download.
                apkFile.delete();
                // call here is the callback's parameter, the same Call; isCanceled tells a user
                // cancel apart from a network error.
                handler.post(() -> downloadFinished(apkFile, call.isCanceled()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx answer is turned into an IOException so that it takes the same
                        // delete-and-finish path below.
                        throw new IOException("HTTP " + response.code());
                    }
                    // The value is -1 when the server sends no length; then no progress is posted
                    // and the bar stays where it is.
                    long total = response.body().contentLength();
                    // Creates the update folder on first use; without it FileOutputStream would
                    // fail.
                    apkFile.getParentFile().mkdirs();
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(apkFile)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            done += count;
                            if (total > 0) {
                                // Long arithmetic keeps done*100 from overflowing on large files.
                                // Example: with total 65536, the first 8192-byte read gives 12,
                                // and after eight reads done is 65536 and the bar shows 100.
                                final int percent = (int) (done * 100 / total);
                                handler.post(() -> updateProgress.setProgress(percent));
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    apkFile.delete();
                } finally {
                    response.close();
                }
                // Posted on every onResponse path. After an error the file is gone, so
                // downloadFinished shows the not-exist toast; after a cancel it only closes the
                // dialog.
                handler.post(() -> downloadFinished(apkFile, call.isCanceled()));
            }
        });
    }

    /**
     * Runs on the main thread and always dismisses the dialog first. A cancel then ends silently,
     * a missing file shows a toast, and an existing file goes to the installer.
     */
    private void downloadFinished(File apkFile, boolean canceled) {
        downloadDialog.dismiss();
        if (canceled) {
            return;
        }
        if (!apkFile.exists()) {
            showToast(R.string.soft_update_download_file_not_exist);
            return;
        }
        try {
            // The installer receives a content: Uri with read access granted by the flag below,
            // instead of a path into app-private storage.
            Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_TYPE);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Reached both when the file lies outside the provider's configured roots and when no
            // activity can handle the install intent.
            LOG.E("update: " + e);
            showToast(R.string.soft_update_install_error);
        }
    }

    /**
     * Can be called from any thread, because the toast is always built on the main looper.
     */
    private void showToast(final int resId) {
        handler.post(() -> Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show());
    }

}
