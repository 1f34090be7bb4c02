/*
 * Renders the focused month's totals into a share card and passes the resulting file to shareImage
 * with a fixed title, then resets the caller's sharing flag.
 */
package com.ralnevik.app.ui.calendar

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ralnevik.app.export.ShareCardRenderer
import com.ralnevik.app.export.shareImage

/** Render and share the focused month's report; failures are silent. */
internal suspend fun shareMonthImage(
    renderer: ShareCardRenderer,
    state: State<DrinkCalendarUiState>,
    context: Context,
    sharing: MutableState<Boolean>,
) {
    // State is read once here, so changes made after sharing starts do not affect the card.
    runCatching {
        val st = state.value
        renderer.renderMonth(
            st.month.year,
            st.month.monthValue,
            st.monthActiveDays,
            st.monthRecords,
            st.monthGrams,
        )
    }.onSuccess { file ->
        runCatching { shareImage(context, file, "我的饮酒月报") }
    }
    // Reached whether rendering or sharing throws, since both runCatching blocks absorb failures,
    // so the flag is always reset.
    sharing.value = false
}
