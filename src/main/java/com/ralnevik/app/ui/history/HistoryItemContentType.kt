/*
 * Maps a list index to the content type of the record at that index.
 */
package com.ralnevik.app.ui.history

import com.ralnevik.app.domain.model.DrinkRecord

private class HistoryItemContentType(
    private val contentType: (DrinkRecord) -> Any?,
    private val items: List<DrinkRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
