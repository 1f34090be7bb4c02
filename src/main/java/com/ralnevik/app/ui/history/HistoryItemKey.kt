/*
 * Maps a list index to the key computed for the record at that index.
 */
package com.ralnevik.app.ui.history

import com.ralnevik.app.domain.model.DrinkRecord

private class HistoryItemKey(
    private val key: (DrinkRecord) -> Any?,
    private val items: List<DrinkRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
