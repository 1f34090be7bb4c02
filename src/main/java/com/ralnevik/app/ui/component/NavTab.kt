package com.ralnevik.app.ui.component

import androidx.compose.ui.graphics.vector.ImageVector

/** 导航栏的一项：文字 + 图标。 */
data class NavTab(val label: String, val icon: ImageVector)
