/*
 * Hosts a WebView that shows the configured domain's site, either by loading its URL or by
 * rendering HTML handed over in the launching intent with that domain as base. The WebViewClient
 * keeps navigation inside the view, sends tel: links to the dialer, and clears back history once a
 * login or vendor home page is reached. The WebChromeClient handles fullscreen video, the progress
 * bar, file uploads and web permission prompts; the fullscreen state fields are shared with the
 * back-key and destroy handlers. Runtime permissions are requested once at creation, and the
 * results are matched by permission name. Upload callbacks wait in fields until onActivityResult
 * answers them with a picked or captured image and then clears them, so each request is answered
 * once.
 */
package com.lanraro.isv_enterprise;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanraro.isv_enterprise.utils.UpdateManager;

import java.io.File;
import java.util.ArrayList;

public class Activity_Main extends Activity {

    /**
     * Permission request codes, answered in onRequestPermissionsResult; initView sends only 99,
     * which asks for a whole set at once, while each other code expects a single permission in
     * grantResults[0].
     */
    private final int RESULT_CODE_STARTALL = 99;
    private final int RESULT_CODE_STARTCAMERA = 100;
    private final int RESULT_CODE_STARTWRITE = 101;
    private final int RESULT_CODE_STARTREAD = 102;
    private final int RESULT_CODE_STARTAUDIO = 104;
    private final int RESULT_CODE_LOCATION = 103;

    private WebView h5core_WebView;
    private ProgressBar AIV;
    /**
     * HTML from the "html_content" extra; null or empty makes initView load the domain URL instead
     * of rendering this text.
     */
    private String htmlContent;
    private Context context;
    private ImageView ivReload;
    private ProgressBar progress_Bar;

    /**
     * Pending upload callbacks: _5_before holds the single-Uri form from the openFileChooser
     * overloads, _5_after the Uri[] form from onShowFileChooser; each is set to null once
     * answered.
     */
    private ValueCallback<Uri> uploadMsg_5_before;
    private ValueCallback<Uri[]> uploadMsg_5_after;
    /**
     * Request codes for startActivityForResult, telling onActivityResult which of the two pending
     * callbacks to answer.
     */
    private final static int FileChooseRequestCode_5_before = 1;
    private final static int FileChooseRequestCode_5_after = 2;

