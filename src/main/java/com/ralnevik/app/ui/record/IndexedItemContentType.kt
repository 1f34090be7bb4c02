package com.ralnevik.app.ui.record

/**
 * Turns a per-item content type function into an index lookup; index must be within items.
 */
class IndexedItemContentType<T>(private val contentType: Function1<T, Any?>, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
