package com.ralnevik.app.data.local

/** Notification preferences. */
data class NotifySettings(
    val dailyEnabled: Boolean = true,
    val dailyHour: Int = 21,
    val dailyMinute: Int = 0,
    val interactionEnabled: Boolean = true,
)
