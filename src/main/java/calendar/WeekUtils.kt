/*
 * Computes Monday-started weeks as day timestamps, where week 1 is the first full Monday-to-Sunday
 * week inside the year. Every function mutates the receiving Calendar; weeksOfYear gets the last
 * week number from lastWeekOfYear, then asks daysOfWeek for each week.
 */
package calendar

import android.text.format.DateUtils
import java.util.Calendar
import java.util.Date

/**
 * @year. 指定年份，如：2022
 * @week. 指定第几周
 * @return. 返回该周七天的时间戳
 * */
fun Calendar.daysOfWeek(year: Int, week: Int): List<Long> {
    if (year !in 1900..9999) {
        throw  NullPointerException("The year must be within 1900-9999")
    }
    firstDayOfWeek = Calendar.MONDAY
    set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
    minimalDaysInFirstWeek = 7
    set(Calendar.YEAR, year)
    set(Calendar.WEEK_OF_YEAR, week)
    val list = mutableListOf<Long>()
    // Each day is the resolved Monday plus whole days, keeping the calendar's time of day: Monday
    // T gives T, T+86400000, up to T+6*86400000.
    for (index in 0 until 7) {
        // Index 0 is Monday.
        list.add(timeInMillis + (index * DateUtils.DAY_IN_MILLIS)) // 一天的毫秒数
    }
    return list
}

/**
 * @year. 默认返回当前系统时间的年份
 * */
fun Calendar.lastWeekOfYear(year: Int = Calendar.getInstance().get(Calendar.YEAR)): Int {
    set(year, Calendar.DECEMBER, 31, 0, 0, 0) // 某年12月31日
    // When January 1 is a Monday in a 365-day year, December 31 is also a Monday and falls in week
    // 53.
    return weekOfYear(time)
}

fun Calendar.weekOfYear(date: Date): Int {
    firstDayOfWeek = Calendar.MONDAY
    minimalDaysInFirstWeek = 7
    time = date
    return get(Calendar.WEEK_OF_YEAR)
}

/**
 * @return. 返回一年中每一周的七天时间戳
 * */
fun Calendar.weeksOfYear(year: Int = Calendar.getInstance().get(Calendar.YEAR)): List<List<Long>> {
    if (year !in 1900..9999) {
        throw  NullPointerException("The year must be within 1900-9999")
    }
    firstDayOfWeek = Calendar.MONDAY
    set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
    minimalDaysInFirstWeek = 7
    set(Calendar.YEAR, year)
    val weeksOfYear = mutableListOf<List<Long>>()
    for (week in 1..lastWeekOfYear(year)) {
        weeksOfYear.add(daysOfWeek(year, week))
    }
    return weeksOfYear
}
