/*
 * Serializable navigation key for a record-creation screen.
 */
package com.ralnevik.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * The default nonce reads System.nanoTime(), so keys created at different moments compare unequal.
 */
@Serializable
data class RecordCreateKey(val nonce: Long = System.nanoTime()) : NavKey
