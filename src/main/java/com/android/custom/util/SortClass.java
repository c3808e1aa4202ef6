/*
 * Orders maps of contact fields by their "sort" string, then by "pinyin". When neither sort value
 * is "0", sort values compare ascending. If either one is "0", the comparison is reversed: for "0"
 * against "5", "5".compareTo("0") is positive, so the "0" element sorts after the "5" element.
 */
package com.android.custom.util;

import com.android.util.MapUtil;

import java.util.Comparator;
import java.util.HashMap;

public class SortClass  implements Comparator    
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
        if(!"0".equals(beanSort) && !"0".equals(otherSort)){
             // This is a string comparison, so "10" orders before "9".
             sortResult = beanSort.compareTo(otherSort);
            if (sortResult == 0)
            {
                // Equal sort values fall back to ascending pinyin.
                return beanUserName.compareTo(otherUserName);
            }
            else
            {
                return sortResult;
            }
        }
        else{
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
