/*
 * Draws the statistics screen from the StatsUiState that StatsViewModel publishes, and passes the
 * user's choices (period tabs, custom dates, refresh, export, error dismissal) back to the view
 * model instead of changing that state here. StatsScreen picks between a first-load spinner, a
 * full error state and the loaded content. The loaded content is a summary card followed by four
 * sections, which StatsSectionsContent arranges according to the available width. Each section
 * composable takes one part of the state (daily series, category slices, locations, calendar days)
 * and shows an EmptyHint in place of its panel when that list is empty. The only local state is
 * which date dialog is open; a LaunchedEffect hands a ready export file to sharing and then
 * reports it as consumed.
 */
package com.ralnevik.app.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralnevik.app.domain.model.CategorySlice
import com.ralnevik.app.domain.model.DayPoint
import com.ralnevik.app.domain.model.LocationStat
import com.ralnevik.app.export.shareCsv
import com.ralnevik.app.theme.CardCorner
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.GoldBright
import com.ralnevik.app.theme.GoldDeep
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary
import com.ralnevik.app.theme.MetricUnitStyle
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.ui.component.CapsLabel
import com.ralnevik.app.ui.component.DayPickerDialog
import com.ralnevik.app.ui.component.ErrorState
import com.ralnevik.app.ui.component.FilterPill
import com.ralnevik.app.ui.component.InlineErrorRow
import com.ralnevik.app.ui.component.MojitoTopBar
import com.ralnevik.app.ui.component.TabItem
import com.ralnevik.app.ui.component.panel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.min
import kotlin.math.sqrt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatsScreen(viewModel: StatsViewModel, modifier: Modifier = Modifier) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen shows the latest value again once it returns to the foreground.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The dialog flags use rememberSaveable, so an open date picker survives configuration
    // changes. They are the only state this screen keeps itself.
    var showFromPicker by rememberSaveable { mutableStateOf(false) }
    var showToPicker by rememberSaveable { mutableStateOf(false) }

    // 导出文件就绪后直接弹出分享面板
    LaunchedEffect(state.exportedFile) {
        // This runs each time exportedFile changes. runCatching absorbs any failure from shareCsv,
        // so consumeExport is called after the share attempt whether sharing returned or threw.
        state.exportedFile?.let { file ->
            runCatching { context.shareCsv(file) }
            viewModel.consumeExport()
        }
    }

    // The pull-to-refresh box wraps the whole screen, so a pull anywhere on the screen, the top
    // bar included, triggers refresh. The pull indicator shows only while reloading data that has
    // already loaded once; the first load uses the centered spinner below instead, so the two
    // never show together.
    PullToRefreshBox(
        isRefreshing = state.refreshing,
        onRefresh = viewModel::refresh,
        modifier = modifier.fillMaxSize(),
    ) {
    // The vertical scroll lives inside the refresh box, so the box receives this column's nested
    // scroll and can start a pull when the column is at its top.
    Column(Modifier.fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 24.dp),
    ) {
        MojitoTopBar(title = "统计") {
            // The top bar action is the only place an export starts. The testTag gives UI tests a
            // stable handle on it.
            IconButton(onClick = { viewModel.export() }, modifier = Modifier.testTag("stats_export")) {
                Icon(Icons.Outlined.FileDownload, contentDescription = "导出 CSV")
            }
        }
        // Period selector (pill segmented control).
        PeriodSelector(selected = state.period, onSelect = remember(viewModel) { viewModel::onPeriodChange })
        // The date pills appear only for CUSTOM. Each shows its chosen date in DatePillFormat, or
        // a placeholder in the inactive style while that end is null, and tapping it only raises
        // the matching dialog flag.
        if (state.period == StatsPeriod.CUSTOM) {
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                FilterPill(label = state.customFrom?.format(DatePillFormat) ?: "开始日期", active = state.customFrom != null, onClick = { showFromPicker = true })
                Text("至", Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.labelMedium, color = TextMuted)
                FilterPill(label = state.customTo?.format(DatePillFormat) ?: "结束日期", active = state.customTo != null, onClick = { showToPicker = true })
            }
        }
        if (state.exportError != null) {
            Spacer(Modifier.height(12.dp))
            // The callback passed here clears the export error. A new export starts only from the
            // top bar button.
            InlineErrorRow(state.exportError!!, onRetry = remember(viewModel) { viewModel::clearExportError })
        }
        Spacer(Modifier.height(20.dp))

        // There are three cases. Once data has loaded, a refresh error shows as an inline row
        // above the earlier content, which stays visible. Before the first load, an error replaces
        // everything with ErrorState. Otherwise the spinner holds the space. Because loaded is
        // checked first, an error never hides data that is already on screen.
        if (state.loaded) {
            if (state.error != null) {
                // remember(viewModel) keeps the same method reference across recompositions until
                // the view model instance changes, so the row is not handed a new lambda on every
                // recomposition.
                InlineErrorRow(state.error!!, onRetry = remember(viewModel) { viewModel::refresh })
                Spacer(Modifier.height(16.dp))
            }
            SummaryCard(state)
            StatsSections(state)
        } else if (state.error != null) {
            ErrorState(
                message = state.error!!,
                onRetry = remember(viewModel) { viewModel::refresh },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            Box(Modifier.fillMaxWidth().padding(vertical = 72.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Gold, strokeWidth = 2.dp)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
    }

    // The dialogs sit outside the refresh box. They only read state and write back through the
    // view model, so either can open no matter how far the column has scrolled.
    if (showFromPicker) {
        // Confirm writes the date through onCustomFromChange and then closes the dialog; dismiss
        // only closes it and leaves customFrom as it was. initialDate is the current choice, which
        // stays null until one is picked.
        DayPickerDialog(
            initialDate = state.customFrom,
            onDismiss = { showFromPicker = false },
            onConfirm = { date -> viewModel.onCustomFromChange(date); showFromPicker = false },
        )
    }
    if (showToPicker) {
        // The end date follows the same flow through onCustomToChange. The two dialogs keep
        // separate flags, so each end of the range is edited on its own.
        DayPickerDialog(
            initialDate = state.customTo,
            onDismiss = { showToPicker = false },
            onConfirm = { date -> viewModel.onCustomToChange(date); showToPicker = false },
        )
    }
}

@Composable
private fun StatSummaryCard(
    label: String,
    value: String,
    valueColor: Color,
    background: Color,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(background)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(label, color = tint, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Text(value, color = valueColor, fontSize = 26.sp, fontWeight = FontWeight.W600)
    }
}

/**
 * Colours are assigned by slice position and wrap with a modulo, so a ninth slice reuses the first
 * colour. The bar and the legend index this list the same way.
 */
private val SliceColors = listOf(
    Color(0xFFDCCBA2),
    Color(0xFFB08A55),
    Color(0xFF7F976C),
    Color(0xFFA6896C),
    Color(0xFFC2CFAE),
    Color(0xFF8C6B4A),
    Color(0xFF6B5A45),
    Color(0xFF5A4A38),
)

private val ShortDatePillFormat = DateTimeFormatter.ofPattern("M 月 d 日", Locale.CHINA)
private val ShortWeekdayLabels = listOf("一", "二", "三", "四", "五", "六", "日")

@Composable
private fun StatsSections(state: StatsUiState) {
    // BoxWithConstraints supplies maxWidth, which StatsSectionsContent reads through its receiver
    // to choose between one and two columns.
    BoxWithConstraints(
        Modifier.fillMaxWidth(),
    ) {
        StatsSectionsContent(state)
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    SectionLabel(title)
    Spacer(Modifier.height(12.dp))
    content()
}

@Composable
private fun PeriodSelector(selected: StatsPeriod, onSelect: (StatsPeriod) -> Unit) {
    Column {
        // Scroll horizontally rather than clip.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Tabs follow the declaration order of StatsPeriod.entries, and each testTag is built
            // from the enum name.
            StatsPeriod.entries.forEach { tabPeriod ->
                TabItem(tabPeriod.label, tabPeriod == selected, onClick = { onSelect(tabPeriod) }, modifier = Modifier.testTag("stats_period_${tabPeriod.name}"))
            }
        }
        Spacer(Modifier.height(6.dp))
        // This 1dp hairline spans the full width under the tab row, even while the tabs themselves
        // scroll sideways.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Hairline))
    }
}

// Bar chart of grams per day, with weekday labels for short ranges or the first and last date otherwise.
@Composable
private fun TrendBlock(points: List<DayPoint>) {
    if (points.isEmpty()) {
        EmptyHint("这段时间还没有记录")
        return
    }
    // coerceAtLeast(1.0) keeps the divisor positive. When every day is zero, maxGrams becomes 1
    // and each ratio below is 0, rather than NaN from 0/0.
    val maxGrams = points.maxOf { it.grams }.coerceAtLeast(1.0)
    // With seven points or fewer, each bar gets a weekday label. Longer ranges only label the
    // first and last date.
    val showWeekdays = points.size <= 7
    // This is read on every composition, so the highlighted day follows the device clock whenever
    // the block recomposes.
    val today = LocalDate.now()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .panel(shape = CardCorner)
            .padding(16.dp),
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp),
        ) {
            // Each point owns an equal slot. The bar is 42% of the slot, capped at 18dp. Example:
            // 700px of width and 7 points give 100px slots and 42px bars, but at density 2 the cap
            // is 36px, so the bars are 36px wide.
            val slot = size.width / points.size
            val barWidth = min(0.42f * slot, 18.dp.toPx())
            points.forEachIndexed { index, point ->
                // Square-root scale of the day's grams relative to the maximum.
                val ratio = sqrt(point.grams / maxGrams).toFloat()
                // Bars use a square-root scale. With a maximum of 16 g, a 4 g day gets ratio 0.5
                // and fills half of the 150dp height. Any positive day is raised to at least 3dp
                // so small values stay visible. Zero or negative grams get height 0 and fall
                // through to the stub, so a NaN ratio from a negative value is never drawn.
                val barHeight = if (point.grams <= 0.0) {
                    0f
                } else {
                    (ratio * size.height).coerceAtLeast(3.dp.toPx())
                }
                // This centres the bar in its slot. For example, index 2 with 100px slots sits at
                // x = 250.
                val centerX = (index + 0.5f) * slot
                if (barHeight > 0f) {
                    val radius = barWidth / 2f
                    // The bar is drawn up from the bottom edge. Its corner radius is half the bar
                    // width, so both ends are fully rounded.
                    drawRoundRect(
                        brush = Brush.verticalGradient(listOf(GoldBright, GoldDeep)),
                        topLeft = Offset(centerX - radius, size.height - barHeight),
                        size = Size(barWidth, barHeight),
                        cornerRadius = CornerRadius(radius, radius),
                    )
                } else {
                    // Empty days get a faint placeholder stub.
                    drawRoundRect(
                        color = Gold.copy(alpha = 0.14f),
                        topLeft = Offset(centerX - barWidth / 2f, size.height - 3.dp.toPx()),
                        size = Size(barWidth, 3.dp.toPx()),
                        cornerRadius = CornerRadius(1.5.dp.toPx(), 1.5.dp.toPx()),
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        if (showWeekdays) {
            Row(modifier = Modifier.fillMaxWidth()) {
                points.forEach { point ->
                    val date = runCatching { LocalDate.parse(point.date) }.getOrNull()
                    val isToday = date == today
                    // weight(1f) gives every label the same width as a bar slot, so each label
                    // sits under its own bar.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = weekdayLabel(date),
                            color = if (isToday) Gold else TextMuted,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = shortDate(points.first().date),
                    color = TextMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    text = shortDate(points.last().date),
                    color = TextMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "最高 " + String.format(Locale.US, "%.1f", maxGrams) + " g",
            color = TextMuted,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

private val WeekdayLabels = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes the
 * Monday-first list. A null date gives "-".
 */
private fun weekdayLabel(date: LocalDate?): String =
    date?.let { "周" + WeekdayLabels[it.dayOfWeek.value - 1] } ?: "-"

@Composable
private fun CategoryBlock(slices: List<CategorySlice>) {
    if (slices.isEmpty()) {
        EmptyHint("这段时间还没有可分析的记录")
        return
    }
    // Bar widths come from each slice's grams divided by this total, while the legend prints each
    // slice's own percent field. The two figures therefore come from different values.
    val total = slices.sumOf { it.grams }
    Column(Modifier.fillMaxWidth().panel(CardCorner).padding(20.dp)) {
        // Stacked bar, each slice sized by its share of the total grams
        Row(Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp))) {
            // When the total is not positive, the bar shows one hairline track instead of dividing
            // by zero.
            if (total <= 0.0) {
                Box(Modifier.weight(1f).fillMaxHeight().background(Hairline))
            } else {
                // Row weights are relative, so grams / total can be used directly: 30 g and 10 g
                // out of 40 give 0.75 and 0.25. Row weights must be positive, so the 0.001 floor
                // lets a zero-gram slice keep a sliver rather than fail.
                slices.forEachIndexed { index, slice ->
                    Box(
                        Modifier
                            .weight((slice.grams / total).toFloat().coerceAtLeast(0.001f))
                            .fillMaxHeight()
                            .background(SliceColors[index % SliceColors.size])
                    )
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        // Legend, two slices per row
        slices.chunked(2).forEachIndexed { rowIndex, pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                // rowIndex * 2 + columnIndex gives the slice's position in the full list, so its
                // swatch matches its bar segment. For example, row 1, column 1 is slice 3.
                pair.forEachIndexed { columnIndex, slice ->
                    val color = SliceColors[(rowIndex * 2 + columnIndex) % SliceColors.size]
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(7.dp).clip(RoundedCornerShape(4.dp)).background(color))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            slice.label,
                            Modifier.weight(1f),
                            color = TextSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Percentages round to a whole number, so 33.4 prints as 33%. Locale.US
                        // keeps the digits ASCII.
                        Text(
                            String.format(Locale.US, "%.0f%%", slice.percent),
                            color = TextPrimary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // An odd last slice gets an equal-weight spacer beside it, so it keeps half the
                // width instead of stretching across the row.
                if (pair.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

@Composable
private fun EmptyHintPlain(s: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
        Text(s, color = TextMuted, style = MaterialTheme.typography.bodySmall)
    }
}

// Glass panel listing each visited location with its rank, name, visit count and grams.
@Composable
private fun LocationBlock(locations: List<LocationStat>) {
    // Locations render in list order. The rank shown is the list position plus one, not a value
    // taken from the data.
    if (locations.isEmpty()) { EmptyHint("记录里填了地点，这里才会有内容"); return }
    Column(
        Modifier
            .fillMaxWidth()
            .panel(CardCorner)
            .padding(vertical = 6.dp)
    ) {
        locations.forEachIndexed { i, stat ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 22dp rank column keeps the names aligned whether the rank has one
                // digit or two.
                Text((i + 1).toString(), color = TextMuted, modifier = Modifier.width(22.dp), style = MaterialTheme.typography.bodyMedium)
                Text(stat.name, color = TextPrimary, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                Text("${stat.visits} 次", color = TextMuted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.width(12.dp))
                // Grams print with one decimal in Locale.US, so the decimal separator is always a
                // dot.
                Text("${String.format(Locale.US, "%.1f", stat.grams)} g", color = Gold, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

// Calendar block that draws the month's daily intake as a Monday-first grid;
// darker cells mean more intake relative to the month's highest day.
@Composable
private fun CalendarBlock(list: List<DayPoint>) {
    if (list.isEmpty()) { EmptyHint("本月还没有记录"); return }
    val maxG = list.maxOf { it.grams }.coerceAtLeast(1.0)
    // The grid is positioned from the first entry's date alone. If that date cannot be parsed, the
    // block emits nothing, not even the empty hint.
    val first = runCatching { LocalDate.parse(list.first().date) }.getOrNull() ?: return
    // leading counts the blank cells before the first day in a Monday-first week. The rows value
    // rounds the cell count up to whole weeks. Example: a month starting on a Wednesday with 30
    // entries gives leading 2, 32 cells and (32 + 6) / 7 = 5 rows.
    val leading = (first.dayOfWeek.value - 1)
    val totalCells = leading + list.size
    val rows = (totalCells + 6) / 7
    Column(
        modifier = Modifier.fillMaxWidth().panel(CardCorner).padding(16.dp),
    ) {
        Row(Modifier.fillMaxWidth()) {
            listOf("一", "二", "三", "四", "五", "六", "日").forEach { d ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Text(d, color = TextMuted, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        (0 until rows).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                (0 until 7).forEach { col ->
                    val idx = row * 7 + col - leading
                    Box(
                        modifier = Modifier.weight(1f).aspectRatio(1f).padding(2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Each cell maps to list position row * 7 + col − leading, so entries are
                        // taken as consecutive days starting from the first. Cells before the
                        // start or past the end stay as empty boxes that keep the columns aligned.
                        if (idx in list.indices) {
                            val p = list[idx]
                            // Cells use the same square-root scale as the trend bars, clamped to
                            // 0..1. Alpha then runs from 0.16 to 0.82, so a day at a quarter of
                            // the maximum (a = 0.5) gets 0.49. Days without positive grams use
                            // PanelSurface instead of the faintest gold.
                            val a = sqrt(p.grams / maxG).toFloat().coerceIn(0f, 1f)
                            Box(
                                Modifier.fillMaxSize().clip(RoundedCornerShape(5.dp))
                                    .background(if (p.grams > 0) Gold.copy(alpha = 0.16f + 0.66f * a) else PanelSurface),
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // The year and month in this caption come from the first entry.
        Text("${first.year} 年 ${first.monthValue} 月 · 颜色越深摄入越多", color = TextMuted, style = MaterialTheme.typography.labelMedium)
    }
}

// Lays the stats sections out in two columns side by side when the available
// width is at least 600dp, and stacked in a single column otherwise.
@Composable
private fun BoxWithConstraintsScope.StatsSectionsContent(state: StatsUiState) {
    // At exactly 600dp the two-column layout applies; at 599dp the sections stack.
    val wide = maxWidth >= 600.dp
    // Each section is held as a composable lambda, so both layouts below reuse one definition in a
    // different order. A null summary gives the trend an empty list, which shows its empty hint.
    val trend: @Composable () -> Unit =
        { Section("每日摄入") { TrendBlock(state.summary?.series ?: emptyList()) } }
    val category: @Composable () -> Unit =
        { Section("品类构成") { CategoryBlock(state.slices) } }
    val location: @Composable () -> Unit =
        { Section("常去的店") { LocationBlock(state.locations) } }
    val calendar: @Composable () -> Unit =
        { Section("饮酒日历") { CalendarBlock(state.calendar) } }
    val gap = 26.dp
    // The wide layout puts trend and locations on the left and category and calendar on the right.
    // The narrow layout stacks trend, category, locations and calendar.
    if (wide) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            Column(Modifier.weight(1f)) {
                trend()
                Spacer(Modifier.height(gap))
                location()
            }
            Column(Modifier.weight(1f)) {
                category()
                Spacer(Modifier.height(gap))
                calendar()
            }
        }
    } else {
        Column(Modifier.fillMaxWidth()) {
            trend()
            Spacer(Modifier.height(gap))
            category()
            Spacer(Modifier.height(gap))
            location()
            Spacer(Modifier.height(gap))
            calendar()
        }
    }
}

// Totals card: the grams figure, daily average and record counts,
// or a progress indicator while the summary is still loading.
@Composable
private fun SummaryCard(state: StatsUiState) {
    val summary = state.summary
    Column(
        modifier = Modifier.fillMaxWidth().panel(CardCorner).padding(horizontal = 24.dp, vertical = 20.dp),
    ) {
        CapsLabel("合计摄入")
        Spacer(Modifier.height(6.dp))
        // The spinner shows only while the summary is null and loading is set. In every other case
        // a null summary makes each figure fall back to 0, so the card is never blank.
        if (summary == null && state.loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = Gold,
                strokeWidth = 2.dp,
            )
        } else {
            Row(verticalAlignment = Alignment.Bottom) {
                // The total uses Locale.US with one decimal, so 12.34 shows as 12.3 with a dot
                // separator.
                Text(
                    text = String.format(Locale.US, "%.1f", summary?.totalGrams ?: 0.0),
                    style = MaterialTheme.typography.displayMedium,
                    color = Gold,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "g",
                    style = MetricUnitStyle,
                    color = Gold,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = "日均 ${String.format(Locale.US, "%.1f", summary?.dailyAvg ?: 0.0)} g · " +
                    "记录 ${summary?.recordCount ?: 0} 条 · 有记录 ${summary?.activeDays ?: 0} 天",
                style = MaterialTheme.typography.bodyMedium,
                color = TextMuted,
            )
        }
    }
}

// Small text helpers used by the stats sections: section labels, the empty-state hint
// and short date formatting.
@Composable
private fun SectionLabel(text: String) {
    Text(text, color = TextPrimary, style = MaterialTheme.typography.bodyLarge)
}

@Composable
private fun EmptyHint(text: String) {
    // The hint uses the same panel and corner as the section it replaces, so an empty section
    // still keeps its own card.
    Box(
        Modifier.fillMaxWidth().panel(CardCorner).padding(vertical = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = TextMuted, style = MaterialTheme.typography.bodyMedium)
    }
}

// Formats an ISO date as month/day; returns the input unchanged if it can't be parsed.
private fun shortDate(iso: String): String = try {
    // The input is expected as ISO yyyy-MM-dd text. Month and day print without zero padding, so
    // the fifth of March becomes 3/5.
    val d = LocalDate.parse(iso)
    String.format(Locale.US, "%d/%d", d.monthValue, d.dayOfMonth)
} catch (e: Throwable) { iso }

/**
 * Every field in this pattern is numeric, so the custom range pills show a four-digit year with a
 * two-digit month and day.
 */
private val DatePillFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
