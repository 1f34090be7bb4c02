/*
 * Renders one group of a grouped drink list inside a lazy list. Each group has a header row that
 * picks the group's only variant or toggles it open. An open group also shows a row for each
 * variant and a pill to add a new variant. The open group is shared through expandedGroup as a
 * name or null, so opening one group closes any other.
 */
package com.ralnevik.app.ui.record

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ralnevik.app.domain.model.DrinkCatalogItem
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.PillCorner

class DrinkGroupItemContent(private val items: List<Pair<String, List<DrinkCatalogItem>>>, private val onPick: (DrinkCatalogItem) -> Unit, private val onCreate: () -> Unit, private val expandedGroup: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This throws if index lies outside items.
        val (name, variants) = items[index]
        // Groups are matched by name, so two groups with equal names open and close together.
        val expanded = expandedGroup.value == name
        DrinkGroupRow(name, variants, expanded, {
            // A group with a single variant is picked directly; otherwise it toggles open
            if (variants.size == 1) {
                onPick(variants.first())
            } else {
                expandedGroup.value = if (expanded) null else name
            }
        })
        // The size check keeps a single-variant group from listing its variants even if
        // expandedGroup holds its name.
        if (expanded && variants.size > 1) {
            for (variant in variants) {

                VariantRow(variant, { onPick(variant) })
            }
            Text(
                    text = "＋ 加个规格", modifier = Modifier.clip(shape = PillCorner).clickable(onClick = onCreate).padding(horizontal = 12.dp, vertical = 8.dp), color = Gold, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
