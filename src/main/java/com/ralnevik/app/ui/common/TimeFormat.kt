/*
 * Formats a past Instant relative to now, moving from minutes to hours, then days, then a
 * month-day date in the system zone.
 */
package com.ralnevik.app.ui.common

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val DateFormatter = DateTimeFormatter.ofPattern("M 月 d 日").withZone(ZoneId.systemDefault())

/** 相对时间：刚刚 / 几分钟前 / 几小时前 / 几天前，7 天外显日期。 */
fun relativeTime(instant: Instant): String {
    // A future instant gives negative minutes and lands in the first branch.
    val minutes = Duration.between(instant, Instant.now()).toMinutes()
    return when {
        minutes < 1 -> "刚刚"
        minutes < 60 -> "$minutes 分钟前"
        minutes < 1440 -> "${minutes / 60} 小时前"
        // Days are truncated: 2,000 minutes is 33 hours, which shows as 1 day.
        minutes < 10080 -> "${minutes / 60 / 24} 天前"
        else -> DateFormatter.format(instant)
    }
}
