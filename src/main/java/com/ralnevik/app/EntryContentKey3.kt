package com.ralnevik.app

import androidx.navigation3.runtime.defaultContentKey

/**
 * Maps a navigation key to its content key through defaultContentKey unchanged.
 */
private object EntryContentKey3 : (Any) -> Any { override fun invoke(key: Any): Any = defaultContentKey(key) }
