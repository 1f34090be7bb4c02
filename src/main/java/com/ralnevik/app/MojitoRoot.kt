package com.ralnevik.app

import androidx.compose.runtime.Composable
import com.ralnevik.app.theme.MojitoTheme

/** Activity content: the app under its fixed Black & Gold theme. */
@Composable
fun MojitoRoot() {
    MojitoTheme { MojitoApp() }
}

