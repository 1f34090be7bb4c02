/*
 * Serializable, argument-free navigation key for the registration screen.
 */
package com.ralnevik.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object RegisterKey : NavKey
