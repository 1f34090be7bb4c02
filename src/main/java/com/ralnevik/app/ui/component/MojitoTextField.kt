/*
 * Builds an underlined text input from BasicTextField: a label row with an optional trailing slot,
 * then the field with a placeholder, then a 1dp line beneath. Focus is tracked in local state set
 * by the field's onFocusChanged and read only by the underline to choose gold or hairline. Text
 * stays owned by the caller: value comes in and every edit goes out through onValueChange.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary

/** 小号大写标签 + 无框输入 + 底部细线（聚焦时变金）；trailing 显示在标签行右侧（如字数）。 */
@Composable
fun MojitoTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
    testTag: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Not keyed to value, so focus state survives text changes and resets only when this
    // composable leaves composition.
    var focused by remember { mutableStateOf(false) }
    Column(modifier = modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the label take the free width so trailing, when given, sits at the
            // right edge; with no trailing the label spans the row.
            CapsLabel(text = label, modifier = Modifier.weight(1f))
            trailing?.invoke()
        }
        Spacer(Modifier.height(8.dp))
        // The test tag is added only when one is given; otherwise the modifier chain is left
        // unchanged.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focused = it.isFocused }
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
            enabled = enabled,
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = if (enabled) TextPrimary else TextMuted),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            singleLine = singleLine,
            minLines = minLines,
            visualTransformation = visualTransformation,
            cursorBrush = SolidColor(Gold),
            decorationBox = { inner ->
                Box(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    // The placeholder is drawn first and inner() after it, so the cursor and typed
                    // text render over it; it disappears with the first character.
                    if (value.isEmpty() && placeholder.isNotEmpty()) {
                        Text(placeholder, color = TextMuted, style = MaterialTheme.typography.bodyLarge)
                    }
                    // BasicTextField expects inner to be placed exactly once inside the decoration
                    // box; without it the editable text is not shown.
                    inner()
                }
            },
        )
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(if (focused) Gold else Hairline),
        )
    }
}
