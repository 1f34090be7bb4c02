/*
 * Holds the sign-in and registration form in one StateFlow that is updated only by immutable
 * copies and exposed read-only. Each field handler also clears errorMessage. sendCode and submit
 * take a snapshot of the state, return early if a guard fails, set a busy flag, then run the
 * repository call in viewModelScope and clear the flag on both success and failure.
 */
package com.ralnevik.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnevik.app.domain.repository.AuthRepository
import com.ralnevik.app.ui.common.toUserMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    fun onEmailChange(value: String) {
        _state.update { it.copy(email = value, errorMessage = null) }
    }

    fun onPasswordChange(value: String) {
        _state.update { it.copy(password = value, errorMessage = null) }
    }

    fun onNicknameChange(value: String) {
        _state.update { it.copy(nickname = value, errorMessage = null) }
    }

    fun onCodeChange(value: String) {
        // Keeps only digits and at most six of them, so "12-34 5678" becomes "123456".
        val normalized = value.filter { it.isDigit() }.take(6)
        _state.update { it.copy(code = normalized, errorMessage = null) }
    }

    /** 发送邮箱验证码，并启动 60s 倒计时。 */
    fun sendCode() {
        val current = _state.value
        // Repeat taps do nothing while a send is in flight, while the cooldown is running, or
        // while the email is blank.
        if (current.sendingCode || current.codeCooldown > 0 || current.email.isBlank()) return
        _state.update { it.copy(sendingCode = true, errorMessage = null) }
        viewModelScope.launch {
            // Sends the email as it was when sendCode was called, with surrounding whitespace
            // trimmed.
            runCatching { authRepository.sendEmailCode(current.email.trim()) }
                .onSuccess {
                    _state.update { it.copy(sendingCode = false, codeCooldown = 60) }
                    // 倒计时在 ViewModel 协程里推进，每秒减一。
                    while (_state.value.codeCooldown > 0) {
                        // The loop runs in the same coroutine, giving about 60 one-second steps
                        // down to 0, and stops once the state shows 0.
                        delay(1000)
                        _state.update { it.copy(codeCooldown = (it.codeCooldown - 1).coerceAtLeast(0)) }
                    }
                }
                .onFailure { err ->
                    _state.update { it.copy(sendingCode = false, errorMessage = err.toUserMessage()) }
                }
        }
    }

    /** 重置整个表单。 */
    fun reset() {
        _state.value = AuthUiState()
    }

    fun login(onSuccess: () -> Unit) = submit(onSuccess) { state ->
        authRepository.login(state.email.trim(), state.password)
    }

    fun register(onSuccess: () -> Unit) = submit(onSuccess) { state ->
        authRepository.register(
            email = state.email.trim(),
            password = state.password,
            nickname = state.nickname.trim(),
            code = state.code.trim(),
        )
    }

    private fun submit(onSuccess: () -> Unit, block: suspend (AuthUiState) -> Any) {
        val current = _state.value
        if (!current.canSubmit) return
        _state.update { it.copy(submitting = true, errorMessage = null) }
        viewModelScope.launch {
            // The block receives the snapshot taken before launching, so edits made during
            // submission are not sent.
            runCatching { block(current) }
                .onSuccess {
                    // 成功后清掉内存里的明文密码。
                    _state.update { it.copy(password = "", submitting = false) }
                    // The callback runs only after the password has been cleared and submitting
                    // has been set back to false.
                    onSuccess()
                }
                .onFailure { err ->
                    _state.update { it.copy(submitting = false, errorMessage = err.toUserMessage()) }
                }
        }
    }
}
