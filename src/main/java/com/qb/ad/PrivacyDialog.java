/*
 * Shows the privacy-consent prompt as an alert dialog that cannot be cancelled and reports the
 * user's choice through CallBack. The caller must open it with show(FragmentManager, CallBack),
 * which stores the callback and turns off cancelling before the fragment is shown. onCreateDialog
 * then builds an AlertDialog whose two buttons each call onAgree: true for agree and false for
 * refuse. The alert then closes itself.
 */
package com.qb.ad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * 隐私政策弹窗：同意或不同意后关闭，并把选择交给回调
 */
public class PrivacyDialog extends DialogFragment {

    /**
     * Receives one call per button press, so the receiver alone decides what agreeing or refusing
     * leads to.
     */
    public interface CallBack {
        void onAgree(boolean isAgree);
    }

    private CallBack callBack;

    /**
     * The callback is stored before the dialog is shown, so it is already set by the time a button
     * can be pressed.
     */
    public void show(FragmentManager manager, CallBack callBack) {
        this.callBack = callBack;
        // Like the activity's other dialogs it cannot be cancelled, so the user has to choose.
        setCancelable(false);
        show(manager, "PrivacyDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("用户协议与隐私政策");
        builder.setMessage("欢迎使用！我们会按照隐私政策收集和使用您的设备信息、位置信息和存储权限，用于登录、防沉迷和广告服务。请您阅读并同意后继续使用。");
        builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callBack.onAgree(true);
            }
        });
        builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callBack.onAgree(false);
            }
        });
        return builder.create();
    }
}
