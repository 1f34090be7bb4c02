/*
 * Draws a goblet icon on a Canvas: a rounded-square outline framing a cup, its filled liquid, a
 * stem and a foot. Every coordinate is a fraction of u, the smaller canvas side, so the mark
 * scales with size, and all strokes share one width.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.Gold

/** 内嵌酒杯标志。 */
@Composable
fun LogoMark(
  modifier: Modifier = Modifier,
  size: Dp = 28.dp,
  color: Color = Gold,
) {
  Canvas(modifier = modifier.size(size)) {
    val u = this.size.minDimension
    // A stroke is centred on its path, so the frame is inset by half the width to stay inside the
    // canvas; at the default 28dp the stroke is about 1.54dp.
    val stroke = u * 0.055f
    val inset = stroke / 2f
    drawRoundRect(
      color = color,
      topLeft = Offset(inset, inset),
      size = Size(u - stroke, u - stroke),
      cornerRadius = CornerRadius(u * 0.24f),
      style = Stroke(width = stroke),
    )

    val cx = u / 2f
    val cupTop = u * 0.29f
    val cupBottom = u * 0.55f
    val halfW = u * 0.15f
    // The liquid surface sits 40% of the way down the cup; for u = 100 that is 29 + 26 × 0.4 =
    // 39.4.
    val lipY = cupTop + (cupBottom - cupTop) * 0.40f

    // This is an open path: two quadratics meet at the bottom centre, so the rim gets no stroke.
    val cup = Path().apply {
      moveTo(cx - halfW, cupTop)
      quadraticBezierTo(cx - halfW, cupBottom, cx, cupBottom)
      quadraticBezierTo(cx + halfW, cupBottom, cx + halfW, cupTop)
    }
    drawPath(
      path = cup,
      color = color,
      style = Stroke(width = stroke, cap = StrokeCap.Round),
    )

    val liquid = Path().apply {
      // The liquid is narrowed to 94% of the half width at its surface and uses 0.9 control
      // points, so it is slimmer than the cup curve.
      moveTo(cx - halfW * 0.94f, lipY)
      lineTo(cx + halfW * 0.94f, lipY)
      quadraticBezierTo(cx + halfW * 0.9f, cupBottom, cx, cupBottom)
      quadraticBezierTo(cx - halfW * 0.9f, cupBottom, cx - halfW * 0.94f, lipY)
      close()
    }
    drawPath(liquid, color)

    // The stem runs from the cup bottom down to 0.72u, where a foot 0.22u wide is drawn.
    drawLine(
      color = color,
      start = Offset(cx, cupBottom),
      end = Offset(cx, u * 0.72f),
      strokeWidth = stroke,
      cap = StrokeCap.Round,
    )
    drawLine(
      color = color,
      start = Offset(cx - u * 0.11f, u * 0.72f),
      end = Offset(cx + u * 0.11f, u * 0.72f),
      strokeWidth = stroke,
      cap = StrokeCap.Round,
    )
  }
}
