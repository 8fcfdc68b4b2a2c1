/*
 * Shows a full-screen splash ad once the user has accepted a privacy prompt, been asked for
 * permissions and signed in as a guest through YSDK, then optionally opens a target activity named
 * in the manifest metadata. Control runs from onCreate to init, through the optional privacy
 * dialog, to checkPermission, onRequestPermissionsResult and createSplashAd, which registers the
 * anti-addiction and user listeners. A successful login starts a background thread that waits one
 * second and then asks QBAdManager for the ad. A notice shown by executeInstruction sets the
 * static mAntiAddictExecuteState flag, which blocks the ad, and closing the notice ends the
 * activity. The activity also finishes on ad error, when the ad disappears, on a failed login, or
 * when it restarts after the ad was shown.
 */
package com.qb.ad;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.qb.llbx.listener.adapter.OnSplashAdInteractionListenerAdapter;
import com.qb.llbx.sdk.QBAdManager;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.lang.ref.WeakReference;

/**
 * The ad callbacks read and write the instance fields below. sActivityRef and
 * mAntiAddictExecuteState are static, so every instance in the process shares them.
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * 是否跳转主页面的标记
     */
    public static final String EXTRA_TO_MAIN_PAGE = "extra_to_main_page";
    /**
     * 指定开屏广告展示时长
     */
    public static final String EXTRA_SPLASH_DURATION = "extra_splash_duration";

    private static final String TAG = "SplashActivity";
    /**
     * onRequestPermissionsResult matches this code. Results that carry any other code only show a
     * toast.
     */
    private static final int REQUEST_CODE = 18;
    /**
     * All six entries are requested in one call, and the result is not checked entry by entry.
     */
    private static String[] PERMISSION =
            new String[]{
                    Manifest.permission.INTERNET,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS
            };
    /**
     * Each onCreate overwrites this, so it points at the most recently created splash.
     * executeInstruction case 3 inflates its popup through it.
     */
    public static WeakReference<Activity> sActivityRef;
    /**
     * Display length handed to QBAdManager.createSplashAd. init replaces it with
     * EXTRA_SPLASH_DURATION, or 5 when that extra is absent.
     */
    int duration = 5;
    /**
     * Read by every exit path (onRestart, onError, onAdDisappear) to decide whether startMain runs
     * before finish.
     */
    boolean toMainPage = true;
    /**
     * Becomes true only in the onAdShow callback. Until then, onRestart leaves the activity open.
     */
    boolean onAdShowed = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the default back handling that would finish the
        // activity never runs. All other keys fall through to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before anything else, so an anti-addiction popup from this launch inflates
        // against this activity.
        sActivityRef = new WeakReference<>(this);
        // The flag is static, so without this reset a notice from an earlier splash in the same
        // process would still block the ad.
        mAntiAddictExecuteState = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The framework throws if a window feature is requested after content is added, so this
        // call must stay before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        // YSDK is initialised here, before init() can reach createSplashAd and its login call.
        YSDKApi.init();

        init();
    }

    private void init() {
        duration = getIntent().getIntExtra(EXTRA_SPLASH_DURATION, 5);
        toMainPage = getIntent().getBooleanExtra(EXTRA_TO_MAIN_PAGE, true);
        SharedPreferences sharedPreferences = getSharedPreferences("qb_app_sp", Context.MODE_PRIVATE);
        // Consent is stored as IS_AGREE_PRIVACY in the qb_app_sp preferences. Once it is true,
        // later launches skip the dialog and go straight to the permission request.
        if (sharedPreferences.getBoolean("IS_AGREE_PRIVACY", false)) {
            checkPermission();
        } else {
            PrivacyDialog dialog = new PrivacyDialog();
            dialog.show(getSupportFragmentManager(), new PrivacyDialog.CallBack() {
                @Override
                public void onAgree(boolean isAgree) {
                    if (isAgree) {
                        // The consent is persisted before permissions are requested, so an
                        // accepted prompt is not shown again even if this launch ends early.
                        sharedPreferences.edit().putBoolean("IS_AGREE_PRIVACY", true).apply();
                        checkPermission();
                    } else {
                        // Declining closes the splash with no permission request and no ad. The
                        // flag stays false, so the next launch asks again.
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the flag added in onCreate before the window is torn down.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("QB_tag", "onRestart : onAdShowed : " + onAdShowed + "; toMainPage:" + toMainPage);
        // onRestart runs when the activity comes back after being stopped. Before the ad has
        // shown, that changes nothing.
        if (!onAdShowed) {
            return;
        }

        // After the ad has shown, coming back takes the same exit as onAdDisappear: open the main
        // page if requested, then finish.
        if (toMainPage) {
            startMain();
        }
        finish();
    }

    /**
     * 请求所需权限
     */
    private void checkPermission() {

        ActivityCompat.requestPermissions(this, PERMISSION, REQUEST_CODE);
    }

    /**
     * 权限回调
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any result with this request code moves on to the ad, whether granted or denied, because
        // grantResults is never read.
        if (requestCode == REQUEST_CODE) {
            createSplashAd();
        } else {
            Toast.makeText(this, "没权限，广告不可执行", Toast.LENGTH_SHORT).show();
        }
    }

    private void createSplashAd() {
        // The outcome of this guest login is handled by the UserListener registered further down
        // in this method.
        YSDKApi.login(ePlatform.Guest);
        YSDKApi.setAntiAddictListener(new AntiAddictListener() {
            @Override
            public void onLoginLimitNotify(AntiAddictRet antiAddictRet) {
                Log.d("ret==", antiAddictRet.toString());
                // Only a result whose ret is 0 reaches executeInstruction. Every other ret is
                // logged and ignored.
                if (antiAddictRet.ret == 0) {
                    Log.d("ruleFamily==", antiAddictRet.ruleFamily + "");
                    switch (antiAddictRet.ruleFamily) {
                        case "xg_work_tip":
                        case "xg_work_noplay":
                        case "xg_holiday_tip":
                        case "xg_holiday_noplay":
                        case "xg_alltime_noplaytime":
                        case "xg_guset":
                            break;
                        default:
                            break;
                    }
                    executeInstruction(antiAddictRet);
                }
            }

            @Override
            public void onTimeLimitNotify(AntiAddictRet antiAddictRet) {
                Log.d("ret==", antiAddictRet.toString());
                // Same handling as onLoginLimitNotify. Both callbacks funnel into
                // executeInstruction, whose flag lets only the first notice through.
                if (antiAddictRet.ret == 0) {
                    Log.d("ruleFamily1==", antiAddictRet.ruleFamily + "");
                    switch (antiAddictRet.ruleFamily) {
                        case "xg_work_tip":
                        case "xg_work_noplay":
                        case "xg_holiday_tip":
                        case "xg_holiday_noplay":
                        case "xg_alltime_noplaytime":
                        case "xg_guset":
                            break;
                        default:
                            break;
                    }

                    executeInstruction(antiAddictRet);

                }
            }
        });
        YSDKApi.setUserListener(new UserListener() {
            @Override
            public void OnWakeupNotify(WakeupRet ret) {
                Log.d("SplashActivity==1", ret.msg + "");
            }

            @Override
            public void OnLoginNotify(UserLoginRet ret) {
                Log.d("SplashActivity==", ret.toString());
                // ret 0 is a successful login and leads to the ad. ret 1 and every other value end
                // the splash, as the branches below show.
                if (ret.ret == 0) {
                    Log.d("SplashActivity==", ret.toString());
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // The one-second wait lets an anti-addiction notice arriving in
                                // that time set the flag checked next. An interrupt ends the
                                // thread without an ad.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }

                            if (mAntiAddictExecuteState) {
                                return;
                            }
                            // The call runs on this background thread. Its three callbacks drive
                            // the rest of the activity's life: onAdShow arms onRestart, and
                            // onError and onAdDisappear end the splash.
                            QBAdManager.getInstance().createSplashAd(SplashActivity.this,
                                    -1,
                                    duration,
                                    new OnSplashAdInteractionListenerAdapter() {
                                        @Override
                                        public void onAdShow() {
                                            Log.e("QB_tag", "callback onAdShow");
                                            onAdShowed = true;
                                        }

                                        @Override
                                        public void onError(String msg) {
                                            if (toMainPage) {
                                                startMain();
                                            }
                                            finish();
                                        }

                                        @Override
                                        public void onAdDisappear() {
                                            Log.e("QB_tag", "callback onAdDisappear");
                                            if (toMainPage) {
                                                startMain();
                                            }
                                            finish();
                                        }
                                    });

                        }
                    });
                    thread.start();
                } else if (ret.ret == 1) {
                    // With ret 1 and flag 3000, a dialog is shown that logs out and closes. Any
                    // other flag closes at once.
                    if (ret.flag == 3000) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                        builder.setTitle("提示");
                        builder.setMessage("根据国家防沉迷通知的相关要求和腾讯最新强化的防沉迷策略 ，所有用户必须使用真实有效身份信息进行实名认证，建议您完成实名认证再登录进行游戏");
                        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                YSDKApi.logout();
                                finish();
                            }
                        });
                        // Because the dialog cannot be cancelled, only its button dismisses it, so
                        // logout always runs before finish.
                        builder.setCancelable(false);
                        builder.show();
                    } else {
                        finish();
                    }
                } else {
                    // Any other failed sign-in closes the splash too, as no ad follows it.
                    finish();
                }
            }

            @Override
            public void OnRelationNotify(UserRelationRet userRelationRet) {
                Log.d("SplashActivity==2", userRelationRet.msg + "");
            }
        });

    }

    /**
     * Looks up the target class name from metadata and loads it with Class.forName. A missing name
     * or an unknown class shows a toast instead of navigating. Either way the activity finishes.
     */
    final void startMain() {

        Class toClazz = null;
        String toActivity = getToActivity();
        try {
            if (toActivity != null) {
                toClazz = Class.forName(toActivity);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (null != toClazz) {
            startActivity(new Intent(this, toClazz));
        } else {
            Toast.makeText(this, "找不到目标页面", Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    private String getToActivity() {
        try {
            // When the manifest has no meta-data, metaData is null. The broad catch covers that
            // case and a missing package, and both end in a null return.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString("HZQB_TOACTIVITY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reset in onCreate, so it holds for one splash. Once any instruction has been shown, later
     * instructions are ignored and no splash ad is created after the login.
     */
    public static boolean mAntiAddictExecuteState = false;

    /**
     * Type 0 does nothing, and types other than 1 to 3 fall through every case untouched. Types 1
     * to 3 show a notice only while the flag is unset. Each one sets the flag, shows a dialog or
     * popup whose close finishes the activity, and reports the execution with the current time.
     * Only case 3 reads modal.
     */
    public void executeInstruction(AntiAddictRet antiAddictRet) {
        int modal = antiAddictRet.modal;
        Log.d("type==", antiAddictRet.type + "");
        switch (antiAddictRet.type) {
            case 0:
                break;
            //弹窗提示，关闭后结束当前页面
            case 1:
                if (mAntiAddictExecuteState) {
                    break;
                }
                // The flag is set before the dialog appears, so a second notice from the other
                // callback is skipped and the pending ad thread returns without an ad.
                mAntiAddictExecuteState = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                builder.setTitle(antiAddictRet.title);
                builder.setMessage(antiAddictRet.content);
                builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.setCancelable(false);
                builder.show();
                YSDKApi.reportAntiAddictExecute(antiAddictRet,
                        System.currentTimeMillis());
                break;
            //弹窗提示，关闭后登出并结束当前页面
            case 2:
                if (mAntiAddictExecuteState) {
                    break;
                }
                // Unlike case 1, closing this dialog also logs the user out before finishing.
                mAntiAddictExecuteState = true;
                AlertDialog.Builder builder2 = new AlertDialog.Builder(SplashActivity.this);
                builder2.setTitle(antiAddictRet.title);
                builder2.setMessage(antiAddictRet.content);
                builder2.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        YSDKApi.logout();
                        finish();
                    }
                });
                builder2.setCancelable(false);
                builder2.show();
                YSDKApi.reportAntiAddictExecute(antiAddictRet,
                        System.currentTimeMillis());
                break;
            //打开webview弹窗用于防沉迷处理，关闭时按modal决定是否登出
            case 3:
                if (mAntiAddictExecuteState) {
                    break;
                }
                mAntiAddictExecuteState=true;
                // The popup is inflated from the activity held in the static reference, which is
                // the activity of the latest onCreate.
                View view = View.inflate(sActivityRef.get(), R.layout.pop_window_web_layout, null);
                WebView webView = view.findViewById(R.id.pop_window_webview);
                WebSettings webSettings = webView.getSettings();
                // JavaScript is enabled because the notice page is loaded from the URL the result
                // supplies.
                webSettings.setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl(antiAddictRet.url);
                // The popup has a fixed size of 1000 by 1000 pixels on every screen.
                final PopupWindow popupWindow = new PopupWindow(view, 1000, 1000);
                popupWindow.setTouchable(true);
                // Touches outside the popup do not dismiss it, so the close button is the way out.
                popupWindow.setOutsideTouchable(false);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                Button btn = view.findViewById(R.id.pop_window_close);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only modal 1 logs out on close. The popup is dismissed and, as no ad
                        // follows a notice, the splash closes.
                        if (modal == 1) {
                            YSDKApi.logout();
                        }
                        popupWindow.dismiss();
                        finish();
                    }
                });
                // Reporting follows the show in every case, so a report is only made once a notice
                // is actually on screen.
                popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                YSDKApi.reportAntiAddictExecute(antiAddictRet,
                        System.currentTimeMillis());
                break;
        }
    }
}
