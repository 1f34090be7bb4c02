/*
 * Renders the drinking calendar from DrinkCalendarViewModel's state: month navigation, a
 * Monday-first heat grid of daily grams, the month totals with the streak, the monthly goal with a
 * progress bar, and the selected day's records. The screen only reads uiState and forwards taps to
 * the view model through previousMonth, nextMonth, selectDay, refresh and setMonthlyGoal. Its own
 * state is just the sharing flag and whether the goal dialog is open. Sharing launches
 * shareMonthImage in the composition's coroutine scope with a ShareCardRenderer remembered per
 * context, and each private composable below draws one panel from plain values passed in.
 */
package com.ralnevik.app.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralnevik.app.domain.model.DrinkRecord
import com.ralnevik.app.export.ShareCardRenderer
import com.ralnevik.app.theme.CardCorner
import com.ralnevik.app.theme.ErrorRed
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.GoldBright
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary
import com.ralnevik.app.ui.component.CapsLabel
import com.ralnevik.app.ui.component.InlineErrorRow
import com.ralnevik.app.ui.component.MojitoTextField
import com.ralnevik.app.ui.component.MojitoTopBar
import com.ralnevik.app.ui.component.RecordCard
import com.ralnevik.app.ui.component.panel
import com.ralnevik.app.ui.icon.ShareIcon
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.sqrt
import kotlinx.coroutines.launch

/**
 * Formats the selected day's heading, so day 5 of month 3 reads "3 月 5 日"; the weekday header
 * below starts on Monday to match MonthGrid's leading-cell count.
 */
private val DayTitleFormat = DateTimeFormatter.ofPattern("M 月 d 日", Locale.CHINA)
private val WeekdayHeader = listOf("一", "二", "三", "四", "五", "六", "日")

/** 饮酒日历：月历（每日克数）、当天记录、连续天数、月度目标与月报分享。 */
@Composable
fun DrinkCalendarScreen(viewModel: DrinkCalendarViewModel, onBack: () -> Unit) {
    // uiState is kept as a State object as well as delegated, because shareMonthImage receives it
    // and can read the value current when the coroutine runs rather than one captured at the tap.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val state by uiState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val renderer = remember(context) { ShareCardRenderer(context) }
    // shareMonthImage clears this flag when it finishes, success or not.
    val sharing = remember { mutableStateOf(false) }
    // rememberSaveable keeps the goal dialog open across configuration changes, whereas the
    // sharing flag uses plain remember and starts again as false.
    var showGoalDialog by rememberSaveable { mutableStateOf(false) }
    // Read on each recomposition of this screen; it drives the today border and the future-day
    // lock, and is separate from state.month.
    val today = LocalDate.now()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
    ) {
        MojitoTopBar(title = "饮酒日历", onBack = onBack) {
            // The flag is set before launching, so the button is disabled at once and a second tap
            // cannot start a parallel share.
            IconButton(
                onClick = {
                    sharing.value = true
                    scope.launch { shareMonthImage(renderer, uiState, context, sharing) }
                },
                enabled = !sharing.value,
                modifier = Modifier.testTag("calendar_share"),
            ) {
                Icon(ShareIcon, contentDescription = "分享月报", tint = Gold)
            }
        }

        // 月份切换
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The previous-month button is always enabled in this screen; only the forward button
            // is gated.
            IconButton(onClick = viewModel::previousMonth, modifier = Modifier.testTag("calendar_prev")) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "上个月", tint = TextSecondary)
            }
            Text(
                "${state.month.year} 年 ${state.month.monthValue} 月",
                modifier = Modifier.weight(1f),
                color = TextPrimary,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            // canGoNext comes from the view model; when false the button is disabled and its icon
            // dims to 40% of the muted colour.
            IconButton(
                onClick = viewModel::nextMonth,
                enabled = state.canGoNext,
                modifier = Modifier.testTag("calendar_next"),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = "下个月",
                    tint = if (state.canGoNext) TextSecondary else TextMuted.copy(alpha = 0.4f),
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // The error row sits above the grid and retries through refresh, without hiding what is
        // already shown below it.
        state.errorMessage?.let {
            InlineErrorRow(it, onRetry = viewModel::refresh, modifier = Modifier.padding(bottom = 8.dp))
        }

        // The spinner replaces the grid only while loading and nothing has been loaded yet; once
        // loaded is true, later loads keep the grid on screen.
        if (state.loading && !state.loaded) {
            Box(Modifier.fillMaxWidth().padding(vertical = 72.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Gold, strokeWidth = 2.dp)
            }
        } else {
            MonthGrid(state = state, today = today, onSelect = viewModel::selectDay)
        }
        Spacer(Modifier.height(16.dp))

        MonthSummary(state)
        Spacer(Modifier.height(16.dp))

        // Clear calls setMonthlyGoal(null) straight away, while edit only opens the dialog, whose
        // save calls the same setter.
        GoalPanel(
            goal = state.monthlyGoal,
            monthGrams = state.monthGrams,
            onEdit = { showGoalDialog = true },
            onClear = { viewModel.setMonthlyGoal(null) },
        )
        Spacer(Modifier.height(16.dp))

        // The day list appears only once a day is selected; future days cannot be picked from the
        // grid because their cells are not clickable.
        state.selected?.let { date ->
            DayRecords(date = date, loading = state.dayLoading, records = state.dayItems)
        }
        Spacer(Modifier.height(24.dp))
    }

    // The dialog lives outside the scrolling column; save hands the parsed value, which may be
    // null, to the view model and then closes the dialog.
    if (showGoalDialog) {
        GoalDialog(
            current = state.monthlyGoal,
            onDismiss = { showGoalDialog = false },
            onSave = { grams ->
                viewModel.setMonthlyGoal(grams)
                showGoalDialog = false
            },
        )
    }
}

