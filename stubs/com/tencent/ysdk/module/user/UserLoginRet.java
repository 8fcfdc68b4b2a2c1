/* Stand-in for the game SDK's sign-in answer: ret 0 is success, flag says why it failed. */
package com.tencent.ysdk.module.user;

public class UserLoginRet {
    public int ret;
    public int flag;
}
