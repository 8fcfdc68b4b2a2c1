/*
 * Stand-in for the game SDK's sign-in and anti-addiction service, which can't be had here. It
 * signs every guest in once initialised, logs what it is told, and keeps the listeners it is
 * handed, so that a test can deliver what the real service would send.
 */
package com.tencent.ysdk.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

public class YSDKApi {
    private static final String TAG = "YSDKApi";
    public static boolean initialised;
    public static UserListener userListener;
    public static AntiAddictListener antiAddictListener;

    public static void init() {
        initialised = true;
    }

    public static void login(ePlatform platform) {
        Log.d(TAG, "login " + platform);
        // The answer comes later, on the main thread, to the listener set by then.
        new Handler(Looper.getMainLooper()).post(() -> {
            UserLoginRet ret = new UserLoginRet();
            ret.ret = initialised ? 0 : -1;
            if (userListener != null) {
                userListener.OnLoginNotify(ret);
            }
        });
    }

    public static void logout() {
        Log.d(TAG, "logout");
    }

    public static void setUserListener(UserListener listener) {
        userListener = listener;
    }

    public static void setAntiAddictListener(AntiAddictListener listener) {
        antiAddictListener = listener;
    }

    public static void reportAntiAddictExecute(AntiAddictRet ret, long time) {
        Log.d(TAG, "reportAntiAddictExecute type " + ret.type + " at " + time);
    }
}
