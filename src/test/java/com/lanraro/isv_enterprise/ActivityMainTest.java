package com.lanraro.isv_enterprise;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Activity_Main's jobs, through the activity as Robolectric builds it from the real manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    private static String text(int resId) {
        return MyApplication.getInstance().getString(resId);
    }

    @Test
    public void resumeWithoutNetworkToastsNetworkNo() {
        MyApplication app = MyApplication.getInstance();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(Activity_Main.class).setup();
        assertTrue(ShadowToast.showedToast(text(R.string.network_no)));
    }
}
