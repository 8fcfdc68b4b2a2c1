/* Stand-in for one of the game SDK's notices to the sign-in listener. */
package com.tencent.ysdk.module.user;

public class UserRelationRet {
    public String msg;
}
