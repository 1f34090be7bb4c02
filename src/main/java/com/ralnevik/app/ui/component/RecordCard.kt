/*
 * Renders one drink record as a horizontal card: an optional thumbnail taken from the first drink
 * item, then a column with the time and alcohol grams, an item summary, and optional rating/mood,
 * location/companion and note lines. Each optional line is emitted together with its spacer only
 * when its data is present, so missing fields leave no empty gaps. The private helpers below build
 * the summary text, trim quantities and format the timestamp.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ralnevik.app.data.remote.NetworkModule
import com.ralnevik.app.domain.model.DrinkRecord
import com.ralnevik.app.domain.model.DrinkUnit
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.MetricUnitStyle
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 最近记录里的一条：左侧可选照片，右侧为时间、酒精克数与详情。 */
@Composable
fun RecordCard(
    record: DrinkRecord,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // Only the first item supplies the thumbnail, while the summary text below lists every item.
    val item = record.items.firstOrNull()
    var clickableModifier = modifier.fillMaxWidth()
    // The click handler is added before the padding, so the tap area includes the 16dp vertical
    // padding. With a null onClick the card is not clickable at all.
    if (onClick != null) clickableModifier = clickableModifier.clickable(onClick = onClick)
    Row(modifier = clickableModifier.padding(vertical = 16.dp), verticalAlignment = Alignment.Top) {
        // A non-blank photoUrl wins. Otherwise imageUrl is used, which may itself be null or
        // blank, hence the check on the next line.
        val photo = item?.photoUrl?.takeIf { it.isNotBlank() } ?: item?.imageUrl
        if (!photo.isNullOrBlank()) {
            AsyncImage(
                model = NetworkModule.absoluteUrl(photo),
                contentDescription = "记录照片",
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(PanelSurface),
                contentScale = ContentScale.Crop,
            )
            // The spacer sits inside the branch, so without a photo the text column starts at the
            // left edge.
            Spacer(Modifier.width(14.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the time fill the row, which pushes the gram figure to the right
                // end.
                Text(
                    text = DateFormatter.format(record.drankAt),
                    modifier = Modifier.weight(1f),
                    color = TextMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(verticalAlignment = Alignment.Bottom) {
                    // Locale.US keeps a dot as the decimal separator whatever the device locale.
                    // For example, 14.0 shows as "14.00".
                    Text(
                        text = String.format(Locale.US, "%.2f", record.alcoholGrams),
                        color = Gold,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Spacer(Modifier.width(2.dp))
                    // Bottom alignment with 3dp of bottom padding sets the smaller unit slightly
                    // above the bottom edge of the larger number.
                    Text(
                        text = "g",
                        modifier = Modifier.padding(bottom = 3.dp),
                        color = Gold,
                        style = MetricUnitStyle,
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = itemSummary(record),
                color = TextPrimary,
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )

            // 评分与心情：有才显示
            val mood = record.mood
            // The row appears when either value exists.
            if (record.rating != null || mood != null) {
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    record.rating?.let {
                        // A no-op onChange with interactive = false shows the rating without
                        // allowing edits.
                        StarRating(value = it, onChange = {}, starSize = 13.dp, interactive = false)
                    }
                    if (mood != null) {
                        // The gap is added only when both rating and mood are shown.
                        if (record.rating != null) Spacer(Modifier.width(12.dp))
                        Text("心情", color = TextMuted, style = MaterialTheme.typography.labelSmall)
                        Spacer(Modifier.width(5.dp))
                        // mood is used as a star count, so 3 gives "★★★". String.repeat throws for
                        // a negative count.
                        Text(
                            text = "★".repeat(mood),
                            color = Gold.copy(alpha = 0.85f),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }

            // 地点 / 共饮者：一行淡色小字
            val meta = buildList {
                // Location "河畔" with companions [A, B] gives "河畔 · 与 A、B". When both are empty the
                // result is "" and the whole line is skipped.
                if (record.locationName.isNotBlank()) add(record.locationName)
                if (record.companions.isNotEmpty()) add("与 ${record.companions.joinToString("、")}")
            }.joinToString(" · ")
            if (meta.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = meta,
                    color = TextMuted,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // 日记预览
            if (record.note.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "「${record.note}」",
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * An ML item shows its volumeMl, for example "啤酒 500ml". Other units show the trimmed quantity
 * followed by the unit label. Items are joined with "、", and an empty list yields a placeholder.
 */
private fun itemSummary(record: DrinkRecord): String =
    if (record.items.isEmpty()) {
        "未记录酒款"
    } else {
        record.items.joinToString("、") { item ->
            val amount = if (item.unit == DrinkUnit.ML) {
                "${item.volumeMl}ml"
            } else {
                "${item.quantity.trimNumber()}${item.unit.label}"
            }
            "${item.name} $amount"
        }
    }

/**
 * Whole values drop the fraction, so 2.0 becomes "2". Other values keep one decimal with a dot, so
 * 1.5 becomes "1.5".
 */
private fun Double.trimNumber(): String =
    if (this % 1.0 == 0.0) toInt().toString() else String.format(Locale.US, "%.1f", this)

/**
 * The attached zone lets a zone-less temporal such as an Instant be formatted in local time, for
 * example "3 月 5 日 21:07". The system zone is read once, when this top-level value is initialized.
 */
private val DateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("M 月 d 日 HH:mm").withZone(ZoneId.systemDefault())
