/*
 * Shows a Material date picker in a dialog and converts between LocalDate and the picker's
 * epoch-millisecond selection at UTC in both directions. The picker state is remembered once from
 * initialDate and read again when confirm is pressed. One colour set from mojitoDatePickerColors
 * styles both the dialog and the picker. A confirmed day goes only to onConfirm, while the cancel
 * button and dismiss requests go to onDismiss.
 */
package com.ralnevik.app.ui.component

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerColors
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import com.ralnevik.app.theme.Bg
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * 选一天。DatePicker 以 UTC 零点的毫秒数表示日期，所以进出都按 UTC 换算，
 * 不受设备时区影响。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DayPickerDialog(
    initialDate: LocalDate?,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    // A null initialDate gives a null start value, so the picker opens with no day chosen and
    // confirm stays disabled until one is tapped.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initialDate?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
    )
    val colors = mojitoDatePickerColors()
    // Confirm never calls onDismiss, so closing the dialog after a pick is up to the caller;
    // converting the millis back at UTC returns the same LocalDate that went in.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    state.selectedDateMillis?.let { millis ->
                        onConfirm(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate())
                    }
                },
                enabled = state.selectedDateMillis != null,
                content = dayPickerDialogConfirmButton,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = dayPickerDialogCancelButton)
        },
        colors = colors,
    ) {
        DatePicker(state = state, colors = colors)
    }
}

/** The app's colours for a DatePicker and its dialog, shared by every date picker. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun mojitoDatePickerColors(): DatePickerColors = DatePickerDefaults.colors(
    containerColor = PanelSurface,
    titleContentColor = TextSecondary,
    headlineContentColor = TextPrimary,
    weekdayContentColor = TextSecondary,
    dayContentColor = TextPrimary,
    selectedDayContainerColor = Gold,
    selectedDayContentColor = Bg,
    todayContentColor = Gold,
    todayDateBorderColor = Gold,
)
