package com.ralnevik.app.ui.stats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.getStrokeColor

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatsScreen(
    onOpenSessionsHistory: () -> Unit,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = PaddingValues(),
    model: StatsViewModel = viewModel(),
) {
    // Every state change recomposes the app bar label and both layouts, since they all read this
    // value.
    val state by model.state.collectAsState()

        TopAppBar(
            title = { SectionTitle("统计") },
            actions = {
                Spacer(Modifier.width(8.dp))
                val exportLabel =
                    if (state.exporting) "导出中…" else "导出"
                Text(
                    text = exportLabel,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (state.exporting) TextMuted else Gold,
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = !state.exporting) {
                                // Taps are disabled while an export is in progress, so a second
                                // export cannot start until the state clears the exporting flag.
                                model.export()
                            }.padding(horizontal = 8.dp, vertical = 4.dp),
                )
                Spacer(Modifier.width(8.dp))
            },
        )

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .padding(paddingValues),
    ) {
        // At 720.dp and wider, the content is split into two independently scrolling columns.
        // Narrower screens get a single stacked layout.
        val useSideColumns = maxWidth >= 720.dp
        val gap = DuckSpace

        if (!useSideColumns) {
            StatsSections(state = state)
            // The single-column path returns early, so the two-column row below is only built on
            // wide screens.
            return@BoxWithConstraints
        }

        // Each column is capped at 48% of the available width, so two columns plus the gap roughly
        // fill the screen; the row scrolls horizontally in case they overflow. At 800.dp each
        // column gets at most 384.dp.
        val colWidth = maxWidth * 0.48f
        Row(
            Modifier
                .fillMaxSize()
                .horizontalScroll(rememberScrollState())
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            // Each column keeps its own scroll state, so one side can scroll without moving the
            // other.
            Column(
                Modifier
                    .widthIn(max = colWidth)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(end = gap),
                verticalArrangement = Arrangement.spacedBy(gap),
            ) {
                StatsSections(state = state)
            }
            Column(
                Modifier
                    .widthIn(max = colWidth)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(end = gap),
                verticalArrangement = Arrangement.spacedBy(gap),
            ) {
                StatsColumn2(state = state)
            }
        }
    }
}

@Composable
private fun StatsSections(state: StatsUiState) {
    BoxWithConstraints(
        Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The two dividers sit between the three sections, never before the first or after the
            // last.
            OverviewSection(state)
            HorizontalDivider(color = getStrokeColor().copy(alpha = 0.65f))
            GraphicsSection(state)
            HorizontalDivider(color = getStrokeColor().copy(alpha = 0.65f))
            FooterSection()
        }
    }
}
