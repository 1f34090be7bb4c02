/*
 * Draws a circular avatar: a cropped network image when avatarUrl is non-blank, otherwise a
 * gradient circle with the nickname's first character. The fallback hue comes from the nickname's
 * hash, so the same name always gets the same colours. fontSizeFor scales the letter to the circle
 * size.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ralnevik.app.data.remote.NetworkModule
import com.ralnevik.app.theme.Bg
import kotlin.math.abs

/**
 * 头像组件。有 URL 就加载网络头像；没有则用 nickname 哈希稳定出一个暖色渐变背景 +
 * 首字符。
 */
@Composable
fun Avatar(
    nickname: String,
    avatarUrl: String,
    size: Dp,
    modifier: Modifier = Modifier,
    contentDescription: String? = if (nickname.isBlank()) null else "${nickname}的头像",
) {
    if (avatarUrl.isNotBlank()) {
        // The path is passed through NetworkModule.absoluteUrl before loading. Both branches apply
        // the same size and circle clip.
        AsyncImage(
            model = NetworkModule.absoluteUrl(avatarUrl),
            contentDescription = contentDescription,
            modifier = modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Example: a hash of 123 gives 123 % 50 = 23, plus 20, so the hue is 43 degrees.
        val hue = (abs(nickname.hashCode()) % 50 + 20).toFloat()
        val c1 = Color.hsv(hue, 0.42f, 0.78f)
        // c2 has the same hue but is more saturated and darker, so the gradient runs from lighter
        // at the top to darker at the bottom.
        val c2 = Color.hsv(hue, 0.55f, 0.52f)
        Box(
            modifier = modifier
                .size(size)
                .clip(CircleShape)
                .background(Brush.verticalGradient(listOf(c1, c2))),
            contentAlignment = Alignment.Center,
        ) {
            // A blank or whitespace-only nickname shows the fixed fallback character.
            val initial = nickname.trim().let { if (it.isNotEmpty()) it.substring(0, 1) else "酒" }
            Text(
                text = initial,
                color = Bg,
                fontSize = fontSizeFor(size),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Thresholds are checked from largest down, so a 48.dp avatar matches 40.dp and gets 16.sp.
 */
private fun fontSizeFor(size: Dp): TextUnit = when {
    size >= 72.dp -> 28.sp
    size >= 52.dp -> 20.sp
    size >= 40.dp -> 16.sp
    else -> 12.sp
}
