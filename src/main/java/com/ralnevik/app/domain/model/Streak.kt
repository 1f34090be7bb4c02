/*
 * Holds current and best counts plus lastDay as a string; all fields are read-only.
 */
package com.ralnevik.app.domain.model

data class Streak(val current: Int, val best: Int, val lastDay: String)
