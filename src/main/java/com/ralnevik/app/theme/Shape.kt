package com.ralnevik.app.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * Highly rounded corners.
 *  - MojitoShapes: the Material shape scale
 *  - CardCorner / PillCorner / ButtonCorner: corners for cards, pills and buttons
 */
val MojitoShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

/** Radius of the main cards. */
val CardCorner = RoundedCornerShape(28.dp)

/** Fully-rounded pill. */
val PillCorner = RoundedCornerShape(50)

/** Radius of buttons. */
val ButtonCorner = RoundedCornerShape(32.dp)
