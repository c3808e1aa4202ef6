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
        String isTop = MapUtil.getString(meetingBean,"topped");
        boolean beanTop = "Y".equals(MapUtil.getString(bean, "topped"));
        int flagfirst;
        // A topped element sorts before one that is not, whatever the sort keys are; two topped
        // elements compare by their sort keys like any other pair.
        if("Y".equals(isTop) != beanTop){
            return beanTop ? -1 : 1;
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
                // Both names are converted with getHanYuPinYin before they are compared.
                String sortKey = spelling.getHanYuPinYin(beanUserName);
                return sortKey.compareTo(spelling.getHanYuPinYin(meetingUserName));
            } else {
                return flagfirst;
            }
        }

    }
}
