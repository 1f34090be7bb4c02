/*
 * Defines two 24 by 24 vector icons as filled shapes built with PathBuilder; lazy creates each one
 * on first access and reuses it after that.
 */
package com.ralnevik.app.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/** Placeholder art: a plain filled rounded square. */
val CalendarIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "Calendar",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = PathBuilder().apply {
            moveTo(7f, 4f)
            lineTo(17f, 4f)
            // Each arc has radius 3 and the sweep flag set, turning each corner clockwise between
            // straight edges inset 3 units, for example from (17,4) round to (20,7).
            arcTo(3f, 3f, 0f, false, true, 20f, 7f)
            lineTo(20f, 17f)
            arcTo(3f, 3f, 0f, false, true, 17f, 20f)
            lineTo(7f, 20f)
            arcTo(3f, 3f, 0f, false, true, 4f, 17f)
            lineTo(4f, 7f)
            arcTo(3f, 3f, 0f, false, true, 7f, 4f)
            close()
        }.nodes,
        fill = SolidColor(Color.Black),
    ).build()
}

/** Placeholder art: a plain filled circle. */
val ShareIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "Share",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = PathBuilder().apply {
            moveTo(12f, 4f)
            // The full circle is drawn as two large half arcs between the top point (12,4) and the
            // bottom point (12,20), because an arc whose start and end are the same point draws
            // nothing.
            arcTo(8f, 8f, 0f, true, true, 12f, 20f)
            arcTo(8f, 8f, 0f, true, true, 12f, 4f)
            close()
        }.nodes,
        fill = SolidColor(Color.Black),
    ).build()
}
