/*
 * Turns a per-item key function into an index-based one. The keys must not be null.
 */
package com.ralnevik.app.ui.record

class IndexedItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
