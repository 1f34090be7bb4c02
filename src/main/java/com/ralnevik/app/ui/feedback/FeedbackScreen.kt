/*
 * Shows a feedback form whose every field is read from `FeedbackViewModel.uiState`. Edits go back
 * through `onContentChange` and `onContactChange`, and the button calls `submit`. The screen only
 * redraws whatever state comes back. Once `state.submitted` is true, a thanks card replaces the
 * form and the submit button disappears, so the only way onward is `onBack`.
 */
package com.ralnevik.app.ui.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.ralnevik.app.theme.CardCorner
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.ErrorRed
import com.ralnevik.app.ui.component.CapsLabel
import com.ralnevik.app.ui.component.MojitoTextField
import com.ralnevik.app.ui.component.MojitoTopBar
import com.ralnevik.app.ui.component.PrimaryButton

@Composable
fun FeedbackScreen(
    onBack: () -> Unit,
    viewModel: FeedbackViewModel,
    modifier: Modifier = Modifier,
) {
    // Collection follows the lifecycle, so updates are not gathered while the screen is below
    // STARTED. Each recomposition reads one consistent snapshot of the state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    Column(modifier = modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        MojitoTopBar(title = "意见反馈", onBack = onBack)

        // Scrollable body; the submit button stays anchored below it.
        Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
        // Nothing on this screen resets `submitted`, so once it is true the form does not return
        // here.
        if (state.submitted) {
            ThanksCard(onBack = onBack)
        } else {
            Text(
                "遇到问题、想法、想加的功能，都可以写在这里。我们会一条条看。",
                color = TextMuted,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(Modifier.height(18.dp))

            CapsLabel("反馈内容")
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(PanelSurface)
                    .border(1.dp, Hairline, RoundedCornerShape(16.dp)).padding(16.dp),
            ) {
                // `Box` stacks its children, so this hint is drawn underneath the text field. It
                // is shown only while `content` is empty and vanishes after the first typed
                // character.
                if (state.content.isEmpty()) {
                    Text("比如：编辑青岛啤酒的记录时，按瓶算不出容量…", color = TextMuted, style = MaterialTheme.typography.bodyLarge)
                }
                // The field shows only `state.content`. If `onContentChange` rejects or trims
                // input, the field shows the trimmed or unchanged text rather than what was typed.
                BasicTextField(
                    value = state.content,
                    onValueChange = viewModel::onContentChange,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = TextPrimary),
                    cursorBrush = SolidColor(Gold),
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // For 42 characters this reads "42/" followed by `MAX_CONTENT`. `length` counts
                // UTF-16 units, so some emoji count as two.
                Text("${state.content.length}/${FeedbackUiState.MAX_CONTENT}", color = TextMuted, style = MaterialTheme.typography.labelMedium)
            }

            Spacer(Modifier.height(18.dp))

            MojitoTextField(
                value = state.contact,
                onValueChange = viewModel::onContactChange,
                label = "联系方式（可选）",
                placeholder = "邮箱或微信，方便我们回复你",
            )

            // The spacer sits inside the `let`, so no gap is left when there is no error.
            state.error?.let {
                Spacer(Modifier.height(14.dp))
                Text(it, color = ErrorRed, style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(Modifier.height(24.dp))
        }
        }

        // The button sits outside the scrolling column. That column has `weight(1f)` and takes the
        // remaining height, which keeps the button at the bottom however long the form grows.
        if (!state.submitted) {
            // Whether it is enabled and whether it shows loading both come from the state, so
            // double-submit guarding depends on `canSubmit` and `submitting` there.
            PrimaryButton(
                text = "提交",
                onClick = viewModel::submit,
                enabled = state.canSubmit,
                loading = state.submitting,
                modifier = Modifier.padding(bottom = 16.dp),
            )
        }
    }
}

/**
 * Confirmation card shown after a successful submission. Its only action is the same `onBack` used
 * by the top bar.
 */
@Composable
private fun ThanksCard(onBack: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(CardCorner).background(PanelSurface).padding(24.dp),
    ) {
        Text("收到了", color = Gold, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(10.dp))
        Text(
            "谢谢你的反馈。如果留了联系方式，有需要我们会回你。",
            color = TextMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))
        // The full-width `Box` lets the text keep its own width, so the pill wraps the label
        // instead of stretching across the card.
        Box(Modifier.fillMaxWidth()) {
            // `RoundedCornerShape(50)` is 50 percent, giving fully round ends. `clickable` comes
            // before `padding`, so the padded area is tappable too, and `clip` makes the ripple
            // stay inside the pill.
            Text(
                "返回",
                modifier = Modifier.clip(RoundedCornerShape(50)).background(Gold.copy(alpha = 0.12f))
                    .clickable(onClick = onBack).padding(horizontal = 20.dp, vertical = 10.dp),
                color = Gold,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