/** Monday-first grid of the focused month; each cell shows the day's grams, tinted by amount. */
@Composable
private fun MonthGrid(state: DrinkCalendarUiState, today: LocalDate, onSelect: (LocalDate) -> Unit) {
    val month = state.month
    val first = month.atDay(1)
    // Monday is 1 in java.time, so a month starting on Thursday gets 3 blank leading cells.
    val leading = first.dayOfWeek.value - 1
    // lengthOfMonth follows the calendar, so February gets 29 cells in a leap year.
    val length = month.lengthOfMonth()
    // This is the ceiling of (leading + length) / 7: a 31-day month starting on Saturday has
    // leading 5 and needs (5 + 31 + 6) / 7 = 6 rows, while a 28-day month starting on Monday fills
    // exactly 4.
    val rows = (leading + length + 6) / 7
    // Floor of 1.0 keeps the ratio finite when every day is zero.
    val maxGrams = state.days.values.maxOfOrNull { it.grams }?.coerceAtLeast(1.0) ?: 1.0
    Column(Modifier.fillMaxWidth().panel(CardCorner).padding(12.dp)) {
        Row(Modifier.fillMaxWidth()) {
            WeekdayHeader.forEach { d ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Text(d, color = TextMuted, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        (0 until rows).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                (0 until 7).forEach { col ->
                    val dayOfMonth = row * 7 + col - leading + 1
                    Box(Modifier.weight(1f).aspectRatio(1f).padding(2.dp)) {
                        // With leading 3, the cell at row 0, column 3 gets 0 + 3 - 3 + 1 = 1;
                        // cells outside 1..length stay as empty boxes that still take their
                        // weight, so the columns stay aligned.
                        if (dayOfMonth in 1..length) {
                            val date = month.atDay(dayOfMonth)
                            // state.dayOf can return null for a day without data, and DayCell
                            // treats that as zero grams.
                            DayCell(
                                date = date,
                                day = state.dayOf(date),
                                maxGrams = maxGrams,
                                isToday = date == today,
                                isSelected = date == state.selected,
                                isFuture = date.isAfter(today),
                                onClick = { onSelect(date) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one day: the fill strength follows the square-rooted share of the month's heaviest day,
 * the border marks selection ahead of today, and future days are greyed and ignore taps.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    day: CalendarDay?,
    maxGrams: Double,
    isToday: Boolean,
    isSelected: Boolean,
    isFuture: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    val grams = day?.grams ?: 0.0
    // Square root lifts small days so they stay visible next to the month's heaviest day.
    val ratio = sqrt(grams / maxGrams).toFloat().coerceIn(0f, 1f)
    // With maxGrams 64, a 16 g day gives ratio sqrt(0.25) = 0.5 and alpha 0.14 + 0.25 = 0.39, and
    // the heaviest day reaches 0.64; zero-gram days get the plain panel colour, not a faint gold.
    val fill = if (grams > 0.0) Gold.copy(alpha = 0.14f + 0.5f * ratio) else PanelSurface
    // clip comes before background so the fill follows the 8dp rounded corners.
    var cell = Modifier
        .fillMaxSize()
        .clip(shape)
        .background(fill)
    // Selection wins over today: a selected today gets the 2dp bright border, not the 1dp gold
    // one.
    cell = when {
        isSelected -> cell.border(2.dp, GoldBright, shape)
        isToday -> cell.border(1.dp, Gold, shape)
        else -> cell.border(1.dp, Hairline, shape)
    }
    // The test tag embeds LocalDate's ISO text, giving calendar_day_ followed by yyyy-MM-dd.
    Box(
        cell
            .clickable(enabled = !isFuture, onClick = onClick)
            .testTag("calendar_day_$date"),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                date.dayOfMonth.toString(),
                color = when {
                    isFuture -> TextMuted.copy(alpha = 0.5f)
                    isToday -> Gold
                    else -> TextPrimary
                },
                style = MaterialTheme.typography.labelMedium,
            )
            if (grams > 0.0) {
                // Grams are rounded to whole numbers, so 12.6 shows as "13g" and a day above zero
                // but under 0.5 g shows as "0g".
                Text(
                    String.format(Locale.US, "%.0fg", grams),
                    color = TextPrimary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** Month totals and the current streak. */
@Composable
private fun MonthSummary(state: DrinkCalendarUiState) {
    Column(Modifier.fillMaxWidth().panel(CardCorner).padding(horizontal = 20.dp, vertical = 16.dp)) {
        CapsLabel("本月")
        Spacer(Modifier.height(6.dp))
        // Locale.US keeps a dot as decimal separator whatever the device locale; grams show one
        // decimal, and the day and record counts come straight from state.
        Text(
            "${String.format(Locale.US, "%.1f", state.monthGrams)} g · 有记录 ${state.monthActiveDays} 天 · 记录 ${state.monthRecords} 条",
            color = TextPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The streak line is left out while state.streak is null.
        state.streak?.let { streak ->
            Spacer(Modifier.height(6.dp))
            Text(
                "连续饮酒 ${streak.current} 天 · 最长 ${streak.best} 天",
                color = TextSecondary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("calendar_streak"),
            )
        }
    }
}

/** The monthly grams goal with progress; set through the dialog, cleared directly. */
@Composable
private fun GoalPanel(goal: Double?, monthGrams: Double, onEdit: () -> Unit, onClear: () -> Unit) {
    Column(Modifier.fillMaxWidth().panel(CardCorner).padding(horizontal = 20.dp, vertical = 16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            CapsLabel("本月目标", modifier = Modifier.weight(1f))
            // Clear is offered only when a goal exists; the same condition switches the edit label
            // from 设置 to 修改.
            if (goal != null) {
                TextButton(onClick = onClear, modifier = Modifier.testTag("calendar_goal_clear")) {
                    Text("清除", color = TextMuted)
                }
            }
            TextButton(onClick = onEdit, modifier = Modifier.testTag("calendar_goal")) {
                Text(if (goal == null) "设置" else "修改", color = Gold)
            }
        }
        if (goal == null) {
            Text("未设置", color = TextMuted, style = MaterialTheme.typography.bodyMedium)
        } else {
            // Over means strictly above the goal, so reaching it exactly keeps the normal colours;
            // text and bar turn red together.
            val over = monthGrams > goal
            Text(
                "${String.format(Locale.US, "%.1f", monthGrams)} / ${String.format(Locale.US, "%.0f", goal)} g",
                color = if (over) ErrorRed else TextPrimary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("calendar_goal_value"),
            )
            Spacer(Modifier.height(8.dp))
            // progress is clamped to 0..1, so 150 g against a 100 g goal shows a full bar rather
            // than 1.5.
            LinearProgressIndicator(
                progress = { (monthGrams / goal).toFloat().coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = if (over) ErrorRed else Gold,
                trackColor = Hairline,
            )
        }
    }
}

/** The tapped day's records. */
@Composable
private fun DayRecords(date: LocalDate, loading: Boolean, records: List<DrinkRecord>) {
    Text(date.format(DayTitleFormat), color = TextPrimary, style = MaterialTheme.typography.bodyLarge)
    Spacer(Modifier.height(8.dp))
    // Loading takes precedence, so no records are shown while dayLoading is true, even if dayItems
    // is not empty.
    when {
        loading -> Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Gold, strokeWidth = 2.dp)
        }
        records.isEmpty() ->
            Text("当天没有记录", color = TextMuted, style = MaterialTheme.typography.bodyMedium)
        else -> Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            // A plain Column is used because the screen's outer Column already scrolls vertically.
            records.forEach { record -> RecordCard(record) }
        }
    }
}

/** 月度目标输入；留空保存即清除目标。 */
@Composable
private fun GoalDialog(current: Double?, onDismiss: () -> Unit, onSave: (Double?) -> Unit) {
    // The field starts from the current goal without decimals, so a goal of 120.4 opens as "120"
    // and saving it unchanged stores 120.
    var text by rememberSaveable {
        mutableStateOf(current?.let { String.format(Locale.US, "%.0f", it) } ?: "")
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = GoalDialogLabels.monthGoalTitle,
        text = {
            MojitoTextField(
                value = text,
                onValueChange = { v -> text = v.filter { it.isDigit() || it == '.' } },
                label = "每月酒精克数",
                placeholder = "留空则清除目标",
                keyboardType = KeyboardType.Decimal,
                testTag = "calendar_goal_input",
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(text.toDoubleOrNull()) },
                modifier = Modifier.testTag("calendar_goal_save"),
                content = GoalDialogLabels.saveButtonLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = GoalDialogLabels.cancelButtonLabel)
        },
        containerColor = PanelSurface,
    )
}
