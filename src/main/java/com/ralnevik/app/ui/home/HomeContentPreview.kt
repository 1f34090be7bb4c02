/*
 * Renders HomeContent in the design-time preview with a loaded state of one record and 24 grams of
 * alcohol, all callbacks doing nothing.
 */
package com.ralnevik.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true)
@Composable
private fun HomeContentPreview() {
    HomeContent(
        state = HomeUiState(todayAlcoholGrams = 24.0, todayRecordCount = 1, loaded = true),
        onStartRecord = {},
        onOpenCalendar = {},
        onRefresh = {},
    )
}
