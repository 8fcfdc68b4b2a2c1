/* Stand-in for one of the game SDK's notices to the sign-in listener. */
package com.tencent.ysdk.module.user;

public class WakeupRet {
    public String msg;
}
