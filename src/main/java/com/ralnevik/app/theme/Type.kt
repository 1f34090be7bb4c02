/*
 * Defines the app's text styles: a Material Typography that MojitoTheme installs, plus two
 * standalone styles outside it. Display and headline roles use the device serif, while body and
 * label roles use the default sans. Roles not set here keep Material's defaults. CapsLabelStyle
 * and MetricUnitStyle are not part of the Typography, so composables must reference them by name
 * rather than through MaterialTheme.typography.
 */
package com.ralnevik.app.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Serif family for the brand and big numerals (the device serif). */
val BrandSerif: FontFamily = FontFamily.Serif

/** Clean sans for UI body copy. */
val UiSans: FontFamily = FontFamily.Default

/**
 * Line heights sit above font size by differing margins, for example displayLarge 64 over 68 but
 * bodyLarge 15 over 24, which spaces body copy more loosely than numerals. Only displayLarge has
 * negative tracking, at -1 sp, which pulls large digits together, while labelLarge spreads button
 * text by 2 sp.
 */
val MojitoTypography = Typography(
    // Largest numerals
    displayLarge = TextStyle(
        fontFamily = BrandSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 64.sp,
        lineHeight = 68.sp,
        letterSpacing = (-1).sp,
    ),
    displayMedium = TextStyle(
        fontFamily = BrandSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 40.sp,
        lineHeight = 46.sp,
        letterSpacing = 0.sp,
    ),
    // Screen titles
    headlineLarge = TextStyle(
        fontFamily = BrandSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 34.sp,
        lineHeight = 40.sp,
        letterSpacing = 0.sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = BrandSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 28.sp,
        lineHeight = 34.sp,
        letterSpacing = 0.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = UiSans,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = UiSans,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 21.sp,
        letterSpacing = 0.sp,
    ),
    // Button labels
    labelLarge = TextStyle(
        fontFamily = UiSans,
        fontWeight = FontWeight.Medium,
        fontSize = 17.sp,
        lineHeight = 22.sp,
        letterSpacing = 2.sp,
    ),
    // Micro labels
    labelMedium = TextStyle(
        fontFamily = UiSans,
        fontWeight = FontWeight.Normal,
        fontSize = 11.sp,
        lineHeight = 14.sp,
        letterSpacing = 0.5.sp,
    ),
)

/** Loose, widely tracked micro-label style. */
val CapsLabelStyle = TextStyle(
    fontFamily = UiSans,
    fontWeight = FontWeight.Normal,
    fontSize = 11.sp,
    lineHeight = 16.sp,
    letterSpacing = 2.6.sp,
)

/** Serif style for metric units. */
val MetricUnitStyle = TextStyle(
    fontFamily = BrandSerif,
    fontWeight = FontWeight.Normal,
    fontSize = 22.sp,
    lineHeight = 26.sp,
    letterSpacing = 0.sp,
)
