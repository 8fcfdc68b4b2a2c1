/*
 * Walks one successful start of the splash under Robolectric and prints each stage instead of
 * asserting anything. It names the main page in meta-data, launches through the package's launcher
 * intent, agrees to privacy, grants the requested permissions, waits for the ad and lets its
 * duration pass. It then reports which page was started. Each step reads what the step before left
 * behind, such as the latest dialog, the last permission request and the next started intent.
 */
package com.qb.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * The start: plays the phone and the user under Robolectric, nothing more. Its name keeps it out
 * of the default test run; README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // As an app embedding the splash does, the main page is named in the meta-data.
        Bundle metaData = new Bundle();
        metaData.putString("HZQB_TOACTIVITY", "android.app.Activity");
        // Uses the application's own package name, where SplashActivityTest uses a fixed one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        boolean fullScreen = (splash.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        System.out.println("Launched " + launcher.getComponent().getClassName() + ", full screen: " + fullScreen);

        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Privacy dialog: " + shadowOf(privacy).getTitle() + " / "
                + privacy.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " / "
                + privacy.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "; the user agrees");
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // This request exists only because the agree click above was processed by the idle call.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        System.out.println("Permission request " + request.requestCode + ": "
                + Arrays.toString(request.requestedPermissions) + "; the user grants them");
        // The new int array is filled with zeros, and PERMISSION_GRANTED is 0, so every requested
        // permission is answered as granted.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);

        // The splash creates its ad one real second after the guest sign-in.
        for (int i = 0; i < 50 && !splash.onAdShowed; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Ad shown: " + splash.onAdShowed + ", for " + splash.duration + " s");
        // The looper clock is paused, so advancing it by the full duration fires the delayed
        // close, which starts the main page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(splash.duration));
        Intent main = shadowOf(splash).getNextStartedActivity();
        System.out.println("Ad closed; page started: " + main.getComponent().getClassName());
        System.out.println("Splash finished: " + splash.isFinishing());
    }
}
