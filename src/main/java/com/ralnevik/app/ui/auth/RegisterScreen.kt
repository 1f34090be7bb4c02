/*
 * Renders the registration form as a stateless Compose screen. Every field value, busy flag and
 * error comes from AuthUiState, and every edit or tap goes back through the callback parameters,
 * so the caller owns and updates the state. The inputs sit inside AuthScaffold, which also
 * receives state.errorMessage. While state.submitting is true, all text fields are disabled and
 * the primary button shows loading. The send-code control takes its label, colour and clickability
 * from sendingCode, codeCooldown and the email text.
 */
package com.ralnevik.app.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.MojitoTheme
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.ui.component.MojitoTextField
import com.ralnevik.app.ui.component.PrimaryButton

/** 注册页。 */
@Composable
fun RegisterScreen(
    state: AuthUiState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onNicknameChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onSubmit: () -> Unit,
    onGoLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AuthScaffold(
        headline = "开启你的第一杯记录",
        error = state.errorMessage,
        modifier = modifier,
    ) {
        // 昵称（可选）
        MojitoTextField(
            value = state.nickname,
            onValueChange = onNicknameChange,
            label = "昵称（可选）",
            placeholder = "想被怎么称呼",
            enabled = !state.submitting,
        )

        Spacer(Modifier.height(18.dp))
        MojitoTextField(
            value = state.email,
            onValueChange = onEmailChange,
            label = "邮箱",
            placeholder = "you@example.com",
            keyboardType = KeyboardType.Email,
            enabled = !state.submitting,
        )

        Spacer(Modifier.height(18.dp))
        MojitoTextField(
            value = state.password,
            onValueChange = onPasswordChange,
            label = "密码",
            placeholder = "至少 8 位",
            keyboardType = KeyboardType.Password,
            visualTransformation = PasswordVisualTransformation(),
            imeAction = ImeAction.Done,
            enabled = !state.submitting,
        )

        Spacer(Modifier.height(18.dp))
        // Bottom alignment keeps the send-code text level with the lower edge of the code field
        // rather than its label.
        Row(verticalAlignment = Alignment.Bottom) {
            // weight(1f) lets the code field take all the row width left after the spacer and the
            // send-code text.
            MojitoTextField(
                value = state.code,
                onValueChange = onCodeChange,
                label = "邮箱验证码",
                modifier = Modifier.weight(1f),
                placeholder = "6 位数字",
                keyboardType = KeyboardType.Number,
                enabled = !state.submitting,
            )
            Spacer(Modifier.width(10.dp))
            // 发验证码按钮：冷却中数字倒计时、禁用态弱化
            val codeLabel = when {
                state.sendingCode -> "发送中…"
                state.codeCooldown > 0 -> "${state.codeCooldown}s"
                else -> "发验证码"
            }
            // Taps work only with no send in flight, a cooldown of exactly 0 and non-blank email
            // text. The muted colour depends only on sending and cooldown, not on the email. Clip
            // comes before clickable so the ripple stays inside the pill shape, and padding comes
            // after it so the padded area is tappable too.
            Text(
                text = codeLabel,
                style = MaterialTheme.typography.bodyMedium,
                color = if (state.codeCooldown > 0 || state.sendingCode) TextMuted else Gold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable(
                        enabled = !state.sendingCode && state.codeCooldown == 0 &&
                            state.email.isNotBlank(),
                        onClick = { onSendCode() },
                    )
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            )
        }

        Spacer(Modifier.height(32.dp))
        // Enablement comes straight from state.canSubmit. This screen does no checking itself, so
        // the length and digit hints are only placeholders.
        PrimaryButton(
            text = "注册并开始",
            onClick = onSubmit,
            enabled = state.canSubmit,
            loading = state.submitting,
        )

        Spacer(Modifier.height(20.dp))
        SwitchLink(prompt = "已经有账号？", action = "去登录", onClick = onGoLogin)
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF0E0B07)
@Composable
private fun RegisterScreenPreview() {
    // The preview uses a default AuthUiState and seven no-op lambdas, one per callback in
    // parameter order.
    MojitoTheme { RegisterScreen(AuthUiState(), {}, {}, {}, {}, {}, {}, {}) }
}
