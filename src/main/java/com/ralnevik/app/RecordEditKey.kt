/*
 * Serializable navigation key for editing the record with a given id.
 */
package com.ralnevik.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * The nonce is part of data-class equality, so two keys for one record can differ.
 */
@Serializable
data class RecordEditKey(
    val recordId: Long,
    val nonce: Long = System.nanoTime(),
) : NavKey
