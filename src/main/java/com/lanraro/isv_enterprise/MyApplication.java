/*
 * Keeps the running application in a static field set in onCreate, opens its private preferences
 * and records screen size and density in public fields. Other classes reach all of these through
 * getInstance, so before onCreate runs they see null or zeros.
 */
package com.lanraro.isv_enterprise;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * 功能：单例，全局变量获取
 */
public class MyApplication extends Application {

    /**
     * Assigned only in onCreate; getInstance returns null until then.
     */
    private static MyApplication instance;// 单例模式的实例对象

    public final String DefaultDomain = XNConstant.HOST;// 入口地址

    public SharedPreferences sharedPreferences;// 配置文件

    @Override
    public void onCreate() {
        super.onCreate();

        // 初始化
        instance = this;

        // SharedPreferencesUtils reads and writes through this field, so it must be set before any
        // of those calls.
        sharedPreferences = getSharedPreferences("SystemSetup", Context.MODE_PRIVATE);

        getScreenInfo();

    }

    /**
     * Description   获取屏幕尺寸与密度
     */
    private void getScreenInfo() {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        ScreenWidthPX = metrics.widthPixels; // 像素宽
        ScreenHeightPX = metrics.heightPixels; // 像素高
        ScreenDensity = metrics.density; // 像素密度
        ScreenDensityDPI = metrics.densityDpi; // dpi密度
        // Dp is pixels over density, computed in double and truncated, e.g. 1080 px at density 3.0
        // gives 360 dp.
        ScreenWidthDP = (int) (ScreenWidthPX * 1.0 / ScreenDensity); // dp宽
        ScreenHeightDP = (int) (ScreenHeightPX * 1.0 / ScreenDensity); // dp高
    }

    public int ScreenWidthPX, ScreenHeightPX, ScreenDensityDPI;

    public float ScreenDensity;

    public int ScreenWidthDP, ScreenHeightDP;

    /**
     * Description   获取单例模式的实例对象
     */
    public static MyApplication getInstance() {
        return instance;
    }

}
