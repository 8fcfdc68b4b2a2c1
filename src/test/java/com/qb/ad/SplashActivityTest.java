/*
 * Robolectric tests that drive SplashActivity through its whole flow. The flow is privacy consent
 * kept in shared preferences, a permission request with code 18, a guest sign-in through YSDKApi,
 * an ad shown for duration seconds, and then a start of the main page named in the HZQB_TOACTIVITY
 * meta-data. The tests also cover anti-addiction notices that interrupt this flow. The helpers
 * build each stage: launch sets optional extras, launchAgreed presets consent, answerPermissions
 * takes over the sign-in listener, and waitFor polls in real time for work done off the main
 * thread. The static mAntiAddictExecuteState and the static YSDKApi fields are shared state
 * between launches.
 */
package com.qb.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * This is the main-page class name the tests write into the meta-data. startedPage compares
     * the class name of the started intent with it.
     */
    private static final String MAIN_PAGE = "android.app.Activity";

    @Before
    public void setUp() {
        // The flag is static, so it can outlive an activity and a test. Clearing it keeps an
        // earlier notice from silencing later notices or ads, as onlyFirstNoticeActsAndNoAdFollows
        // relies on.
        SplashActivity.mAntiAddictExecuteState = false;
    }

    /**
     * This is the file where the tests expect consent to be kept under IS_AGREE_PRIVACY. Values
     * written in one test stay there for every later launch in that test.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("qb_app_sp", Context.MODE_PRIVATE);
    }

    /**
     * A null argument leaves its extra out, so the activity falls back to its defaults (5 seconds
     * and toMainPage true, per the first test). setup() runs create, start and resume, so the
     * privacy dialog or the permission request has already happened when this returns.
     */
    private static ActivityController<SplashActivity> launch(Integer duration, Boolean toMainPage) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        if (duration != null) {
            intent.putExtra(SplashActivity.EXTRA_SPLASH_DURATION, duration);
        }
        if (toMainPage != null) {
            intent.putExtra(SplashActivity.EXTRA_TO_MAIN_PAGE, toMainPage);
        }
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    /** A later launch: consent was given before, so the permissions are requested at once. */
    private static SplashActivity launchAgreed(Integer duration, Boolean toMainPage) {
        // commit writes the value synchronously, so it is in place before the launch below reads
        // it.
        prefs().edit().putBoolean("IS_AGREE_PRIVACY", true).commit();
        return launch(duration, toMainPage).get();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, such as click follow-ups and the
        // sign-in answer that YSDKApi.login posts. It does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ad is created on a thread of the activity's own after a real second. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 50 times with real 100 ms sleeps, which is about 5 s. Each poll runs the
        // main looper so that work posted from the ad thread gets delivered. On timeout it returns
        // quietly and leaves the caller's assertion to fail.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    private static void showAd(SplashActivity activity) throws InterruptedException {
        // Answering code 18 starts the guest sign-in whatever the results are, and the ad follows
        // about a second later.
        activity.onRequestPermissionsResult(18, new String[0], new int[0]);
        waitFor(() -> activity.onAdShowed);
    }

    private static void setMainPage(String className) {
        // The whole application meta-data bundle is replaced, so the page name is the only entry
        // there.
        Bundle metaData = new Bundle();
        metaData.putString("HZQB_TOACTIVITY", className);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.qb.ad").applicationInfo.metaData = metaData;
    }

    private static String startedPage(SplashActivity activity) {
        // getNextStartedActivity consumes the intent it returns, so a second call yields the next
        // one or null.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The permission request is started too, before any page.
        return started == null || started.getComponent() == null ? null : started.getComponent().getClassName();
    }

    private static boolean logged(String message) {
        // Matches the log lines YSDKApi writes by prefix. ShadowLog keeps them until it is
        // cleared, which is why the looping tests clear it first.
        return ShadowLog.getLogsForTag("YSDKApi").stream().anyMatch(item -> item.msg.startsWith(message));
    }

    /**
     * ret 0 marks a notice to act on. content becomes the dialog message, and url is the page the
     * type 3 popup loads.
     */
    private static AntiAddictRet notice(int ret, int type, int modal) {
        AntiAddictRet notice = new AntiAddictRet();
        notice.ret = ret;
        notice.ruleFamily = "xg_guset";
        notice.type = type;
        notice.modal = modal;
        notice.content = "今日游戏时间已达上限";
        notice.url = "https://example.com/notice";
        return notice;
    }

    /** Answers the permission request; the test then answers the sign-in in place of the stand-in. */
    private static UserListener answerPermissions(SplashActivity activity) {
        // Besides sending the answer, this takes the listener the activity registered and clears
        // the static field. The guest answer that login posts then finds no listener, so only the
        // answer the test delivers arrives.
        activity.onRequestPermissionsResult(18, new String[0], new int[0]);
        UserListener listener = YSDKApi.userListener;
        YSDKApi.userListener = null;
        return listener;
    }

    private static void clickKnown() {
        // Presses the latest alert's positive button, which is the notice or refusal dialog, then
        // runs what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void launchIsFullScreenWithoutTitleReadsExtrasAndIgnoresBackAndHome() {
        // With consent preset there is no privacy dialog, and the extras 3 and false are read as
        // given.
        SplashActivity activity = launchAgreed(3, false);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue(YSDKApi.initialised);
        assertEquals(3, activity.duration);
        assertFalse(activity.toMainPage);
        // A true result means the key was consumed, so neither back nor home finishes the splash.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertFalse(activity.isFinishing());

        // Consent is still stored from launchAgreed, so this launch only checks the defaults that
        // apply when no extras are given.
        SplashActivity plain = launch(null, null).get();
        assertEquals(5, plain.duration);
        assertTrue(plain.toMainPage);
    }

    @Test
    public void agreeingToPrivacyIsKeptAndPermissionsAreRequested() {
        SplashActivity activity = launch(null, null).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // No permission is requested while consent is still missing.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(prefs().getBoolean("IS_AGREE_PRIVACY", false));
        assertEquals(18, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Consent is now kept, so a new launch shows no new dialog (the latest one is unchanged)
        // and requests permissions straight away.
        SplashActivity later = launch(null, null).get();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(18, shadowOf(later).getLastRequestedPermission().requestCode);
    }

    @Test
    public void refusingPrivacyClosesSplashWithoutRequest() {
        SplashActivity activity = launch(null, null).get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(prefs().getBoolean("IS_AGREE_PRIVACY", false));
    }

    @Test
    public void permissionAnswerSignsInOnlyForItsOwnCode() {
        SplashActivity activity = launchAgreed(null, null);
        // Any request code other than 18 only shows the no-permission toast and never signs in.
        activity.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals("没权限，广告不可执行", ShadowToast.getTextOfLatestToast());
        assertFalse(logged("login"));
        // Code 18 signs in even when its only permission comes back denied (-1).
        activity.onRequestPermissionsResult(18, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{-1});
        assertTrue(logged("login Guest"));
    }

    @Test
    public void adClosedAfterItsDurationOpensMainPage() throws InterruptedException {
        setMainPage(MAIN_PAGE);
        SplashActivity activity = launchAgreed(3, null);
        showAd(activity);
        // With duration 3, the close is posted 3000 ms after the ad shows. At 2900 ms nothing has
        // happened yet, and the last 100 ms reaches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MAIN_PAGE, startedPage(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adClosedWithoutMainPageOnlyClosesSplash() throws InterruptedException {
        setMainPage(MAIN_PAGE);
        // With toMainPage false, the close after 1 s finishes the splash without starting
        // anything, even though a main page is set.
        SplashActivity activity = launchAgreed(1, false);
        showAd(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertNull(startedPage(activity));
    }

    @Test
    public void adErrorOpensMainPage() throws InterruptedException {
        setMainPage(MAIN_PAGE);
        // Duration 0 makes the ad report an error instead of showing. The error path still opens
        // the main page, so the wait is on isFinishing, because onAdShowed never turns true.
        SplashActivity activity = launchAgreed(0, null);
        activity.onRequestPermissionsResult(18, new String[0], new int[0]);
        waitFor(activity::isFinishing);
        assertFalse(activity.onAdShowed);
        assertEquals(MAIN_PAGE, startedPage(activity));
    }

    @Test
    public void comingBackMovesOnOnlyAfterAdShowed() throws InterruptedException {
        setMainPage(MAIN_PAGE);
        prefs().edit().putBoolean("IS_AGREE_PRIVACY", true).commit();
        ActivityController<SplashActivity> controller = launch(null, null);
        SplashActivity activity = controller.get();
        // A full trip to the background and back before any ad leaves the splash where it is.
        controller.pause().stop().restart().start().resume();
        assertFalse(activity.isFinishing());

        showAd(activity);
        // Once the ad has shown, coming back through onRestart opens the main page and finishes
        // the splash.
        controller.pause().stop().restart();
        assertEquals(MAIN_PAGE, startedPage(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingOrUnknownMainPageShowsToast() {
        // null leaves the meta-data unset, and the other name matches no class. Both must end in
        // the not-found toast, no started page and a finished splash.
        for (String mainPage : new String[]{null, "com.qb.ad.NoSuchPage"}) {
            if (mainPage != null) {
                setMainPage(mainPage);
            }
            SplashActivity activity = launchAgreed(null, null);
            activity.startMain();
            assertEquals("找不到目标页面", ShadowToast.getTextOfLatestToast());
            assertNull(startedPage(activity));
            assertTrue(activity.isFinishing());
            // Clears the toasts so the second round checks only its own toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void realNameRefusalSignsOutAndCloses() {
        SplashActivity activity = launchAgreed(null, null);
        UserListener listener = answerPermissions(activity);
        UserLoginRet refused = new UserLoginRet();
        // ret 1 with flag 3000 is the failure this test treats as a real-name refusal. It gets a
        // dialog that cannot be cancelled, and sign-out waits for the button.
        refused.ret = 1;
        refused.flag = 3000;
        listener.OnLoginNotify(refused);
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        assertFalse(logged("logout"));
        clickKnown();
        assertTrue(logged("logout"));
        assertTrue(activity.isFinishing());

        // Any other failed sign-in closes the splash without a dialog.
        for (int ret : new int[]{1, -1}) {
            SplashActivity failed = launchAgreed(null, null);
            UserLoginRet answer = new UserLoginRet();
            answer.ret = ret;
            answerPermissions(failed).OnLoginNotify(answer);
            assertTrue(failed.isFinishing());
        }
    }

    @Test
    public void noticeTypesOneAndTwoCloseSplashAndOnlyTwoSignsOut() {
        // Type 1 arrives as a login limit and type 2 as a time limit. Logs are cleared each round
        // because a logout from round one would otherwise make round two pass.
        for (int type = 1; type <= 2; type++) {
            ShadowLog.clear();
            SplashActivity activity = launchAgreed(null, null);
            answerPermissions(activity);
            if (type == 1) {
                YSDKApi.antiAddictListener.onLoginLimitNotify(notice(0, type, 0));
            } else {
                YSDKApi.antiAddictListener.onTimeLimitNotify(notice(0, type, 0));
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("今日游戏时间已达上限", shadowOf(dialog).getMessage());
            assertFalse(shadowOf(dialog).isCancelable());
            assertTrue(logged("reportAntiAddictExecute type " + type));
            clickKnown();
            assertTrue(activity.isFinishing());
            assertEquals(type == 2, logged("logout"));
        }
    }

    @Test
    public void noticeTypeThreeShowsWebPopupThatSignsOutOnlyWhenModal() {
        // Type 3 opens a web popup for modal 0 and for modal 1. Its close button always finishes
        // the splash, but only modal 1 signs out.
        for (int modal = 0; modal <= 1; modal++) {
            ShadowLog.clear();
            SplashActivity activity = launchAgreed(null, null);
            answerPermissions(activity);
            YSDKApi.antiAddictListener.onTimeLimitNotify(notice(0, 3, modal));
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            WebView webView = popup.getContentView().findViewById(R.id.pop_window_webview);
            assertEquals("https://example.com/notice", shadowOf(webView).getLastLoadedUrl());
            assertTrue(logged("reportAntiAddictExecute type 3"));
            popup.getContentView().findViewById(R.id.pop_window_close).performClick();
            assertFalse(popup.isShowing());
            assertEquals(modal == 1, logged("logout"));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void noticeNotToActOnIsIgnored() {
        SplashActivity activity = launchAgreed(null, null);
        answerPermissions(activity);
        // With ret 1 the notice is ignored: the static flag stays clear and nothing is reported.
        YSDKApi.antiAddictListener.onLoginLimitNotify(notice(1, 1, 0));
        assertFalse(SplashActivity.mAntiAddictExecuteState);
        assertFalse(logged("reportAntiAddictExecute"));
    }

    @Test
    public void onlyFirstNoticeActsAndNoAdFollows() throws InterruptedException {
        SplashActivity activity = launchAgreed(null, null);
        activity.onRequestPermissionsResult(18, new String[0], new int[0]);
        // The first notice sets the static flag. The second notice is then ignored, so the latest
        // dialog is still the first one.
        YSDKApi.antiAddictListener.onLoginLimitNotify(notice(0, 1, 0));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        YSDKApi.antiAddictListener.onTimeLimitNotify(notice(0, 2, 0));
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
        idle();
        // Waits longer than the real second before the ad would be created, so a missing ad shows
        // that the notice suppressed it.
        Thread.sleep(1500);
        idle();
        assertFalse(activity.onAdShowed);

        // A later splash in the same process shows its ad again.
        SplashActivity later = launchAgreed(null, null);
        showAd(later);
        assertTrue(later.onAdShowed);
    }
}
