package com.ralnevik.app.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralnevik.app.theme.gold
import com.ralnevik.app.theme.textMuted
import com.ralnevik.app.ui.component.ErrorState
import com.ralnevik.app.ui.component.FilterPill
import com.ralnevik.app.ui.component.InlineErrorRow
import com.ralnevik.app.ui.component.MojitoTopBar
import java.time.format.DateTimeFormatter

@OptIn(ExperimentalMaterial3Api::class)
@Composable fun StatsScreen(model: StatsViewModel = viewModel()) {
    val state by model.state.collectAsState()
    // These flags only record a tap on a date pill; nothing in this screen reads them or resets
    // them to false.
    var pickingFrom by remember { mutableStateOf(false) }
    var pickingTo by remember { mutableStateOf(false) }
    // The pull indicator shows only while reloading data that has already loaded once; the first
    // load uses the centered spinner below instead, so the two never show together.
    PullToRefreshBox(
        isRefreshing = state.loading && state.loaded,
        onRefresh = model::refresh,
        modifier = Modifier.fillMaxSize(),
    ) {
    Column(Modifier.fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 24.dp),
    ) {
        MojitoTopBar(title = "统计") {
            IconButton(onClick = { model.exportExcel() }) {
                Icon(Icons.Outlined.FileDownload, contentDescription = "导出 Excel")
            }
        }
        // Period selector (pill segmented control).
        PeriodSelector(period = state.period, onPeriodChange = remember(model) { model::setPeriod })
        if (state.period == StatsPeriod.CUSTOM) {
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // An unset bound shows placeholder text and an unselected pill; a set date shows
                // as, for example, 2024-03-05.
                FilterPill(label = state.customFrom?.format(DatePillFormat) ?: "开始日期", selected = state.customFrom != null, onClick = { pickingFrom = true })
                Text("至", Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.labelMedium, color = textMuted)
                FilterPill(label = state.customTo?.format(DatePillFormat) ?: "结束日期", selected = state.customTo != null, onClick = { pickingTo = true })
            }
        }
        if (state.exportError != null) {
            Spacer(Modifier.height(12.dp))
            // Retry here only clears the export error; it does not re-run the export.
            InlineErrorRow(state.exportError!!, onRetry = remember(model) { model::clearExportError })
        }
        Spacer(Modifier.height(20.dp))

        // Once data has loaded, an error is shown inline above the stale figures instead of
        // replacing them; a full-screen ErrorState appears only when nothing has loaded yet.
        if (state.loaded) {
            if (state.error != null) {
                InlineErrorRow(state.error!!, onRetry = remember(model) { model::refresh })
                Spacer(Modifier.height(16.dp))
            }
            SummaryCard(state)
            StatsSections(state)
        } else if (state.error != null) {
            ErrorState(
                message = state.error!!,
                onRetry = remember(model) { model::refresh },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            Box(Modifier.fillMaxWidth().padding(vertical = 72.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = gold, strokeWidth = 2.dp)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
    }
}

/**
 * Built once at file level because DateTimeFormatter is immutable and can be shared across calls.
 */
private val DatePillFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
