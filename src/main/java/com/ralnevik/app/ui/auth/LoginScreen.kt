/*
 * Renders a login form inside AuthScaffold from an AuthUiState snapshot and holds no state of its
 * own. Each edit or tap goes to a caller-supplied callback, so the caller must pass back an
 * updated state before typed text appears. While state.submitting is true, both fields are
 * disabled and the button shows its loading state. SwitchLink is a reusable centered
 * prompt-plus-action row that links the login and register screens.
 */
package com.ralnevik.app.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.MojitoTheme
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.ui.component.MojitoTextField
import com.ralnevik.app.ui.component.PrimaryButton

/** Email + password login. */
@Composable
fun LoginScreen(
    state: AuthUiState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onGoRegister: () -> Unit,
    modifier: Modifier = Modifier,
) = AuthScaffold(
    subtitle = "\u767b\u5f55\u4ee5\u540c\u6b65\u4f60\u7684\u8bb0\u5f55",
    error = state.errorMessage,
    modifier = modifier,
) {
    // Tying enabled to !state.submitting freezes the input while a request is in flight, so the
    // submitted values cannot change underneath it.
    MojitoTextField(
        value = state.email,
        onValueChange = onEmailChange,
        label = "\u90ae\u7bb1",
        placeholder = "you@example.com",
        keyboardType = KeyboardType.Email,
        enabled = !state.submitting,
    )
    Spacer(Modifier.height(18.dp))
    // PasswordVisualTransformation only masks what is drawn, while state.password keeps the real
    // characters.
    MojitoTextField(
        value = state.password,
        onValueChange = onPasswordChange,
        label = "\u5bc6\u7801",
        placeholder = "\u81f3\u5c11 8 \u4f4d",
        keyboardType = KeyboardType.Password,
        visualTransformation = PasswordVisualTransformation(),
        imeAction = ImeAction.Done,
        enabled = !state.submitting,
    )
    Spacer(Modifier.height(32.dp))
    // Whether the button is enabled comes entirely from state.canSubmit, which is defined in
    // AuthUiState rather than here. Loading is driven separately by submitting.
    PrimaryButton(
        text = "\u767b\u5f55",
        onClick = onSubmit,
        enabled = state.canSubmit,
        loading = state.submitting,
    )
    Spacer(Modifier.height(20.dp))
    SwitchLink(
        prompt = "\u8fd8\u6ca1\u6709\u8d26\u53f7\uff1f",
        action = "\u7acb\u5373\u6ce8\u518c",
        onClick = onGoRegister,
    )
}

/** Small tappable switch between Login ↔ Register. */
@Composable
fun SwitchLink(prompt: String, action: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // Only the action Text is clickable. Because padding follows clickable in its modifier
        // chain, the 4dp by 8dp padding lies inside the tap area and enlarges the touch target.
        Text(prompt, style = MaterialTheme.typography.bodyMedium, color = TextMuted)
        Text(
            action,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(horizontal = 4.dp, vertical = 8.dp),
        )
    }
}

/**
 * The preview uses a default AuthUiState and no-op callbacks, so nothing reacts to input.
 */
@Preview(showBackground = true)
@Composable
private fun LoginScreenPreview() = MojitoTheme {
    LoginScreen(
        state = AuthUiState(),
        onEmailChange = {}, onPasswordChange = {}, onSubmit = {}, onGoRegister = {},
    )
}
