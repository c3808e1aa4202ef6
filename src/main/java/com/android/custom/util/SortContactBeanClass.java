package com.android.custom.util;

import com.android.util.MapUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SortContactBeanClass implements Comparator {


    public int compare(Object element1, Object element2) {
        Map<String, Object> bean = (HashMap<String, Object>) element1;
        Map<String, Object> otherBean = (HashMap<String, Object>) element2;
        String beanSort = MapUtil.getString(bean, "sort");
        String otherSort = MapUtil.getString(otherBean, "sort");

        String beanUserName = MapUtil.getString(bean, "pinyin");
        String otherUserName = MapUtil.getString(otherBean, "pinyin");
        String otherTop = MapUtil.getString(otherBean,"topped");
        boolean beanTop = "Y".equals(MapUtil.getString(bean, "topped"));
        int sortResult;
        // A topped element sorts before one that is not, whatever the sort keys are; two topped
        // elements compare by their sort keys like any other pair.
        if("Y".equals(otherTop) != beanTop){
            return beanTop ? -1 : 1;
        }
        if (!"0".equals(beanSort) && !"0".equals(otherSort)) {
            sortResult = beanSort.compareTo(otherSort);
            if (sortResult == 0) {
                return beanUserName.compareTo(otherUserName);
            } else {
                return sortResult;
            }
        } else {
            // Both branches sort ascending by "sort".
            sortResult = beanSort.compareTo(otherSort);
            if (sortResult == 0) {
                //比较的时候，使用昵称的汉语拼音
                ChineseSpelling spelling = ChineseSpelling.getInstance();
                // Both names are converted with getHanYuPinYin before they are compared.
                String sortKey = spelling.getHanYuPinYin(beanUserName);
                return sortKey.compareTo(spelling.getHanYuPinYin(otherUserName));
            } else {
                return sortResult;
            }
        }

    }
}
