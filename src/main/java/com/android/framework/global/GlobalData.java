/*
 * Holds a map of shared values that is seeded at construction with an AccountData under
 * CommonTag.ACCOUNT_DATA, which MyManager.getAccountData reads back and casts.
 */
package com.android.framework.global;

import java.util.HashMap;
import java.util.Map;

public class GlobalData
{
    private Map<String, Object> mData = new HashMap<String, Object>();
    
    public GlobalData()
    {
        putData(CommonTag.ACCOUNT_DATA, new AccountData());
    }
    
    public Object getData(String key)
    {
        return mData.get(key);
    }
    
    public Object putData(String key, Object data)
    {
        // Returns the value previously stored under the key, or null, as Map.put does. Putting a
        // new value under ACCOUNT_DATA replaces the account entry.
        return mData.put(key, data);
    }
}
