package com.ralnevik.app

import androidx.compose.runtime.Composable
import com.ralnevik.app.theme.MojitoTheme

/** Activity content: the app under its fixed Black & Gold theme. */
@Composable
fun MojitoRoot() {
    MojitoTheme { MojitoApp() }
}

// Lower-case name Navigation uses for MainTabs; kept out of NavigationKeys.kt, where it would clash
// with MainTabs on the JVM getter name.
val mainTabs get() = MainTabs
