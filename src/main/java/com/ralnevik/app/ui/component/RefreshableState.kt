/*
 * Wraps content in a vertical scroll container at least one viewport tall.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 非列表内容（空态、错误态）外包一层可纵向滚动的整屏容器，
 * 这样外层 PullToRefreshBox 仍能收到下拉手势。内容至少占满一屏高度。
 */
@Composable
fun RefreshableState(content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // heightIn comes after verticalScroll, where the max height is unbounded, so it only sets
        // a floor equal to the viewport height; propagateMinConstraints then passes that floor to
        // content so it can centre itself.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight),
            propagateMinConstraints = true,
        ) {
            content()
        }
    }
}
