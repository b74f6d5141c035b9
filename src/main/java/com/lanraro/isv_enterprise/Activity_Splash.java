/*
 * Shows the splash layout while a WebView loads the configured domain URL with its cache cleared,
 * then after five seconds opens Activity_Main with empty HTML, so the main screen loads the URL
 * itself. preloadPage offers a second route: it fetches the page over OkHttp and passes the body
 * on as the html_content extra, or empty text when the fetch fails. Both routes go through
 * startMainActivity, which also finishes the splash.
 */
package com.lanraro.isv_enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Activity_Splash extends AppCompatActivity {

    private WebView preloadWebView;
    /**
     * Splash delay in milliseconds, 5000 being five seconds.
     */
    private final int SPLASH_DISPLAY_LENGTH = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        preloadWebView = findViewById(R.id.preloadWebView);

        preloadWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // With true the on-disk cache is cleared as well; that cache belongs to the whole app, so
        // other WebViews lose their cached files too.
        preloadWebView.clearCache(true);
        preloadWebView.getSettings().setDomStorageEnabled(true);
        preloadWebView.getSettings().setJavaScriptEnabled(true);

        preloadWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
        preloadWebView.loadUrl(SharedPreferencesUtils.getString(R.string.Domain, MyApplication.getInstance().DefaultDomain));

        // A background thread waits out the splash delay, then opens Activity_Main unless the
        // splash is already finishing.
        Thread myThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(SPLASH_DISPLAY_LENGTH);
                    if (!isFinishing()) startMainActivity("");

                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        myThread.start();
    }

    /**
     * Fetches the domain page asynchronously. A successful response passes its body on as HTML; an
     * error status or a network failure passes empty text so Activity_Main loads the URL instead.
     */
    protected void preloadPage() {

        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(SharedPreferencesUtils.getString(R.string.Domain, MyApplication.getInstance().DefaultDomain))
                .build();

        // OkHttp calls these methods on its own thread, so the activity start is posted to the UI
        // thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    LOG.E(getString(R.string.network_loadpage_failed));

                    startMainActivity(""); // 网络问题时启动主页面
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read on the network thread, before posting, and held in a final
                    // local for the lambda.
                    final String htmlText = response.body().string();
                    runOnUiThread(() -> {
                        startMainActivity(htmlText); // 注意启动Activity_Main
                    });
                } else {
                    runOnUiThread(() -> {
                        startMainActivity(""); // 传空内容到Activity_Main
                    });
                }
            }
        });

    }

    /**
     * The "html_content" key must match the one Activity_Main reads; empty text makes it load the
     * domain URL.
     */
    protected void startMainActivity(String htmlContent) {
        Intent intent = new Intent(this, Activity_Main.class);
        intent.putExtra("html_content", htmlContent);
        startActivity(intent);
        finish();
    }
}
