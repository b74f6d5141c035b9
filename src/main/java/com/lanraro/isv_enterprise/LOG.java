/*
 * Writes error-level log lines under one fixed tag for debugging.
 */
package com.lanraro.isv_enterprise;

import android.util.Log;

/**
 * 功能：开发辅助类
 */
public class LOG {

    public static void E(String printStr) {
        Log.e("WTEST", printStr);
    }

}
