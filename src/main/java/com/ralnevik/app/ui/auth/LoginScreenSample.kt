package com.ralnevik.app.ui.auth

import androidx.compose.runtime.Composable

/**
 * Login screen content with fixed sample state and no-op callbacks.
 */
internal val loginScreenSample: @Composable () -> Unit = {
    LoginScreen(
        state = AuthUiState(email = "user@demo.example", password = "secret12345"),
        onEmailChange = {},
        onPasswordChange = {},
        onSubmit = {},
        onGoRegister = {}
    )
}
