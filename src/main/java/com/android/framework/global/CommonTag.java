/*
 * String keys shared across the framework. For example, ACCOUNT_DATA is the key under which
 * GlobalData holds its AccountData.
 */
package com.android.framework.global;

public class CommonTag
{
    public final static String GLOBAL_BUNDLE = "GLOBAL_BUNDLE";
    public final static String INTENT_PAGE = "intent_page";
    public final static String ACCOUNT_DATA = "accountData";
    public final static String BIND_TYPE = "bindType";
    public final static String SESSION_ID = "SESSION_ID";
    public final static String COOKIE = "Cookie";
}