    /**
     * Path of the photo the camera should write; createCameraIntent sets a new one every time a
     * chooser is built, and onActivityResult reads it when a result comes back with no data.
     */
    private String mCameraFilePath = null;
    /**
     * Counts back presses made with no web history left; a Handler resets it to 0 after 1500 ms.
     */
    private int backNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The extra is null when the caller did not put it; initView handles both null and empty.
        htmlContent = this.getIntent().getStringExtra("html_content");
        context = this;
        initView();
    }

    private void initView() {
        ivReload = findViewById(R.id.reload01_Btn);
        ivReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the button again; onReceivedError makes it visible only if the main page
                // fails once more.
                h5core_WebView.reload();
                ivReload.setVisibility(View.INVISIBLE);
            }
        });
        AIV = findViewById(R.id.AIV);
        progress_Bar = findViewById(R.id.progress_Bar);

        h5core_WebView = findViewById(R.id.h5core_WebView);
        WebSettings settings = h5core_WebView.getSettings();
        // Cached resources are used even when expired, and the network is tried only for what is
        // missing.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);  //使用缓存
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Private app directory reused below as the geolocation database path.
        String cacheDirPath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(cacheDirPath);
        settings.setDomStorageEnabled(true);//启用或关闭 DOM api
        settings.setJavaScriptEnabled(true);  //JS
        settings.setAllowContentAccess(true);  //允许从Content Url加载内容
        settings.setAllowFileAccess(true);  //允许File类型的Url
        settings.setMediaPlaybackRequiresUserGesture(false);//媒体播放无需用户手势
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);  //https页面不加载http内容
        settings.setLoadWithOverviewMode(true);  //是否使用预览模式加载界面
        settings.setUseWideViewPort(true);  //大视图模式
        // shouldOverrideUrlLoading always returns true, so this code, not the WebView, carries out
        // each navigation: ordinary URLs are loaded here, and tel: URLs open the dialer with the
        // number filled in but not called.
        h5core_WebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("tel:")) view.loadUrl(url);
                checkBaseUrl_ClearHistory(url);
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures show the reload button; a failing image or script
                // inside a loaded page is ignored.
                if (request.isForMainFrame()) {
                    ivReload.setVisibility(View.VISIBLE);
                }
            }
        });
        h5core_WebView.setWebChromeClient(webChromeClient);

        // Empty content falls back to a plain URL load of the stored domain, or MyApplication's
        // default when none is stored.
        if (htmlContent == null || htmlContent.equals("")) {
            h5core_WebView.loadUrl(SharedPreferencesUtils.getString(R.string.Domain, MyApplication.getInstance().DefaultDomain));
        } else {
            h5core_WebView.loadDataWithBaseURL(SharedPreferencesUtils.getString(R.string.Domain, MyApplication.getInstance().DefaultDomain) + "/", htmlContent, "text/html", "UTF-8", null);
        }

        LOG.E("PPP0--" + ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE));
        LOG.E("III" + ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.CAMERA));
        // Between API 23 and 28 the set includes both storage permissions; from API 29 they are
        // left out. A request is made when any permission in the set is missing, and the whole set
        // is asked for again. Below API 23 nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                && (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        )) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION},
                    RESULT_CODE_STARTALL);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        )) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION},
                    RESULT_CODE_STARTALL);
        }
        // Runs right away, without waiting for the permission answer, since requestPermissions
        // returns before the user responds.
        checkNewVersion();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are matched by permission name because the request holds five permissions below
        // API 29 and three from it, so a fixed index would point at a different permission. An
        // empty result array means the request was interrupted, and only the generic refusal toast
        // is shown.
        if (requestCode == RESULT_CODE_STARTALL) {
            if (grantResults.length > 0) {
                // 按权限名对应结果，不同系统版本申请的权限数量不同
                for (int index = 0; index < grantResults.length && index < permissions.length; index++) {
                    boolean granted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
                    switch (permissions[index]) {
                        case Manifest.permission.CAMERA:
                            if (granted) {
                                startCamera();
                            } else {
                                showPermissionDeniedToast(getString(R.string.app_grant_camera_refused));
                            }
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            if (granted) {
                                startWrite();
                            } else {
                                showPermissionDeniedToast(getString(R.string.app_grant_write_storage_refused));
                            }
                            break;
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                            if (granted) {
                                startRead();
                            } else {
                                showPermissionDeniedToast(getString(R.string.app_grant_read_storage_refused));
                            }
                            break;
                        case Manifest.permission.RECORD_AUDIO:
                            if (granted) {
                                startRecording();
                            } else {
                                showPermissionDeniedToast(getString(R.string.app_grant_audio_refused));
                            }
                            break;
                        case Manifest.permission.ACCESS_COARSE_LOCATION:
                            if (granted) {
                                startLocation();
                            } else {
                                showPermissionDeniedToast(getString(R.string.app_grant_location_refused));
                            }
                            break;
                    }
                }
            } else {
                showPermissionDeniedToast(getString(R.string.app_grant_default_refused));
            }
        }
        if (requestCode == RESULT_CODE_STARTCAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                showPermissionDeniedToast(getString(R.string.app_grant_camera_refused));
            }
        }
        if (requestCode == RESULT_CODE_STARTWRITE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startWrite();
            } else {
                showPermissionDeniedToast(getString(R.string.app_grant_write_storage_refused));
            }
        }
        if (requestCode == RESULT_CODE_STARTREAD) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRead();
            } else {
                showPermissionDeniedToast(getString(R.string.app_grant_read_storage_refused));
            }
        }
        if (requestCode == RESULT_CODE_STARTAUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                showPermissionDeniedToast(getString(R.string.app_grant_audio_refused));
            }
        }
        if (requestCode == RESULT_CODE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocation();
            } else {
                showPermissionDeniedToast(getString(R.string.app_grant_location_refused));
            }
        }
    }

    //启动摄像头权限
    private void startCamera() {
        LOG.E("T1");
    }

    //启动文件写入权限
    private void startWrite() {
        LOG.E("T2");
    }

    //启动文件读取权限
    private void startRead() {
        LOG.E("T3");
    }

    //启动录音权限
    private void startRecording() {
        LOG.E("T4");
    }

    //启动定位权限
    private void startLocation() {
        LOG.E("T5");
    }

    /**
     * Logs a marker, then shows the given refusal text as a short toast.
     */
    private void showPermissionDeniedToast(String string) {
        LOG.E("T0");
        Toast.makeText(Activity_Main.this, string, Toast.LENGTH_SHORT).show();
    }

    private void checkNewVersion() {
        new UpdateManager(this).checkingUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, including the first one after onCreate; it only warns and does
        // not stop the page from loading.
        if (!NetworkUtils.networkConnectionNormal(this)) {
            Toast.makeText(this, getString(R.string.network_no), Toast.LENGTH_SHORT).show();
        }
    }

    /*全屏播放视频时，返回键先退出全屏*/
    @Override
    public void onBackPressed() {
        // While a fullscreen video is shown, back leaves fullscreen through the chrome client
        // instead of leaving the activity.
        if (fullScreenVideoView != null && !isFinishing()) {
            h5core_WebView.getWebChromeClient().onHideCustomView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the fullscreen callback first; when the activity is finishing, onHideCustomView
        // only notifies the callback and clears it.
        if (fullScreenVideoView != null) {
            h5core_WebView.getWebChromeClient().onHideCustomView();
        }
        if (h5core_WebView != null) {
            h5core_WebView.stopLoading();
            // A blank page stops any running script, and the view is taken out of its parent
            // before destroy(), which the WebView requires.
            h5core_WebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            h5core_WebView.removeAllViews();
            ((ViewGroup) h5core_WebView.getParent()).removeView(h5core_WebView);
            h5core_WebView.destroy();
            h5core_WebView = null;
        }
        fullScreenVideoView = null;
        fullScreenCallback = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in order: leave fullscreen, else go back in web history, else count
        // toward a double-press exit. Example: a first press at the root shows the toast and sets
        // backNum to 1; a second press within 1500 ms makes it 2 and finishes; a later press
        // starts again from 1.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fullScreenVideoView != null) {
                onBackPressed();
            } else if (h5core_WebView.canGoBack()) {
                h5core_WebView.goBack();
                return true;
            } else {
                backNum += 1;
                if (backNum >= 2) {
                    finish();
                    return true;
                } else {
                    Toast.makeText(this, getString(R.string.soft_exit), Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backNum = 0;
                        }
                    }, 1500);
                }

            }
        }
        // Returns true for every back key, so super.onKeyDown runs only for other keys and the
        // system does no back handling of its own for this press.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    private void checkBaseUrl_ClearHistory(String myUrl) {
        ArrayList<String> compareList = new ArrayList<String>();
        Uri domain = Uri.parse(SharedPreferencesUtils.getString(R.string.Domain, MyApplication.getInstance().DefaultDomain));
        String currentDomain = domain.getScheme() + "://" + domain.getEncodedAuthority();
        compareList.add(currentDomain + "/login.aspx");
        compareList.add(currentDomain + "/vendor-app/index.aspx");
        for (String item : compareList) {
            if (myUrl.toLowerCase().contains(item.toLowerCase())) {
                // Delayed one second so the newly started load can become the current entry before
                // the list is cleared; break leaves only one clear pending.
                h5core_WebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        h5core_WebView.clearHistory();
                    }
                }, 1000);
                break;
            }
        }
    }

    //region 视频全屏参数
    private View fullScreenVideoView;
    /**
     * fullScreenVideoView is non-null exactly while a custom fullscreen view is in the container;
     * fullScreenCallback is the WebView callback that must be told when it goes away.
     */
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    //endregion

    private WebChromeClient webChromeClient = new WebChromeClient() {

        //region 视频播放全屏
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Every exit that does not show the view calls onCustomViewHidden, so the WebView is
            // never left waiting for a view that was refused.
            try{
                if (isFinishing() || isDestroyed()) {
                    // 当前Activity已经处于销毁状态，不需要进行后续操作
                    // 立即调用onCustomViewHidden以释放资源
                    callback.onCustomViewHidden();
                    return;
                }

                // The container comes from the activity layout; a null result means the layout is
                // not there to host the video.
                FrameLayout container = findViewById(R.id.fullscreen_container);
                if(null == container){
                    // 容器对象已经被销毁，不能再使用
                    // 立即调用onCustomViewHidden以释放资源
                    callback.onCustomViewHidden();
                    return;
                }

                // Detached first because addView throws if the view still has a parent.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }

                // Only one fullscreen view at a time; a second request is refused while one is
                // shown.
                if (Activity_Main.this.fullScreenVideoView != null) {
                    // 另一个全屏视频正在播放，请释放当前视频的资源.
                    callback.onCustomViewHidden();
                    return;
                }

                Activity_Main.this.fullScreenVideoView = view;
                Activity_Main.this.fullScreenCallback = callback;

                if (view.getParent() != null) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    parent.removeView(view);
                }

                container.addView(view);
                container.setVisibility(View.VISIBLE);

                // Forces landscape with immersive flags; onHideCustomView switches to portrait,
                // not to whatever orientation was in use before.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }catch(Exception e){
                e.printStackTrace();
                callback.onCustomViewHidden();
            }
        }

        // Undoes onShowCustomView and clears both fields; it is called by the WebView, by
        // onBackPressed and by onDestroy.
        @Override
        public void onHideCustomView() {
            if (isFinishing() || isDestroyed()) {
                // 当前Activity已经处于销毁状态，无法进行隐藏自定义视图操作，只通知回调以释放资源
                if (fullScreenCallback != null) fullScreenCallback.onCustomViewHidden();
                fullScreenCallback = null;
                return;
            }

            FrameLayout container = findViewById(R.id.fullscreen_container);
            // Returns when nothing is shown, so a second call, such as from onBackPressed and then
            // onDestroy, does nothing.
            if (Activity_Main.this.fullScreenVideoView == null || container == null || fullScreenCallback == null) {
                // 证明我们没有自定义视图。
                return;
            }

            container.removeView(Activity_Main.this.fullScreenVideoView);
            container.setVisibility(View.GONE);
            fullScreenCallback.onCustomViewHidden();

            Activity_Main.this.fullScreenVideoView = null;
            fullScreenCallback = null;

            //横向转竖向
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        //endregion

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Location is allowed only for pages on the configured domain, as judged by
            // isAppOrigin; retain is false, so the choice is not stored and the prompt comes back
            // on the next request.
            boolean allow = origin != null && isAppOrigin(Uri.parse(origin));
            boolean retain = false;
            callback.invoke(origin, allow, retain);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        // Older WebViews call these overloads by name for uploads; all three keep the single-Uri
        // callback and open the same image chooser with request code 1, and a null callback opens
        // nothing.
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            if (uploadMsg == null) {
                return;
            }
            uploadMsg_5_before = uploadMsg;
            startActivityForResult(createDefaultOpenableIntent(), FileChooseRequestCode_5_before);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            if (uploadMsg == null) {
                return;
            }
            uploadMsg_5_before = uploadMsg;
            startActivityForResult(createDefaultOpenableIntent(), FileChooseRequestCode_5_before);
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            if (uploadFile == null) {
                return;
            }
            uploadMsg_5_before = uploadFile;
            startActivityForResult(createDefaultOpenableIntent(), FileChooseRequestCode_5_before);
        }

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A callback still pending is answered with null first, since the WebView opens no new
            // chooser until the previous one has been answered.
            if (uploadMsg_5_after != null) {
                uploadMsg_5_after.onReceiveValue(null);
                uploadMsg_5_after = null;
            }
            uploadMsg_5_after = filePathCallback;
            // On API 23 and above, without camera permission, only the gallery picker is opened,
            // because the default chooser includes a camera capture option.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {// 没有权限
                startActivityForResult(createAlbumIntent(), FileChooseRequestCode_5_after);
                return true;
            }
            try {
                startActivityForResult(createDefaultOpenableIntent(), FileChooseRequestCode_5_after);
            } catch (ActivityNotFoundException e) {
                // Returning false tells the WebView this code will not call the callback, so the
                // stored reference is dropped.
                uploadMsg_5_after = null;
                Toast.makeText(getApplicationContext(), getString(R.string.soft_choosefile_failed), Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Below 10 the bar is held at 10; from 10 to 99 it is shown with the real value; at
            // 100 the bar and the AIV loader are hidden. Example: 5 shows 10, 45 shows 45, 100
            // hides both.
            if (newProgress < 10) {
                progress_Bar.setProgress(10);
            } else if (newProgress < 100) {
                progress_Bar.setVisibility(View.VISIBLE);
                progress_Bar.setProgress(newProgress);
            } else {
                if (AIV.getVisibility() == View.VISIBLE) {
                    AIV.setVisibility(View.GONE);
                }
                progress_Bar.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            Uri origin = request.getOrigin(); // 获取网页的源
            // All requested resources, such as camera or microphone, are granted to the app's own
            // origin; every other origin is denied in full.
            if (isAppOrigin(origin)) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }
    };

    private boolean isAppOrigin(Uri origin) {
        if (origin == null) {
            return false;
        }
        Uri domain = Uri.parse(SharedPreferencesUtils.getString(R.string.Domain, MyApplication.getInstance().DefaultDomain));
        return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(domain.getScheme())
                && origin.getHost() != null && origin.getHost().equalsIgnoreCase(domain.getHost())
                && origin.getPort() == domain.getPort();
    }

    /**
     * A chooser whose main option is an image GET_CONTENT intent, with camera capture offered as
     * an extra choice. Each call also picks a new mCameraFilePath through createCameraIntent.
     */
    private Intent createDefaultOpenableIntent() {
        // Create and return a chooser with the default OPENABLE
        // actions including the camera.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        Intent chooser = createChooserIntent(createCameraIntent());
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        return chooser;
    }

    /**
     * The given intents become the extra choices; the caller must still set EXTRA_INTENT for the
     * main option.
     */
    private Intent createChooserIntent(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        return chooser;
    }

    /**
     * The camera is told to write to DCIM/browser-photo/<current millis>.jpg and then returns no
     * data intent, which onActivityResult uses to recognise a camera result.
     */
    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File externalDataDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        File cameraDataDir = new File(externalDataDir.getAbsolutePath()
                + File.separator + "browser-photo");
        cameraDataDir.mkdirs();
        // Millisecond timestamps keep the names of successive captures apart.
        mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator
                + System.currentTimeMillis() + ".jpg";
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
        return cameraIntent;
    }

    /**
     * Gallery-only pick limited to images; unlike the default chooser it leaves mCameraFilePath
     * unchanged.
     */
    private Intent createAlbumIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Answers whichever callback matches the request code and then clears it; a code with no
     * pending callback is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FileChooseRequestCode_5_before) {
            if (uploadMsg_5_before == null) {
                return;
            }
            // Cancelled or data-less results start as null; OK with no data intent is taken as a
            // camera capture.
            Uri result = data == null || resultCode != RESULT_OK ? null
                    : data.getData();
            // The captured file is used only if the camera actually wrote it, and the media
            // scanner broadcast adds it to the gallery.
            if (result == null && data == null
                    && resultCode == RESULT_OK) {
                File cameraFile = new File(mCameraFilePath);
                if (cameraFile.exists()) {
                    result = Uri.fromFile(cameraFile);
                    // Broadcast to the media scanner that we have a new photo
                    // so it will be added into the gallery for the user.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            result));
                }
            } else if (result != null) {
                // A picked content Uri is replaced by the Uri parsed from the string
                // ImageFilePath.getPath returns for it.
                result = Uri.parse(ImageFilePath.getPath(this, result));
            }
            uploadMsg_5_before.onReceiveValue(result);
            uploadMsg_5_before = null;
        } else if (requestCode == FileChooseRequestCode_5_after) {
            if (uploadMsg_5_after == null) {
                return;
            }
            // OK with no data intent means the camera path; a missing file is answered with null
            // so the WebView is not left waiting.
            if (data == null && resultCode == RESULT_OK) {//通过相机添加
                File cameraFile = new File(mCameraFilePath);
                if (cameraFile.exists()) {
                    Uri imageUri = Uri.fromFile(cameraFile);
                    // Broadcast to the media scanner that we have a new photo
                    // so it will be added into the gallery for the user.
                    sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
                    uploadMsg_5_after.onReceiveValue(
                            new Uri[]{imageUri});
                    uploadMsg_5_after = null;
                } else {
                    uploadMsg_5_after.onReceiveValue(null);
                    uploadMsg_5_after = null;
                }
            } else {
                // parseResult gives null when the result is not RESULT_OK, which the page sees as
                // a cancelled upload.
                uploadMsg_5_after.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode,
                                data));
                uploadMsg_5_after = null;
            }
        }
    }
}
