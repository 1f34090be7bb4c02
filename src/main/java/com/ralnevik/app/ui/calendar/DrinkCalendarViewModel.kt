package com.ralnevik.app.ui.calendar

import java.time.format.DateTimeFormatter

/**
 * Formats dates as yyyy-MM-dd, e.g. 2024-03-07.
 */
private val ISO = DateTimeFormatter.ISO_LOCAL_DATE
