package com.android.custom.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 提醒时间的显示与解析。getDateTime写出的文字由getCalendarByInintData读回。
 */
public class TimeUtil
{
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    public static String getDateTime(Date date)
    {
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.getDefault()).format(date);
    }

    /**
     * Parses text written by getDateTime. Unparsable text gives the current time.
     */
    public static Calendar getCalendarByInintData(String initDateTime)
    {
        Calendar calendar = Calendar.getInstance();
        try
        {
            calendar.setTime(new SimpleDateFormat(DATE_TIME_PATTERN, Locale.getDefault()).parse(initDateTime));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * Now, in epoch milliseconds.
     */
    public static long getCurrentUtcTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * Epoch milliseconds as local yyyy-MM-dd HH:mm.
     */
    public static String utc2Time(long time)
    {
        return getDateTime(new Date(time));
    }
}
