/*
 * Draws one tab for each DrinkCategory entry in declaration order, and marks the entry equal to
 * selected with gold text and a gold underline. No selection state is held here. A tap only calls
 * onSelect with that category, so the caller must pass the new value back as selected for the
 * highlight to move.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.TextMuted

/** Horizontal, scrollable category tab strip. */
@Composable
fun CategoryChips(
    selected: DrinkCategory,
    onSelect: (DrinkCategory) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Horizontal scrolling lets the tabs run past narrow screens, with a fixed 20 dp gap between
    // them.
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every enum entry gets a tab, so a new category adds one, and exactly one tab is active.
        DrinkCategory.entries.forEach { category ->
            TabItem(
                label = category.label,
                active = category == selected,
                onClick = { onSelect(category) },
            )
        }
    }
}

@Composable
fun TabItem(
    label: String,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole column, padding included, is the tap target.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = if (active) Gold else TextMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(5.dp))
        // The underline is always laid out and is transparent when inactive, so all tabs keep the
        // same height and nothing shifts when the selection changes.
        Box(
            modifier = Modifier
                .width(18.dp)
                .height(1.5.dp)
                .background(
                    color = if (active) Gold else Color.Transparent,
                    shape = RoundedCornerShape(1.dp),
                ),
        )
    }
}
