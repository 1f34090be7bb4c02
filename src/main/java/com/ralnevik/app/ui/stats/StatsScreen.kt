package com.ralnevik.app.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralnevik.app.export.shareCsv
import com.ralnevik.app.ui.component.DayPickerDialog
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatsScreen(viewModel: StatsViewModel, modifier: Modifier = Modifier) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Picker visibility uses rememberSaveable, so an open date dialog survives rotation and
    // process recreation.
    var showFromPicker by rememberSaveable { mutableStateOf(false) }
    var showToPicker by rememberSaveable { mutableStateOf(false) }

    // 导出文件就绪后直接弹出分享面板
    LaunchedEffect(state.exportedFile) {
        // The effect is keyed on the file, so it runs once per new export. A share failure is
        // swallowed by runCatching, and consumeExport still runs, which clears the file so the
        // share sheet does not reopen on recomposition or return to the screen.
        state.exportedFile?.let { file ->
            runCatching { context.shareCsv(file) }
            // The export must be consumed even when sharing throws. Otherwise the same file stays
            // in state and the effect cannot fire again for a repeated export of that file.
            viewModel.consumeExport()
        }
    }

    // The pull-to-refresh box wraps the whole Scaffold, so a pull anywhere on the screen, the top
    // bar included, triggers refresh.
    PullToRefreshBox(
        isRefreshing = state.refreshing,
        onRefresh = viewModel::refresh,
        modifier = modifier.fillMaxSize(),
    ) {

    Scaffold(topBar = { StatsTopBar() }) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { PeriodPill(state.period, viewModel::onPeriodChange) }

            // The range row appears only for the custom period. The chosen from and to dates stay
            // in state when the period changes away and back.
            if (state.period == StatsPeriod.CUSTOM) {
                item {
                    CustomRangeRow(
                        label = state.rangeLabel,
                        customFrom = state.customFrom,
                        customTo = state.customTo,
                        onFromClick = { showFromPicker = true },
                        onToClick = { showToPicker = true },
                    )
                }
            }

            item {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    StatSummaryCard(
                        label = "总支出",
                        value = "¥${state.totalExpense.toYuanString()}",
                        valueColor = MojitoExpense,
                        background = MojitoSurface,
                        tint = MojitoTextSecondary,
                        modifier = Modifier.weight(1f),
                    )
                    // Balance is income minus expense and can go negative. The colour switches to
                    // the expense colour below zero, while exactly zero still shows as income.
                    val balance = state.totalIncome - state.totalExpense
                    StatSummaryCard(
                        label = "结余",
                        value = "¥${balance.toYuanString()}",
                        valueColor = if (balance >= 0) MojitoIncome else MojitoExpense,
                        background = MojitoPeachSurface,
                        tint = MojitoPeach,
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            item { SectionTitle("支出分布") }
            item {
                DistributionSection(
                    slices = state.slices,
                    totalExpense = state.totalExpense,
                    emptyText = "暂无支出记录",
                )
            }

            item { SectionTitle("收入分布") }
            item {
                // The parameter is named totalExpense but receives total income here. Percentages
                // for income slices are taken against income, not expense.
                DistributionSection(
                    slices = state.incomeSlices,
                    totalExpense = state.totalIncome,
                    emptyText = "暂无收入记录",
                )
            }

            item { SectionTitle("本月流水") }
            when {
                state.loading -> item {
                    Text(
                        "加载中...", color = MojitoTextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    )
                }
                state.monthRecords.isEmpty() -> item {
                    Text(
                        "本月暂无流水记录", color = MojitoTextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    )
                }
                else -> items(state.monthRecords, key = { it.id }) { item ->
                    CompactRecordItem(item = item, onDelete = viewModel::softDelete)
                }
            }

            // 历史月度入口置于流水下方
            item {
                OutlinedButton(onClick = viewModel::goPrevMonth, modifier = Modifier.fillMaxWidth()) {
                    Text("查看上月流水")
                }
            }

            // 数据备份——导出 CSV 后直接分享面板
            item {
                // The button is disabled while exporting, which keeps repeated taps from starting
                // overlapping exports.
                OutlinedButton(
                    onClick = viewModel::export,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.exporting,
                ) {
                    Text(if (state.exporting) "导出中..." else "导出本月数据(CSV)")
                }
                // An empty message means there is nothing to show, so no extra line is laid out.
                if (state.exportMessage.isNotEmpty()) {
                    Text(
                        state.exportMessage, color = MojitoTextSecondary, fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    )
                }
            }

            item { Spacer(Modifier.height(12.dp)) }
        }
    }

    }

    // The dialogs sit outside the refresh box and Scaffold. They only read state and write back
    // through the view model, so either can open no matter how far the list has scrolled.
    if (showFromPicker) {
        DayPickerDialog(
            selected = state.customFrom,
            onDismiss = { showFromPicker = false },
            onPick = { date -> viewModel.onCustomFromChange(date); showFromPicker = false },
        )
    }
    if (showToPicker) {
        DayPickerDialog(
            selected = state.customTo,
            onDismiss = { showToPicker = false },
            onPick = { date -> viewModel.onCustomToChange(date); showToPicker = false },
        )
    }
}

