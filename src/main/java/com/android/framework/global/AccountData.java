package com.android.framework.global;

/**
 * The account entry that GlobalData holds under CommonTag.ACCOUNT_DATA.
 */
public class AccountData
{
    public AccountData()
    {
    }
}
