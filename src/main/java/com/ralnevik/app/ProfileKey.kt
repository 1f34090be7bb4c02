/*
 * Serializable navigation key for the profile screen, carrying no arguments.
 */
package com.ralnevik.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object ProfileKey : NavKey
