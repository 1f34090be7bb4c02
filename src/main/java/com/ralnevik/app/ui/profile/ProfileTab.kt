/*
 * Profile screen tabs in declared order, each carrying the label text it shows.
 */
package com.ralnevik.app.ui.profile

enum class ProfileTab(
    val label: String,
) {
    POSTS("动态"),
    RECORDS("饮酒记录"),
}
