package com.android.custom.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音，用于排序：每个汉字换成其第一个读音（小写、无声调），其他字符不变。
 */
public class ChineseSpelling
{
    private static ChineseSpelling instance;

    private HanyuPinyinOutputFormat format;

    private ChineseSpelling()
    {
        format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static synchronized ChineseSpelling getInstance()
    {
        if (instance == null)
        {
            instance = new ChineseSpelling();
        }
        return instance;
    }

    public String getHanYuPinYin(String text)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray())
        {
            String[] spellings = null;
            try
            {
                spellings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            }
            catch (BadHanyuPinyinOutputFormatCombination e)
            {
                e.printStackTrace();
            }
            if (spellings != null && spellings.length > 0)
            {
                sb.append(spellings[0]);
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
