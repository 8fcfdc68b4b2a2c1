/* Stand-in for the game SDK's platforms: only the guest sign-in is used. */
package com.tencent.ysdk.framework.common;

public enum ePlatform {
    Guest
}