@Composable
private fun StatsTopBar() {
    // Status bar padding is applied after the background, so the primary colour extends behind the
    // status bar while the title sits below it.
    Box(
        modifier = Modifier.fillMaxWidth().background(MojitoPrimary).statusBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.height(56.dp).padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "统计概览",
                color = MojitoOnTopBar,
                fontSize = 16.sp,
                fontWeight = FontWeight.W600,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun PeriodPill(selected: StatsPeriod, onChange: (StatsPeriod) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(40.dp))
            .background(MojitoPill)
            .padding(4.dp),
    ) {
        // One segment is drawn per enum entry, in declaration order. Adding a StatsPeriod adds a
        // segment, and all segments share the width equally.
        StatsPeriod.entries.forEach { period ->
            val active = period == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(40.dp))
                    .background(if (active) MojitoCharcoal else Color.Transparent)
                    .clickable { onChange(period) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = period.label,
                    color = if (active) MojitoOnTopBar else MojitoTextSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (active) FontWeight.W600 else FontWeight.W500,
                )
            }
        }
    }
}

@Composable
private fun CustomRangeRow(
    label: String,
    customFrom: LocalDate?,
    customTo: LocalDate?,
    onFromClick: () -> Unit,
    onToClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(MojitoSurface)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null date shows a prompt instead of a formatted day, so each end of the range can be
        // picked on its own.
        DatePill(text = customFrom?.format(DatePillFormat) ?: "选择开始日期", onClick = onFromClick)
        Text("至", color = MojitoTextSecondary, fontSize = 13.sp)
        DatePill(text = customTo?.format(DatePillFormat) ?: "选择结束日期", onClick = onToClick)
    }
        // With no label a spacer of the same 12dp replaces the text's bottom padding, so the card
        // height stays close either way.
        if (label.isNotEmpty()) {
            Text(
                text = "当前区间：$label",
                color = MojitoTextSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 12.dp),
            )
        } else {
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun DatePill(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(MojitoPill)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(text, color = MojitoCharcoal, fontSize = 13.sp)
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

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = MojitoTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.W600)
}

@Composable
private fun DistributionSection(
    slices: List<com.ralnevik.app.ui.stats.StatsSliceUi>,
    totalExpense: Long,
    emptyText: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(MojitoSurface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (slices.isEmpty()) {
            Text(
                text = emptyText,
                color = MojitoTextSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            )
        } else {
            // Colours are picked by position and wrap with modulo, so a ninth slice reuses the
            // first colour. Slice order from state therefore decides each category's colour.
            slices.forEachIndexed { index, slice ->
                val percent = percent(slice.amount, totalExpense)
                DistributionSliceRow(
                    slice = slice,
                    percent = percent,
                    fillColor = SliceColors[index % SliceColors.size],
                )
            }
        }
    }
}

@Composable
private fun DistributionSliceRow(
    slice: com.ralnevik.app.ui.stats.StatsSliceUi,
    percent: Int,
    fillColor: Color,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .background(fillColor, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(slice.emoji, fontSize = 15.sp)
            }
            Spacer(Modifier.width(10.dp))
            Column {
                Text(slice.category, color = MojitoTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.W500)
                Text("$percent%", color = MojitoTextSecondary, fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            Text(
                text = "¥${slice.amount.toYuanString()}",
                color = MojitoExpense,
                fontSize = 13.sp,
                fontWeight = FontWeight.W600,
            )
        }
        Spacer(Modifier.height(6.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(CircleShape)
                .background(MojitoPillSmall),
        ) {
            // The bar width is clamped to 0..1, so a percent below 0 or above 100 still draws an
            // empty or full bar instead of overflowing the track.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = (percent / 100f).coerceIn(0f, 1f))
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(fillColor),
            )
        }
    }
}

@Composable
private fun CompactRecordItem(item: Record, onDelete: (Record) -> Unit) {
    // Any type other than EXPENSE is shown as income, with a plus sign and the income colour.
    val isExpense = item.type == RecordType.EXPENSE
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MojitoSurface)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(MojitoPill, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text("🐾", fontSize = 16.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.category, color = MojitoTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.W500)
            Text(item.formattedTime, color = MojitoTextTertiary, fontSize = 11.sp)
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = "${if (isExpense) "-" else "+"}¥${item.amount.toYuanString()}",
            color = if (isExpense) MojitoExpense else MojitoIncome,
            fontSize = 13.sp,
            fontWeight = FontWeight.W600,
        )
        Spacer(Modifier.width(4.dp))
        // Deletion fires immediately on tap, with no confirmation step.
        TextButton(onClick = { onDelete(item) }) {
            Text("删除", color = MojitoExpense, fontSize = 11.sp)
        }
    }
}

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

/**
 * The pattern uses non-padded month and day, so a date in March on the 5th renders as "3 月 5 日".
 */
private val DatePillFormat = DateTimeFormatter.ofPattern("M 月 d 日", Locale.CHINA)
private val WeekdayLabels = listOf("一", "二", "三", "四", "五", "六", "日")
