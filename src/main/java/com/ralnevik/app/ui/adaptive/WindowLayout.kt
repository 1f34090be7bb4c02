package com.ralnevik.app.ui.adaptive

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo

/**
 * Reads fold / posture info from the Activity window and derives a
 * [TabletopInfo] when the device is in a horizontal tabletop posture.
 *
 * Returns null when there is no separating fold in that posture, or when no
 * Activity can be found for the current context.
 */
@Composable
fun rememberTabletopInfo(): TabletopInfo? {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current

    // Keyed on context, so a new context restarts collection. The value stays null until the first
    // layout arrives, or forever if no Activity is found.
    val layoutInfo by produceState<WindowLayoutInfo?>(initialValue = null, context) {
        val activity = findActivity(context) ?: return@produceState
        WindowInfoTracker.getOrCreate(context)
            .windowLayoutInfo(activity)
            .collect { value = it }
    }

    val info = layoutInfo ?: return null
    val fold = info.displayFeatures
        .filterIsInstance<FoldingFeature>()
        .firstOrNull { it.isSeparating } ?: return null

    // Only a horizontal fold in the tabletop (half-opened) state qualifies.
    if (fold.orientation != FoldingFeature.Orientation.HORIZONTAL) return null
    if (fold.state != FoldingFeature.State.HALF_OPENED) return null

    val screenHeightPx = configuration.screenHeightDp * density.density
    val insetTopPx = WindowInsets.safeDrawing.getTop(density)
    val insetBottomPx = WindowInsets.safeDrawing.getBottom(density)

    // Visible space above the fold is the fold's top edge minus the top inset, floored at zero.
    // The fold's own thickness, between bounds.top and bounds.bottom, counts toward neither half.
    val visibleTopPx = (fold.bounds.top - insetTopPx).coerceAtLeast(0).toFloat()
    // Below the fold: screen height minus the bottom inset minus the fold's bottom edge. With 2000
    // px height, a 100 px bottom inset and a fold bottom at 1000, that gives 900 px.
    val visibleBottomPx = (screenHeightPx - insetBottomPx - fold.bounds.bottom).coerceAtLeast(0f)
    val visibleHeightPx = visibleTopPx + visibleBottomPx
    // Both halves can be zero when insets cover everything, so return early rather than divide by
    // zero.
    if (visibleHeightPx <= 0f) return null

    // Clamp so neither half collapses to nearly nothing.
    return TabletopInfo(topFraction = (visibleTopPx / visibleHeightPx).coerceIn(0.20f, 0.80f))
}

private fun findActivity(context: Context): Activity? {
    var current: Context = context
    // Unwraps ContextWrapper layers until an Activity appears. Any non-wrapper context ends the
    // search with null.
    while (current !is Activity) {
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
    return current
}
