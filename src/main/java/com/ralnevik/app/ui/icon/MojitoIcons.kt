/*
 * Defines a set of 24×24 icons as Compose ImageVectors built from hand-written path commands. Each
 * top-level val builds its vector once through a lazy delegate and returns that same instance
 * afterward, while starIcon builds a new vector on every call. All icons share the 24-unit
 * viewport, a black SolidColor and STROKE_WIDTH. Every icon is stroked, except the filled star,
 * which is filled. Separate shapes within one icon are separate subpaths started with moveTo:
 * closed outlines end with close(), while stems, hands and arcs stay open so their ends get caps.
 */
package com.ralnevik.app.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Width is in viewport units, so it scales with the drawn size: at the default 24.dp one unit is
 * 1dp, and at 48dp the line becomes 3.4dp wide.
 */
private const val STROKE_WIDTH = 1.7f
/**
 * Used for both viewport axes and equal to the 24.dp default size, so coordinates map one-to-one
 * to dp at default size; every path below assumes a 0..24 square.
 */
private const val VIEWPORT = 24f

/**
 * The lazy delegate builds the vector on first read and returns the same instance afterward;
 * Kotlin's default lazy mode synchronizes that first build. Fill stays at the addPath default of
 * none, so only the stroke shows.
 */
val LocalBarIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "LocalBar",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).addPath(
        pathData = PathBuilder().apply {
            // Closed triangle with its point at (12, 12.8). The following moveTo starts a new open
            // subpath, so the stem is not joined into the triangle outline.
            moveTo(4.5f, 4.5f)
            lineTo(19.5f, 4.5f)
            lineTo(12f, 12.8f)
            close()
            moveTo(12f, 12.8f)
            lineTo(12f, 19f)
            // The base is 8 units wide, centered on the stem at x = 12.
            moveTo(8f, 19f)
            lineTo(16f, 19f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = STROKE_WIDTH,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}

val WineGlassIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "WineGlass",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).addPath(
        pathData = PathBuilder().apply {
            // The bowl is two cubics mirrored about x = 12. Control x 16.5 pairs with 7.5 (12 ±
            // 4.5) and 14.8 pairs with 9.2 (12 ± 2.8), so both sides meet at the bottom point (12,
            // 12).
            moveTo(7.5f, 3f)
            lineTo(16.5f, 3f)
            curveTo(16.5f, 9f, 14.8f, 12f, 12f, 12f)
            curveTo(9.2f, 12f, 7.5f, 9f, 7.5f, 3f)
            close()
            // Stem and base are separate open subpaths, each drawn with round caps.
            moveTo(12f, 12f)
            lineTo(12f, 19f)
            moveTo(8.5f, 19.5f)
            lineTo(15.5f, 19.5f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = STROKE_WIDTH,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}

val HomeIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "Home",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).addPath(
        pathData = PathBuilder().apply {
            // One closed outline. The roof peaks at (12, 3.5) and the walls run down to y = 20.
            // The door is a notch cut into the bottom edge, 5 units wide (x 9.5 to 14.5) and
            // rising to y = 14.
            moveTo(3.5f, 10.5f)
            lineTo(12f, 3.5f)
            lineTo(20.5f, 10.5f)
            lineTo(20.5f, 20f)
            lineTo(14.5f, 20f)
            lineTo(14.5f, 14f)
            lineTo(9.5f, 14f)
            lineTo(9.5f, 20f)
            lineTo(3.5f, 20f)
            close()
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = STROKE_WIDTH,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}

val HistoryIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "History",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).addPath(
        pathData = PathBuilder().apply {
            // Four quarter-arc cubics make a circle of radius 8.8 around (12, 12). The control
            // offset 4.86 is about 0.552 × 8.8, the usual factor for approximating a quarter
            // circle with one cubic.
            moveTo(12f, 3.2f)
            curveTo(16.86f, 3.2f, 20.8f, 7.14f, 20.8f, 12f)
            curveTo(20.8f, 16.86f, 16.86f, 20.8f, 12f, 20.8f)
            curveTo(7.14f, 20.8f, 3.2f, 16.86f, 3.2f, 12f)
            curveTo(3.2f, 7.14f, 7.14f, 3.2f, 12f, 3.2f)
            close()
            // The hands are one open polyline: down from (12, 7.2) to just below the center, then
            // out to (15.6, 14.3). With no close(), no segment returns to the start.
            moveTo(12f, 7.2f)
            lineTo(12f, 12.2f)
            lineTo(15.6f, 14.3f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = STROKE_WIDTH,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}

val GroupsIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "Groups",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).addPath(
        pathData = PathBuilder().apply {
            // The front head is a circle of radius 2.5 centered at (9, 5.9), with control offset
            // 1.4. The shoulders below are an open arc from x 3.5 to 14.5, peaking at y 13.6.
            moveTo(9f, 8.4f)
            curveTo(10.4f, 8.4f, 11.5f, 7.3f, 11.5f, 5.9f)
            curveTo(11.5f, 4.5f, 10.4f, 3.4f, 9f, 3.4f)
            curveTo(7.6f, 3.4f, 6.5f, 4.5f, 6.5f, 5.9f)
            curveTo(6.5f, 7.3f, 7.6f, 8.4f, 9f, 8.4f)
            close()
            moveTo(3.5f, 19.5f)
            curveTo(3.5f, 15.9f, 5.9f, 13.6f, 9f, 13.6f)
            curveTo(12.1f, 13.6f, 14.5f, 15.9f, 14.5f, 19.5f)
            // The rear figure is only partly drawn. Its head is the right half of a circle around
            // (16.4, 6.1), and its single shoulder curve ends in a straight drop to y 19.5. Both
            // are open subpaths.
            moveTo(16.4f, 8.2f)
            curveTo(17.5f, 8.2f, 18.4f, 7.3f, 18.4f, 6.1f)
            curveTo(18.4f, 4.9f, 17.5f, 4f, 16.4f, 4f)
            moveTo(17.2f, 13.7f)
            curveTo(19.2f, 14.1f, 20.5f, 15.8f, 20.5f, 18.2f)
            lineTo(20.5f, 19.5f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = STROKE_WIDTH,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}

val ChartIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "Chart",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).addPath(
        pathData = PathBuilder().apply {
            // The baseline spans x 4 to 20. Each bar is one vertical stroke rising from it, at x
            // 7.2, 12 and 16.8 (4.8 apart), with heights 7.5, 13.5 and 5.
            moveTo(4f, 20f)
            lineTo(20f, 20f)
            moveTo(7.2f, 20f)
            lineTo(7.2f, 12.5f)
            moveTo(12f, 20f)
            lineTo(12f, 6.5f)
            moveTo(16.8f, 20f)
            lineTo(16.8f, 15f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = STROKE_WIDTH,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}

val PersonIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "Person",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).addPath(
        pathData = PathBuilder().apply {
            // The head is a circle of radius 4 around (12, 7.2), with control offset 2.2. The
            // shoulder arc peaks at y 14 and is left open, so its ends at (4.5, 20.5) and (19.5,
            // 20.5) get round caps.
            moveTo(12f, 11.2f)
            curveTo(14.2f, 11.2f, 16f, 9.4f, 16f, 7.2f)
            curveTo(16f, 5f, 14.2f, 3.2f, 12f, 3.2f)
            curveTo(9.8f, 3.2f, 8f, 5f, 8f, 7.2f)
            curveTo(8f, 9.4f, 9.8f, 11.2f, 12f, 11.2f)
            close()
            moveTo(4.5f, 20.5f)
            curveTo(4.5f, 16.4f, 7.8f, 14f, 12f, 14f)
            curveTo(16.2f, 14f, 19.5f, 16.4f, 19.5f, 20.5f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = STROKE_WIDTH,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}

/**
 * Gear for settings — an 8-tooth outline with a circular hole in the middle.
 */
val GearIcon: ImageVector by lazy {
    // Both subpaths are only stroked, so the hole shows as a separate ring whatever the winding
    // direction of each outline.
    ImageVector.Builder(
        name = "Gear",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).addPath(
        pathData = PathBuilder().apply {
            // Center hole
            moveTo(12f, 15.2f)
            // Circle of radius 3.2 around (12, 12); 1.77 is about 0.552 × 3.2.
            curveTo(13.77f, 15.2f, 15.2f, 13.77f, 15.2f, 12f)
            curveTo(15.2f, 10.23f, 13.77f, 8.8f, 12f, 8.8f)
            curveTo(10.23f, 8.8f, 8.8f, 10.23f, 8.8f, 12f)
            curveTo(8.8f, 13.77f, 10.23f, 15.2f, 12f, 15.2f)
            close()
            // Gear body with its teeth
            moveTo(19.3f, 14.6f)
            // The outline has 32 vertices, the moveTo plus 31 lines, giving four per tooth for
            // eight teeth in a root, tip, tip, root pattern. For example, the right tooth rises
            // from (19.3, 14.6) to tips at (21, 13.9) and (21, 10.1), then drops back to (19.3,
            // 9.4).
            lineTo(21f, 13.9f)
            lineTo(21f, 10.1f)
            lineTo(19.3f, 9.4f)
            lineTo(18.9f, 8.4f)
            lineTo(19.6f, 6.7f)
            lineTo(16.9f, 4f)
            lineTo(15.2f, 4.7f)
            lineTo(14.2f, 4.3f)
            lineTo(13.5f, 2.6f)
            lineTo(9.7f, 2.6f)
            lineTo(9f, 4.3f)
            lineTo(8f, 4.7f)
            lineTo(6.3f, 4f)
            lineTo(3.6f, 6.7f)
            lineTo(4.3f, 8.4f)
            lineTo(3.9f, 9.4f)
            lineTo(2.2f, 10.1f)
            lineTo(2.2f, 13.9f)
            lineTo(3.9f, 14.6f)
            lineTo(4.3f, 15.6f)
            lineTo(3.6f, 17.3f)
            lineTo(6.3f, 20f)
            lineTo(8f, 19.3f)
            lineTo(9f, 19.7f)
            lineTo(9.7f, 21.4f)
            lineTo(13.5f, 21.4f)
            lineTo(14.2f, 19.7f)
            lineTo(15.2f, 19.3f)
            lineTo(16.9f, 20f)
            lineTo(19.6f, 17.3f)
            lineTo(18.9f, 15.6f)
            close()
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = STROKE_WIDTH,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}

val HeartIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "Heart",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).addPath(
        pathData = PathBuilder().apply {
            // Starts at the bottom tip. The first control point equals the start point, so the
            // curve leaves toward (3.4, 14.8); the last curve mirrors this, keeping the tip sharp.
            moveTo(12f, 20.2f)
            curveTo(12f, 20.2f, 3.4f, 14.8f, 3.4f, 8.9f)
            // The lobes mirror each other about x = 12 (3.4 pairs with 20.6, 7.9 with 16.1) and
            // meet at the notch (12, 6.8).
            curveTo(3.4f, 6.4f, 5.4f, 4.4f, 7.9f, 4.4f)
            curveTo(9.6f, 4.4f, 11.1f, 5.4f, 12f, 6.8f)
            curveTo(12.9f, 5.4f, 14.4f, 4.4f, 16.1f, 4.4f)
            curveTo(18.6f, 4.4f, 20.6f, 6.4f, 20.6f, 8.9f)
            curveTo(20.6f, 14.8f, 12f, 20.2f, 12f, 20.2f)
            close()
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = STROKE_WIDTH,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}

// ── Utility / action icons ────────────────────────────────────────────────────

val ChevronRightIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "ChevronRight",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).addPath(
        pathData = PathBuilder().apply {
            // Open two-segment polyline with its point at (16, 12). Without close(), no third edge
            // is drawn back to the start.
            moveTo(9.5f, 5.5f)
            lineTo(16f, 12f)
            lineTo(9.5f, 18.5f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = STROKE_WIDTH,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}

val ArrowBackIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "ArrowBack",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).addPath(
        pathData = PathBuilder().apply {
            // Open polyline pointing left, with its apex at (8, 12) and arms reaching 7 units
            // right and 7.5 units up and down.
            moveTo(15f, 4.5f)
            lineTo(8f, 12f)
            lineTo(15f, 19.5f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = STROKE_WIDTH,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}

val PlusIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "Plus",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).addPath(
        pathData = PathBuilder().apply {
            // Two 14-unit strokes crossing at (12, 12). Each subpath is a single segment, so the
            // Miter join never applies and only the round caps shape the ends.
            moveTo(12f, 5f)
            lineTo(12f, 19f)
            moveTo(5f, 12f)
            lineTo(19f, 12f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = STROKE_WIDTH,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Miter,
    ).build()
}

val CloseIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "Close",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).addPath(
        pathData = PathBuilder().apply {
            // Diagonals of the square from 6.5 to 17.5, crossing at (12, 12). As in PlusIcon, each
            // subpath is one segment, so no join is drawn.
            moveTo(6.5f, 6.5f)
            lineTo(17.5f, 17.5f)
            moveTo(17.5f, 6.5f)
            lineTo(6.5f, 17.5f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = STROKE_WIDTH,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Miter,
    ).build()
}

/**
 * Five-pointed star. Use [filled] = true for a solid ★, false for a ☆ outline.
 */
fun starIcon(filled: Boolean): ImageVector {
    // The name differs by variant. Each call builds a new ImageVector and nothing is cached,
    // unlike the lazy icons.
    val name = if (filled) "StarFilled" else "StarOutline"
    return ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).apply {
        // Ten vertices alternate between outer points and inner corners, symmetric about x = 12.
        // The path is built once here and shared by both branches.
        val pathData = PathBuilder().apply {
            moveTo(12f, 3.5f)
            lineTo(14.6f, 9.3f)
            lineTo(21f, 10.1f)
            lineTo(16.3f, 14.3f)
            lineTo(17.6f, 20.5f)
            lineTo(12f, 17.4f)
            lineTo(6.4f, 20.5f)
            lineTo(7.7f, 14.3f)
            lineTo(3f, 10.1f)
            lineTo(9.4f, 9.3f)
            close()
        }.nodes
        // The filled variant has fill and no stroke, so it covers only the area inside the path.
        // The outline variant's 1.7 stroke is centered on the path and reaches 0.85 beyond it, so
        // the outline star looks slightly larger than the filled one.
        if (filled) {
            addPath(
                pathData = pathData,
                fill = SolidColor(Color.Black),
                strokeLineWidth = 0f,
            )
        } else {
            // StrokeCap.Butt has no visible effect here, because the path is closed and has no
            // open ends.
            addPath(
                pathData = pathData,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = STROKE_WIDTH,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()
}

/** Comment bubble — rounded rectangle with a tail. */
val CommentIcon: ImageVector by lazy {
    // The body is a rectangle from (3, 5) to (21, 16.5) with corners of radius 2 (control offset
    // 1.1).
    ImageVector.Builder(
        name = "Comment",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = VIEWPORT,
        viewportHeight = VIEWPORT,
    ).addPath(
        pathData = PathBuilder().apply {
            // Rounded bubble body
            moveTo(5f, 5f)
            lineTo(19f, 5f)
            curveTo(20.1f, 5f, 21f, 5.9f, 21f, 7f)
            lineTo(21f, 14.5f)
            curveTo(21f, 15.6f, 20.1f, 16.5f, 19f, 16.5f)
            // Along the bottom edge, the outline leaves at x 9.5, slants down to the tail tip (6,
            // 19.8), then rises straight up at x = 6 before finishing the edge to the corner.
            lineTo(9.5f, 16.5f)
            lineTo(6f, 19.8f)
            lineTo(6f, 16.5f)
            lineTo(5f, 16.5f)
            curveTo(3.9f, 16.5f, 3f, 15.6f, 3f, 14.5f)
            lineTo(3f, 7f)
            curveTo(3f, 5.9f, 3.9f, 5f, 5f, 5f)
            close()
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = STROKE_WIDTH,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}
