package com.ralnevik.app.theme

// Lower-case names under which the screens import the palette, shapes and text styles. They live in
// their own file: next to the PascalCase values they would clash on the JVM getter names.

val bg = Bg
val panelSurface = PanelSurface
val surfaceRaised = SurfaceRaised
val hairline = Hairline
val hairlineSoft = HairlineSoft
val gold = Gold
val goldBright = GoldBright
val goldDeep = GoldDeep
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textMuted = TextMuted
val errorRed = ErrorRed

val cardCorner = CardCorner
val pillCorner = PillCorner

val capsLabelStyle = CapsLabelStyle
val metricUnitStyle = MetricUnitStyle
