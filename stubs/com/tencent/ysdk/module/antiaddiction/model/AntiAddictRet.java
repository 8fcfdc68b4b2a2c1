/*
 * Stand-in for the game SDK's anti-addiction notice: ret 0 is to be acted on; type says how
 * (0 nothing, 1 a dialog, 2 a dialog that signs out, 3 a web page), modal 1 signs out on close.
 */
package com.tencent.ysdk.module.antiaddiction.model;

public class AntiAddictRet {
    public int ret;
    public String ruleFamily;
    public int type;
    public int modal;
    public String title;
    public String content;
    public String url;
}
