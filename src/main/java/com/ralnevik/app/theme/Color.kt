package com.ralnevik.app.theme

import androidx.compose.ui.graphics.Color

// ── Mojito Black & Gold palette ──

val Bg = Color(0xFF0C0703)               // page background
/**
 * Card fill sits only a step lighter than Bg, so cards read as raised without a visible edge.
 */
val PanelSurface = Color(0xFF14100C)     // card fill
val SurfaceRaised = Color(0xFF1B1611)    // elevated surfaces
/**
 * Alpha 0x1F is about 12% white, so the line picks up the tint of whatever surface lies beneath
 * it.
 */
val Hairline = Color(0x1FFFFFFF)         // translucent border lines
val HairlineSoft = Color(0x12FFFFFF)

val Gold = Color(0xFFDCCBA2)             // primary gold accent
val GoldBright = Color(0xFFF4E4C6)
val GoldDeep = Color(0xFFA6896C)

val TextPrimary = Color(0xFFE8E3D8)      // warm white
val TextSecondary = Color(0xFFAFA89C)    // warm muted gray
val TextMuted = Color(0xFF857F75)

val ErrorRed = Color(0xFFCF6679)
