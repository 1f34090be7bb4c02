package com.ralnevik.app.data.local

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields default, so a partial JSON draft decodes; quantity, abv and unitVolumeMl stay strings
 * as typed, photoUrl maps to "photo_url".
 */
@Serializable
data class RecordDraftItem(
    val catalog: RecordDraftCatalog? = null,
    val name: String = "",
    val category: String = "spirit",
    val abv: String = "",
    val quantity: String = "1",
    val unit: String = "cup",
    @SerialName("photo_url") val photoUrl: String = "",
    @SerialName("unit_volume_ml") val unitVolumeMl: String = ""
)
