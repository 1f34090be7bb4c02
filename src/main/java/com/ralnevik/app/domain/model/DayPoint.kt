/*
 * One date's alcohol grams, with a record count that defaults to zero when not supplied.
 */
package com.ralnevik.app.domain.model

data class DayPoint(
    val date: String,
    val grams: Double,
    /** 当日记录条数；0=无记录或缺省 */
    val records: Int = 0,
)
