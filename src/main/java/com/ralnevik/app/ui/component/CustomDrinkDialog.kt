/*
 * Shows a dialog for creating or editing a custom drink, with four fields seeded from an optional
 * initial catalog entry. The fields are checked again on every recomposition, and a
 * NewDrinkCatalog is built only when every check passes. The caller owns the saving and error
 * state. While saving is true, the text fields, outside dismissal and both buttons are disabled.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.domain.repository.NewDrinkCatalog
import com.ralnevik.app.theme.ErrorRed
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary

@Composable
fun CustomDrinkDialog(
    title: String,
    initial: NewDrinkCatalog?,
    saving: Boolean,
    error: String?,
    onConfirm: (NewDrinkCatalog) -> Unit,
    onDismiss: () -> Unit,
) {
    // Every field's state is keyed on initial, so passing a different entry resets all four
    // fields, while rememberSaveable keeps typed values across configuration changes.
    var name by rememberSaveable(initial) { mutableStateOf(initial?.name ?: "") }
    var category by rememberSaveable(initial) { mutableStateOf(initial?.category ?: DrinkCategory.OTHER) }
    var abvText by rememberSaveable(initial) {
        // Alcohol content is held as text so the field can show what the user types. formatDecimal
        // turns a stored 12.0 into "12".
        mutableStateOf(initial?.abv?.let { formatDecimal(it) } ?: "")
    }
    var volumeText by rememberSaveable(initial) {
        // A stored volume of zero or less opens as an empty field instead of a number that would
        // fail validation.
        mutableStateOf(initial?.defaultVolumeMl?.takeIf { it > 0 }?.toString() ?: "")
    }

    val abv = abvText.toDoubleOrNull()
    val volume = volumeText.toIntOrNull()
    // Checks run in order and only the first failing message is kept. For example, abv "0" fails
    // the range check because zero is excluded, while "100" passes.
    val validation = when {
        name.isBlank() -> "请填写酒款名称"
        abv == null || abv <= 0.0 || abv > 100.0 -> "酒精度应在 0–100 之间"
        volume == null || volume !in 1..10000 -> "默认容量应在 1–10000 ml 之间"
        else -> null
    }
    // This keeps a freshly opened, still empty dialog from showing a validation hint before the
    // user has typed anything.
    val anyEdited = name.isNotBlank() || abvText.isNotBlank() || volumeText.isNotBlank()

    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        containerColor = PanelSurface,
        titleContentColor = TextPrimary,
        textContentColor = TextSecondary,
        title = { Text(text = title, color = TextPrimary, style = MaterialTheme.typography.headlineSmall) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                MojitoTextField(
                    value = name,
                    onValueChange = { name = it.take(64) },
                    label = "名称",
                    placeholder = "例如：家里泡的梅酒",
                    imeAction = ImeAction.Next,
                    enabled = !saving,
                    testTag = "custom_drink_name",
                )
                Spacer(Modifier.height(16.dp))
                CapsLabel("分类")
                Spacer(Modifier.height(6.dp))
                CategoryChips(selected = category, onSelect = { category = it })
                Spacer(Modifier.height(16.dp))
                MojitoTextField(
                    value = abvText,
                    onValueChange = { new -> abvText = new.filter { it.isDigit() || it == '.' }.take(5) },
                    label = "酒精度（%）",
                    placeholder = "如 12",
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Next,
                    enabled = !saving,
                    testTag = "custom_drink_abv",
                )
                Spacer(Modifier.height(16.dp))
                MojitoTextField(
                    value = volumeText,
                    onValueChange = { new -> volumeText = new.filter { it.isDigit() }.take(5) },
                    label = "默认容量（ml）",
                    placeholder = "如 330",
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done,
                    enabled = !saving,
                    testTag = "custom_drink_volume",
                )
                // An error passed in by the caller takes priority, and the local validation hint
                // is hidden while it is shown.
                when {
                    error != null -> {
                        Spacer(Modifier.height(12.dp))
                        Text(text = error, style = MaterialTheme.typography.bodyMedium, color = ErrorRed)
                    }
                    validation != null && anyEdited -> {
                        Spacer(Modifier.height(12.dp))
                        Text(text = validation, style = MaterialTheme.typography.bodyMedium, color = TextMuted)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = validation == null && !saving,
                onClick = {
                    if (validation == null && abv != null && volume != null) {
                        // The null checks on abv and volume give non-null values for the
                        // constructor. The subcategory is kept only when editing and the category
                        // is unchanged, so switching category clears it. Brand and country carry
                        // over from initial, or are empty for a new drink.
                        onConfirm(
                            NewDrinkCatalog(
                                name = name.trim(),
                                category = category,
                                subcategory = if (initial != null && category == initial.category) {
                                    initial.subcategory.orEmpty()
                                } else {
                                    ""
                                },
                                abv = abv,
                                defaultVolumeMl = volume,
                                brand = initial?.brand.orEmpty(),
                                country = initial?.country.orEmpty(),
                            ),
                        )
                    }
                },
            ) {
                // The label colour follows validation alone, while the enabled state also depends
                // on saving.
                Text(text = if (saving) "保存中…" else "保存", color = if (validation == null) Gold else TextMuted)
            }
        },
        dismissButton = {
            TextButton(enabled = !saving, onClick = onDismiss) {
                Text(text = "取消", color = TextSecondary)
            }
        },
    )
}

/**
 * Whole numbers drop their fractional part, so 40.0 becomes "40" while 12.5 stays "12.5".
 */
private fun formatDecimal(value: Double): String =
    if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()
