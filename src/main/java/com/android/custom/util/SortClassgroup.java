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
        // Both elements must be HashMaps. "sort" values are compared as strings, so "10" sorts
        // before "9".
        HashMap<String, Object> bean = (HashMap<String, Object>)element1;
        HashMap<String, Object> meetingBean = (HashMap<String, Object>)element2;
        String beanSort = MapUtil.getString(bean, "sort");
        String meetingSort = MapUtil.getString(meetingBean, "sort");
        
        String beanUserName= MapUtil.getString(bean, "pinyin");
        String meetingUserName= MapUtil.getString(meetingBean, "pinyin");
        int  flagfirst;
        // Ascending by sort when neither is "0", then by "pinyin" on a tie.
        if(!"0".equals(beanSort) && !"0".equals(meetingSort)){
             flagfirst = beanSort.compareTo(meetingSort);
            if (flagfirst == 0)
            {
                return beanUserName.compareTo(meetingUserName);
            }
            else
            {
                return flagfirst;
            }
        }
        else{
             // If either sort is "0", the order is reversed, so a "0" entry follows one with "3".
             flagfirst = meetingSort.compareTo(beanSort);
            if (flagfirst == 0)
            {
                return beanUserName.compareTo(meetingUserName);
            }
            else
            {
                return flagfirst;
            }
        }
    }
}
