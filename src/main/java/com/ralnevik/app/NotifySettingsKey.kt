/*
 * Navigation key with no arguments, made serializable with kotlinx.serialization.
 */
package com.ralnevik.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object NotifySettingsKey : NavKey
