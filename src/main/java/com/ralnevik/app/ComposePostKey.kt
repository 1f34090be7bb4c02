package com.ralnevik.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Nav3 route key for the compose-post screen. Parameterized by a nonce so
 * entering "new post" twice in a row produces two distinct back-stack entries.
 */
@Serializable data class ComposePostKey(val nonce: Long = System.nanoTime()) : NavKey
