/* Stand-in for the game SDK's sign-in listener. */
package com.tencent.ysdk.module.user;

public interface UserListener {
    void OnWakeupNotify(WakeupRet ret);

    void OnLoginNotify(UserLoginRet ret);

    void OnRelationNotify(UserRelationRet ret);
}
