/*
 * Ignores its item and returns null, so every item gets the same content type.
 */
package com.ralnevik.app.ui.record

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
