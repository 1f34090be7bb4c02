package com.ralnevik.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Passes the key straight to defaultContentKey and returns its result.
 */
private object EntryContentKey16 : (Any) -> Any { override fun invoke(key: Any): Any = defaultContentKey(key) }
