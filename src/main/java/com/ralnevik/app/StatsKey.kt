/*
 * Serializable, argument-free navigation key for the statistics screen.
 */
package com.ralnevik.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object StatsKey : NavKey
