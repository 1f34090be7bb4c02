@file:JvmName("StatsViewModelKt")

package com.ralnevik.app.ui.stats

import java.time.format.DateTimeFormatter

/**
 * Dates formatted with this come out as yyyy-MM-dd, for example 2024-03-05.
 */
private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
