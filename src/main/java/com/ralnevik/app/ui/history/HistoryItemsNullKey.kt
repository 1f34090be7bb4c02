/*
 * Key function that ignores its item and always returns null.
 */
package com.ralnevik.app.ui.history

private object HistoryItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
