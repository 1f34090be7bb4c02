package com.ralnevik.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.CardCorner
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.theme.PanelSurface

/** 卡片面板：裁剪成 shape，PanelSurface 填充，1dp Hairline 描边。 */
fun Modifier.panel(shape: Shape = CardCorner): Modifier =
    this
        .clip(shape)
        .background(PanelSurface)
        .border(1.dp, Hairline, shape)
