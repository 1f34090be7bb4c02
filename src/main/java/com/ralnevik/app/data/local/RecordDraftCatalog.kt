/*
 * Describes one catalog entry as an immutable serializable value.
 */
package com.ralnevik.app.data.local

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any field except id may be absent when decoding and then takes its default; cupMl,
 * defaultVolumeMl and imagePath use snake_case serial names.
 */
@Serializable
data class RecordDraftCatalog(
    val id: Long,
    val name: String = "",
    val category: String = "other",
    val abv: Double = 0.0,
    @SerialName("cup_ml") val cupMl: Double = 100.0,
    @SerialName("default_volume_ml") val defaultVolumeMl: Int = 0,
    @SerialName("image_path") val imagePath: String = "",
    val source: String = "builtin",
)
