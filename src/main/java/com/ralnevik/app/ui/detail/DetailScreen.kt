/*
 * Shows one drink record on its own page and offers share, edit and delete actions for it.
 * DetailScreen collects the view model's uiState in a lifecycle-aware way and reloads it whenever
 * the page resumes after the first time. It then picks a loading spinner, a "missing" message or
 * the full body. DetailContent lays out the body from the record, using ItemRow, ReadOnlyRatingRow
 * and SectionTitle for repeated pieces. Number and amount text comes from trimNumber and
 * formatAmount. The share-in-progress flag and the delete-dialog flag live only in this
 * composable.
 */
package com.ralnevik.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.ralnevik.app.MojitoApplication
import com.ralnevik.app.data.remote.NetworkModule
import com.ralnevik.app.domain.model.DrinkItem
import com.ralnevik.app.domain.model.DrinkRecord
import com.ralnevik.app.domain.model.DrinkUnit
import com.ralnevik.app.theme.CardCorner
import com.ralnevik.app.theme.ErrorRed
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.theme.MetricUnitStyle
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.PillCorner
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary
import com.ralnevik.app.ui.component.CapsLabel
import com.ralnevik.app.ui.component.ConfirmDialog
import com.ralnevik.app.ui.component.MojitoTopBar
import com.ralnevik.app.ui.component.StarRating
import com.ralnevik.app.ui.icon.ShareIcon
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Month and day print without leading zeros and the hour and minute with two digits. The zone is
 * the device default, read once when this value is first initialised.
 */
private val DetailTimeFormatter = DateTimeFormatter.ofPattern("yyyy 年 M 月 d 日 HH:mm")
    .withZone(ZoneId.systemDefault())

@Composable
fun DetailScreen(
    onBack: () -> Unit,
    onEdit: (Long) -> Unit,
    viewModel: DetailViewModel,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle stops collecting while the page is below STARTED, so the UI sees
    // only state emitted while it is visible.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // This is saveable, so after a configuration change it stays false and the next resume reloads
    // rather than being skipped again.
    var skipFirstResume by rememberSaveable { mutableStateOf(true) }
    // 分享渲染中防重入 —— 快速连点会起多个渲染任务。
    var sharing by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Casting to MojitoApplication throws if the app runs under another Application class; the
    // renderer comes from the app-wide container rather than being created per screen.
    val cardRenderer = (context.applicationContext as MojitoApplication).container.shareCardRenderer

    // 首次 resume 不重复加载，之后每次回到本页时刷新。
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Only the very first ON_RESUME after entering is ignored; every later return to the page
        // calls load() so edits made on another screen show up here.
        if (skipFirstResume) {
            skipFirstResume = false
        } else {
            viewModel.load()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 24.dp),
    ) {
        MojitoTopBar(
            title = "记录详情",
            onBack = onBack,
            trailing = {
                state.record?.let { record ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // 分享图标：把这条记录渲染成卡片分享出去。
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .clickable(!sharing) {
                                    // clickable(!sharing) already disables the box, but a second
                                    // tap can still land before recomposition applies that, so the
                                    // flag is checked again here.
                                    if (sharing) return@clickable
                                    sharing = true
                                    // The callback passed to shareRecord is the only place that
                                    // sets sharing back to false; if it never runs, the share icon
                                    // stays disabled and muted.
                                    scope.launch {
                                        shareRecord(cardRenderer, record, context) {
                                            sharing = false
                                        }
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = ShareIcon,
                                contentDescription = "分享这张记录",
                                modifier = Modifier.size(20.dp),
                                tint = if (sharing) TextMuted else Gold,
                            )
                        }
                        /**
                         * Edit and delete are both disabled while state.deleting is true, so a
                         * record that is being removed cannot be opened for editing.
                         */
                        Text(
                            "编辑",
                            color = Gold,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable(!state.deleting) { onEdit(record.id) }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                        /**
                         * While a delete is running, the label switches to a progress text and
                         * taps are ignored.
                         */
                        Text(
                            if (state.deleting) "删除中…" else "删除",
                            color = ErrorRed,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable(!state.deleting) { showDelete = true }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
                }
            },
        )

        val record = state.record
        // The branches are checked in order, so loading hides any record that is still held. A
        // null record shows state.error if there is one, or else the fallback text. When a record
        // exists, the error is passed down and shown below the content instead of replacing it.
        when {
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Gold, strokeWidth = 2.dp)
            }
            record == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(state.error ?: "记录不存在", color = TextMuted, style = MaterialTheme.typography.bodyLarge)
            }
            else -> DetailContent(record, state.error)
        }
    }

    if (showDelete) {
        // Confirm closes the dialog first and then hands onBack to delete, so the view model
        // decides when to leave the page.
        ConfirmDialog(
            title = "删除这条记录？",
            message = "删除后无法恢复。",
            onConfirm = { showDelete = false; viewModel.delete(onBack) },
            onDismiss = { showDelete = false },
        )
    }
}

