package com.android.custom.util;

import com.android.util.MapUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SortContactBeanClass implements Comparator {


    public int compare(Object element1, Object element2) {
        Map<String, Object> bean = (HashMap<String, Object>) element1;
        Map<String, Object> meetingBean = (HashMap<String, Object>) element2;
        String beanSort = MapUtil.getString(bean, "sort");
        String meetingSort = MapUtil.getString(meetingBean, "sort");

        String beanUserName = MapUtil.getString(bean, "pinyin");
        String meetingUserName = MapUtil.getString(meetingBean, "pinyin");
        // Only the second element's "topped" is read.
        String isTop = MapUtil.getString(meetingBean,"topped");
        int flagfirst;
        // A topped second element makes the first sort after it, whatever the sort keys are.
        if("Y".equals(isTop)){
            return 1;
        }
        if (!"0".equals(beanSort) && !"0".equals(meetingSort)) {
            flagfirst = beanSort.compareTo(meetingSort);
            if (flagfirst == 0) {
                return beanUserName.compareTo(meetingUserName);
            } else {
                return flagfirst;
            }
        } else {
            // Both branches sort ascending by "sort".
            flagfirst = beanSort.compareTo(meetingSort);
            if (flagfirst == 0) {
                //比较的时候，使用昵称的汉语拼音
                com.android.custom.util.ChineseSpelling spelling = com.android.custom.util.ChineseSpelling.getInstance();
                // Only the first name is converted with getHanYuPinYin; the second is compared as
                // stored.
                String sortKey = spelling.getHanYuPinYin(beanUserName);
                return sortKey.compareTo(meetingUserName);
            } else {
                return flagfirst;
            }
        }

    }
}
