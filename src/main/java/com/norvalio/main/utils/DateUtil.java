/*
 * Parses, formats and shifts java.util.Date values with SimpleDateFormat and Commons Lang
 * DateUtils, in the JVM default time zone except for the string day-difference and ISO 8601
 * helpers, which use UTC. Several helpers build on one another: getTwoDay(Date, Date) formats to
 * yyyy-MM-dd and delegates to the string version, and endOfDay derives from tomorrowZeroHour.
 * getToday, getWeekDateFirst and getBetweenDay each drop the time part by formatting and
 * re-parsing with ymd. Most failures are caught and turned into fallback values instead of being
 * thrown.
 */
package com.norvalio.main.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtil
{
    static Logger logger = LoggerFactory.getLogger(DateUtil.class);

    public static final String sdf = "yyyy-MM-dd HH:mm:ss";
    public static final String ymdhm = "yyyy-MM-dd HH:mm";
    public static final String ymdh = "yyyy-MM-dd HH";
    public static final String ymd = "yyyy-MM-dd";
    public static final String ymd_plat = "yyyyMMdd";
    public static final String ym = "yyyy-MM";
    public static final String y = "yyyy";
    public static final String ymdhmsms = "yyyyMMddHHmmssSSS";
    public static final String ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    public final static SimpleDateFormat ymdFormat = new SimpleDateFormat(ymd);

    public static Date parseDate(String text)
    {
        
        if (StringUtils.isEmpty(text)) {
            return new Date();
        }

        // Any 'T' or 'Z' becomes a space, so an ISO form like yyyy-MM-ddTHH:mm:ssZ reduces to the
        // sdf layout; a trailing offset is lost and the text is read in the default zone.
        text = text.replaceAll("[TZ]", " ");
        
        // Only one prefix is used, the longest that fits: 19 characters for seconds, 16 for
        // minutes, 10 for the day; text shorter than 10 yields null.
        if(text.length()>= 19) {
            return parseDate(text.substring(0, 19), sdf);
        }
        else if(text.length() >= 16) {
            return parseDate(text.substring(0, 16), ymdhm);
        }
        else if (text.length() >= 10) {
            return parseDate(text.substring(0, 10), ymd);
        }
       else
        {
            return null;
        }
    }

    public static Date parseDate(String text, String format)
    {

        if(StringUtils.isEmpty(text)) {
            return null; 
        }

        // A parse failure is logged and the current time is returned instead of null.
        Date date = new Date();
        try {
            date = new SimpleDateFormat(format).parse(text);
        } catch (ParseException e) {
            logger.error("", e);
        }
        return date;
    }

    public static String formatDate(Date date, String format)
    {

        // A null date gives this fixed string whatever format was requested.
        return (date == null) ? "1970-01-01 00:00:00" : new SimpleDateFormat(format).format(date);
    }

    public static Date tomorrowZeroHour()
    {

        return tomorrowZeroHour(new Date());
    }

    public static Date tomorrowZeroHour(Date date)
    {

        // Adds one day, then truncates to midnight in the default zone.
        return DateUtils.truncate(DateUtils.addDays(date, 1), Calendar.DATE);
    }

    public static Date endOfDay(Date date)
    {

        // One second before the next midnight, i.e. 23:59:59.000 of the given day.
        return DateUtils.addSeconds(tomorrowZeroHour(date), -1);
    }

    public static Date setTimeOfDate(Date date, int hour24, int minute, int second)
    {

        Calendar c = Calendar.getInstance();
        // Non-lenient, so an out-of-range value such as hour 24 makes getTime() throw
        // IllegalArgumentException; milliseconds are kept from the input.
        c.setLenient(false);
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, hour24);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        return c.getTime();
    }

    public static Date addDays(Date date, int days)
    {

        return DateUtils.addDays(date, days);
    }

    public static Date strToDate(String strDate) {
        if(strDate == null) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(ymd);
        ParsePosition pos = new ParsePosition(0);
        // The ParsePosition overload returns null rather than throwing when the text does not
        // start with a yyyy-MM-dd date; trailing text is ignored.
        return formatter.parse(strDate, pos);
    }

    /*  
     * 获取两个日期之间的天数
     * end - start = days
     *
     * @param end 字符串日期
     * @param start 字符串日期
     * @return 天数
     */

    public static String getTwoDay(String end, String start) {
        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");  
        // Both dates are read as UTC midnights, so daylight-saving shifts cannot make a day 23 or
        // 25 hours long and skew the division.
        myFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        long day = 0; 
        try {  
            Date endDate= myFormatter.parse(end);
            Date startdate = myFormatter.parse(start);
            // Integer division truncates; an end three days after start gives "3", and an end
            // before start gives a negative count.
            day = (endDate.getTime() - startdate.getTime()) / (24 * 60 * 60 * 1000);   
        } catch (Exception e) {  
            // Unparseable or null input gives an empty string.
            return "";
        }  
        return day+"";
    }

    /**
     * 获取两个日期的间距天数 end - start
     * @param start 开始时间
     * @param end 结束时间
     * @return 天数
     */
    public static Integer getTwoDay(Date start, Date end) {
        try {
            String startDateStr = formatDate(start, ymd);
            String endDateStr = formatDate(end, ymd);
            String dayStr = getTwoDay(endDateStr, startDateStr);

            // An empty result from the string version makes parseInt throw, which falls back to 0;
            // a null date formats as the 1970 fallback string, whose date prefix still parses.
            return Integer.parseInt(dayStr);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 日期转换为Y-M格式（星期）
     * @param ymd yyyy-MM-dd
     * @return yyyy-M
     */
    public static String ymdToYW(String ymd) {
        try {
            Date date = new SimpleDateFormat(DateUtil.ymd).parse(ymd);
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.setTime(date);
            int week = calendar.get(Calendar.WEEK_OF_YEAR);
            // 第一周，需要特殊处理
            if (week == 1 && calendar.get(Calendar.MONTH) == 11) {
                // The addition runs before the concatenation, so the year is incremented
                // numerically: a late-December date counted as week 1 is reported as week 1 of the
                // next year.
                return Integer.parseInt(ymd.substring(0,4))+1 + "-" + "1";
            }

            return ymd.substring(0,4) + "-" + calendar.get(Calendar.WEEK_OF_YEAR);
        } catch (Exception e) {
            // Fallback for unparseable or null input.
            return "2000-1";
        }
    }

    public static Date getToday() {
        try {
            SimpleDateFormat format = new SimpleDateFormat(ymd);
            // Formatting then re-parsing drops the time part, giving today's midnight in the
            // default zone.
            return format.parse(format.format(new Date()));
        } catch (Exception e) {
            return new Date();
        }
    }

    /**
     * 获取指定日期的x年-第x周的星期x
     * @param date 日期
     * @param week 第x周
     * @param day 星期x
     * @return 指定日期
     */
    public static Date getWeekDateFirst(Date date, Integer week, Integer day) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(ymd);
            Date dayStart = format.parse(format.format(date));
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.setTime(dayStart);
            // DAY_OF_WEEK is Sunday=1 to Saturday=7 regardless of setFirstDayOfWeek, so it is
            // turned into Monday=1 to Sunday=7: a Sunday belongs to the week of the Monday before.
            int weekDay = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            // Offsets from the date's own weekday: for a Thursday (weekDay 4), week 0 and day 1
            // give -3 days, the Monday of that week; week 1 and day 3 give the Wednesday of the
            // following week.
            return addDays(dayStart, week*7 + day - weekDay);
        } catch (Exception e) {
            return new Date();
        }
    }

    /**
     * 获取（startDate，endDate）时间区间
     * @param startDate 开始时间
     * @param endDate 结束时间
     * If startDate = endDate,return List(startDate)
     * If endDate < startDate, return List()
     * @return 日期List
     */
    public static List<Date> getBetweenDay(Date startDate, Date endDate) {
        List<Date> list = new ArrayList();
        if (startDate == null || endDate == null) {
            return new ArrayList<>();
        }

        // Ordering is checked on the raw timestamps, before both dates are truncated to midnight.
        if (startDate.getTime() > endDate.getTime()) {
            return list;
        }

        try {
            SimpleDateFormat format = new SimpleDateFormat(ymd);
            Date start = format.parse(format.format(startDate));
            Date end = format.parse(format.format(endDate));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            list.add(start);
            Integer i = 1;
            // The end day itself is left out unless it equals the start: a Monday start and
            // Thursday end give Monday, Tuesday and Wednesday.
            while (addDays(start, i).getTime() < end.getTime()) {
                list.add(addDays(start, i));
                i++;
            }

            return list;
        } catch (Exception e) {
            return list;
        }
    }

    public static String parseDate(Long dateLong) {
        // Formats epoch milliseconds in the default zone; a null argument fails on unboxing.
        Date date = new Date(dateLong);
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdFormat.format(date);
    }

    /**
     * 获取当前日期
     * @param offsetHour 偏差小时数
     * @return iso8601
     */
    public static String getIso8601(Integer offsetHour) {
        SimpleDateFormat sdf = new SimpleDateFormat(ISO8601);
        // With the UTC zone the XXX pattern writes the offset as Z.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Shifts the current time by offsetHour hours, so -1 gives one hour ago; the value is also
        // printed to standard output.
        calendar.add(Calendar.HOUR_OF_DAY, offsetHour);
        System.out.println(sdf.format(calendar.getTime()));
        return sdf.format(calendar.getTime());
    }

    public static void main(String[] args) {
        getIso8601(-1);
        Date date = new Date();
        // The resulting range lists today and the eight days after it, nine dates, because the end
        // day is excluded.
        Date week = addDays(date, 9);

        List<Date> list = getBetweenDay(date, week);
        list.forEach(date1 -> System.out.println(DateUtil.formatDate(date1, DateUtil.ymd)));
    }
}