@Composable
private fun DetailContent(record: DrinkRecord, error: String?) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        // 酒精克数 + 饮用时间
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(CardCorner)
                .background(PanelSurface)
                .padding(horizontal = 24.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                CapsLabel("本次摄入")
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    // Locale.US fixes the decimal point as '.', whatever the device locale; for
                    // example, 14.0 grams prints as "14.00".
                    Text(
                        String.format(Locale.US, "%.2f", record.alcoholGrams),
                        style = MaterialTheme.typography.displayMedium,
                        color = Gold,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "g",
                        style = MetricUnitStyle,
                        color = Gold,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
            }
            // drankAt is treated as an Instant-like value and converted to the system zone before
            // the pattern above is applied.
            Text(
                record.drankAt.atZone(ZoneId.systemDefault()).format(DetailTimeFormatter),
                color = TextMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(28.dp))
        SectionTitle("酒款")
        Spacer(Modifier.height(12.dp))
        // A spacer follows every item, including the last, so the gap before the next section is
        // this 10 dp plus that section's own top spacer.
        record.items.forEach { item ->
            ItemRow(item)
            Spacer(Modifier.height(10.dp))
        }

        // The review section appears when either value is present. The 8 dp gap is added only
        // after a rating, so a mood shown alone sits directly under the title.
        if (record.rating != null || record.mood != null) {
            Spacer(Modifier.height(18.dp))
            SectionTitle("评价")
            Spacer(Modifier.height(12.dp))
            record.rating?.let {
                ReadOnlyRatingRow("评分", it)
                Spacer(Modifier.height(8.dp))
            }
            record.mood?.let { ReadOnlyRatingRow("心情", it) }
        }

        // isNotBlank hides a location made only of whitespace, not just an empty one.
        if (record.locationName.isNotBlank()) {
            Spacer(Modifier.height(24.dp))
            SectionTitle("地点")
            Spacer(Modifier.height(8.dp))
            Text(record.locationName, color = TextPrimary, style = MaterialTheme.typography.bodyLarge)
        }

        if (record.companions.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            SectionTitle("同行")
            Spacer(Modifier.height(10.dp))
            // Companion chips scroll sideways instead of wrapping, so a long list stays on one
            // line.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                record.companions.forEach { name ->
                    Text(
                        name,
                        color = TextPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .clip(PillCorner)
                            .background(PanelSurface)
                            .border(1.dp, Hairline, PillCorner)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }
        }

        if (record.note.isNotBlank()) {
            Spacer(Modifier.height(24.dp))
            SectionTitle("备注")
            Spacer(Modifier.height(8.dp))
            Text(record.note, color = TextSecondary, style = MaterialTheme.typography.bodyLarge)
        }

        // This is the same error string as in the screen state. It shows here only when a record
        // was loaded, for example after a failed delete or reload.
        if (error != null) {
            Spacer(Modifier.height(20.dp))
            Text(error, color = ErrorRed, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * The left thumbnail is optional; the name and detail line take the remaining width through
 * weight, and the per-item grams stay pinned at the right.
 */
@Composable
private fun ItemRow(item: DrinkItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(PanelSurface)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank imageUrl drops both the image and its spacer, so the text starts at the row's
        // padding. Otherwise the stored path goes through NetworkModule.absoluteUrl before Coil
        // loads it.
        if (item.imageUrl.isNotBlank()) {
            AsyncImage(
                model = NetworkModule.absoluteUrl(item.imageUrl),
                contentDescription = "${item.name}的缩略图",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(PanelSurface),
            )
            Spacer(Modifier.width(14.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(item.name, color = TextPrimary, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(4.dp))
            // The detail line joins the category label, the ABV and the amount with middle dots.
            // For example, an abv of 5.0 prints as "5%" through trimNumber.
            Text(
                "${item.category.label} · ${trimNumber(item.abv)}% · ${formatAmount(item.quantity, item.unit, item.volumeMl)}",
                color = TextMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // This is the same two-decimal, US-locale formatting as the total at the top, so the item
        // values and the total read alike.
        Text(String.format(Locale.US, "%.2f g", item.alcoholGrams), color = Gold, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * This row pairs a label with the star widget and is used for both rating and mood.
 */
@Composable
private fun ReadOnlyRatingRow(label: String, value: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TextSecondary, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.width(16.dp))
        // Read-only: interactive = false, so the stars show the value and take no taps.
        StarRating(value = value, onChange = {}, starSize = 22.dp, interactive = false)
    }
}

/**
 * Section headings share one colour and one style so the sections line up visually.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, color = TextPrimary, style = MaterialTheme.typography.bodyLarge)
}

/** 整数值去掉多余的小数位（5.0 → "5"）。 */
private fun trimNumber(value: Double): String =
    if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()

/**
 * For millilitre entries only the volume shows, for example "330 ml". Other units show the trimmed
 * quantity and the unit label, with the volume in full-width brackets; a quantity of 2.0 and a
 * volumeMl of 660 give "2", the label, then "（660 ml）".
 */
private fun formatAmount(quantity: Double, unit: DrinkUnit, volumeMl: Int): String =
    if (unit == DrinkUnit.ML) "$volumeMl ml" else "${trimNumber(quantity)} ${unit.label}（$volumeMl ml）"
