package com.ralnevik.app.ui.auth

import androidx.compose.runtime.Composable

/**
 * Register screen content with fixed sample state and no-op callbacks.
 */
internal val registerScreenSample: @Composable () -> Unit = {
    RegisterScreen(
        AuthUiState(
            email = "user@demo.example",
            password = "secret12345",
            nickname = "小星"
        ),
        // four text-change callbacks followed by three action callbacks
        {},
        {},
        {},
        {},
        {},
        {},
        {}
    )
}
