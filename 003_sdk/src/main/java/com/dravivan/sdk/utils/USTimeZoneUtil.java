/*
 * Guesses whether the device is in the US from its default time zone and locale. isLikelyInUS
 * accepts an exact match against a fixed list of US zone IDs. Failing that, it needs both a
 * current UTC offset in a west-of-UTC range and an en-US locale.
 */
package com.dravivan.sdk.utils;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class USTimeZoneUtil {

    // 常见的美国时区 ID
    private static final String[] US_TIME_ZONES = {
            "America/New_York",    // 东部时间
            "America/Detroit",     // 部分东部时间
            "America/Kentucky/Louisville", // 部分东部时间
            "America/Kentucky/Monticello",  // 部分东部时间
            "America/Indiana/Indianapolis", // 部分东部时间
            "America/Chicago",     // 中部时间
            "America/Indiana/Knox", // 中部时间
            "America/North_Dakota/Center", // 中部时间
            "America/Denver",      // 山区时间
            "America/Phoenix",     // 山区时间（不使用夏令时）
            "America/Los_Angeles", // 太平洋时间
            "America/Anchorage",   // 阿拉斯加时间
            "Pacific/Honolulu",    // 夏威夷时间
            "America/Juneau",      // 阿拉斯加时间（部分地区）
            "America/Sitka",       // 阿拉斯加时间（部分地区）
            "America/Metlakatla",  // 阿拉斯加时间（部分地区）
            "America/Adak",        // 夏威夷 - 阿留申时间
            "Pacific/Samoa",       // 美属萨摩亚时间
            "Pacific/Guam",        // 关岛时间
            "Pacific/Saipan",      // 北马里亚纳群岛时间
            "Pacific/Pago_Pago",   // 美属萨摩亚时间
            "Pacific/Johnston",    // 夏威夷 - 阿留申时间（部分地区）
            "America/Puerto_Rico", // 波多黎各时间
            "America/Virgin"       // 美属维尔金群岛时间
    };

    /**
     * 判断当前是否在美国时区
     * @return true 如果是美国时区，否则 false
     */
    public static boolean isInUSTimeZone() {
        TimeZone deviceTimeZone = TimeZone.getDefault();
        String deviceTimeZoneID = deviceTimeZone.getID();

        // The match is exact and case-sensitive, so an ID not in the list, such as an alias,
        // returns false.
        for (String timeZoneID : US_TIME_ZONES) {
            if (timeZoneID.equals(deviceTimeZoneID)) {
                return true;
            }
        }

        return false;
    }

    // 模糊判断，只判断东到西
    public static boolean maybeInUSTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();

        // 获取当前时间
        Calendar cal = Calendar.getInstance();
        // Offset at the current instant, so daylight saving time is included; New York gives -4
        // hours in summer and -5 in winter.
        int offset = timeZone.getOffset(cal.getTimeInMillis());

        // 将偏移量转换为小时
        int hours = offset / (60 * 60 * 1000);
        // Integer division truncates toward zero; a -3:30 offset becomes -3 and fails, while
        // Honolulu at -10 passes.
        return hours <= -4 && hours >= -11;
    }

    public static boolean isEnglishUSLocale() {
        // Both parts must match; en_GB or es_US returns false.
        Locale locale = Locale.getDefault();
        // 检查国家代码是否为 US 并且语言代码是否为 en
        return "US".equals(locale.getCountry()) && "en".equals(locale.getLanguage());
    }

    // 判断可能是否是美国用户
    public static boolean isLikelyInUS() {
        // For example, America/Toronto at -5 passes only with an en_US locale, because it is not
        // in the list.
        return isInUSTimeZone() || (maybeInUSTimeZone() && isEnglishUSLocale());
    }

}
