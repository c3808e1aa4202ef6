/*
 * Uses the same ordering rule as SortClass. Elements are ordered by the "sort" string, ascending
 * when neither value is "0" and reversed when either is "0". Ties are broken by ascending
 * "pinyin".
 */
package com.android.custom.util;

import android.annotation.SuppressLint;

import com.android.util.MapUtil;

import java.util.Comparator;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class SortClassgroup implements Comparator
{

    public int compare(Object element1, Object element2)
    {
        HashMap<String, Object> bean = (HashMap<String, Object>)element1;
        HashMap<String, Object> otherBean = (HashMap<String, Object>)element2;
        String beanSort = MapUtil.getString(bean, "sort");
        String otherSort = MapUtil.getString(otherBean, "sort");
        
        String beanUserName= MapUtil.getString(bean, "pinyin");
        String otherUserName= MapUtil.getString(otherBean, "pinyin");
        int  sortResult;
        // When both sort values are "0", the reversed comparison gives 0, and pinyin decides the
        // order.
        if(!"0".equals(beanSort) && !"0".equals(otherSort)){
             sortResult = beanSort.compareTo(otherSort);
            if (sortResult == 0)
            {
                // Pinyin strings compare lexicographically, so "li" orders before "wang".
                return beanUserName.compareTo(otherUserName);
            }
            else
            {
                return sortResult;
            }
        }
        else{
             // Example: beanSort "3" against otherSort "0" gives "0".compareTo("3"), which is
             // negative, so the "3" element goes first.
             sortResult = otherSort.compareTo(beanSort);
            if (sortResult == 0)
            {
                return beanUserName.compareTo(otherUserName);
            }
            else
            {
                return sortResult;
            }
        }
    }
}
