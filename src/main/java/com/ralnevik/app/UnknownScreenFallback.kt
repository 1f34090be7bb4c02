/*
 * Function object that throws IllegalStateException naming the given key, and its Nothing return
 * type means it never returns.
 */
package com.ralnevik.app

private object UnknownScreenFallback : (Any) -> Nothing {
    override fun invoke(key: Any): Nothing {
        error("Unknown screen $key")
    }
}
