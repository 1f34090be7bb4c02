package com.ralnevik.app.ui.profile

// Keeps at most [max] code points, so surrogate pairs are never split.
internal fun String.takeRunes(max: Int): String {
    // Returns the same string untouched when it already fits.
    if (runeCount() <= max) return this
    var end = 0
    var count = 0
    // Example: "a😀b" with max 2 advances end by 1 then 2, giving "a😀" (3 chars).
    while (end < length && count < max) {
        end += Character.charCount(codePointAt(end))
        count++
    }
    return substring(0, end)
}

// Number of code points rather than UTF-16 chars.
internal fun String.runeCount(): Int = codePointCount(0, length)
