package com.ralnevik.app.ui.adaptive

/**
 * Describes a horizontal "tabletop" posture.
 *
 * [topFraction] is the fraction of *visible content height* above the fold.
 */
data class TabletopInfo(val topFraction: Float)
