/*
 * Stand-in for the ad SDK, which can't be had here. It shows no ad, only answers as one would,
 * on the activity's main thread: shown at once, closed after duration seconds, or an error
 * when the duration cannot be shown. The ad id is not used.
 */
package com.qb.llbx.sdk;

import android.app.Activity;
import android.os.Handler;

import com.qb.llbx.listener.adapter.OnSplashAdInteractionListenerAdapter;

public class QBAdManager {
    private static final QBAdManager INSTANCE = new QBAdManager();

    public static QBAdManager getInstance() {
        return INSTANCE;
    }

    public void createSplashAd(Activity activity, int adId, int duration,
                               OnSplashAdInteractionListenerAdapter listener) {
        Handler handler = new Handler(activity.getMainLooper());
        if (duration <= 0) {
            handler.post(() -> listener.onError("splash duration must be at least 1 second: " + duration));
            return;
        }
        handler.post(listener::onAdShow);
        handler.postDelayed(listener::onAdDisappear, duration * 1000L);
    }
}
