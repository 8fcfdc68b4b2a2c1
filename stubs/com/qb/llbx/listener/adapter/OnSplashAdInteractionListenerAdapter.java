/* Stand-in for the ad SDK's splash listener: each callback does nothing until overridden. */
package com.qb.llbx.listener.adapter;

public class OnSplashAdInteractionListenerAdapter {
    public void onAdShow() {
    }

    public void onError(String msg) {
    }

    public void onAdDisappear() {
    }
}
