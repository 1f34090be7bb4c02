/*
 * Fills all available space with the Bg colour and draws content on top of it, unpadded, inside a
 * Box.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralnevik.app.theme.Bg

/** 整屏黑底。 */
@Composable
fun MojitoBackground(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Bg),
    ) {
        content()
    }
}
