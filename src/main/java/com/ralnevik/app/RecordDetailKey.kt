/*
 * Serializable navigation key naming one record, by id, to show in detail.
 */
package com.ralnevik.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class RecordDetailKey(val recordId: Long) : NavKey
