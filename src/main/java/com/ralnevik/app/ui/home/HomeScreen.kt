/*
 * Renders the home screen. A full-width hero shows today's alcohol total in grams, and below it
 * sit a tip pill and a start-record button, all inside pull-to-refresh. HomeScreen collects the
 * view model's uiState in a lifecycle-aware way, asks for a new tip once on entry, and passes
 * everything to the stateless HomeContent, which the preview also drives. HomeContent measures the
 * available space to pick the hero height. It then splits the state between HomeHero (loading,
 * loaded or failed metric) and HomeActions (tip, inline error, button). Pull-to-refresh and both
 * retry buttons all go to the same refresh callback.
 */
package com.ralnevik.app.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.ralnevik.app.data.remote.NetworkModule
import com.ralnevik.app.theme.MojitoTheme
import com.ralnevik.app.theme.Bg
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.GoldBright
import com.ralnevik.app.theme.MetricUnitStyle
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.PillCorner
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextSecondary
import com.ralnevik.app.ui.component.CapsLabel
import com.ralnevik.app.ui.component.HealthNoticeDialog
import com.ralnevik.app.ui.component.InlineErrorRow
import com.ralnevik.app.ui.component.LogoMark
import com.ralnevik.app.ui.component.PrimaryButton
import com.ralnevik.app.ui.component.RetryButton
import com.ralnevik.app.ui.icon.CalendarIcon
import com.ralnevik.app.ui.icon.ChevronRightIcon
import com.ralnevik.app.ui.icon.HeartIcon
import com.ralnevik.app.ui.icon.LocalBarIcon
import java.util.Locale

/**
 * Binds the view model to HomeContent and exposes viewModel.refresh as the single refresh and
 * retry action.
 */
@Composable
fun HomeScreen(
    onStartRecord: () -> Unit,
    onOpenCalendar: () -> Unit,
    viewModel: HomeViewModel,
    modifier: Modifier = Modifier,
) {
    val ui by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on Unit, so nextTip runs once each time HomeScreen enters composition, not on every
    // recomposition caused by a new uiState.
    LaunchedEffect(Unit) {
        viewModel.nextTip()
    }

    HomeContent(
        state = ui,
        modifier = modifier,
        onStartRecord = onStartRecord,
        onOpenCalendar = onOpenCalendar,
        onRefresh = viewModel::refresh,
    )
}

/**
 * Stateless body of the screen that takes HomeUiState plus callbacks, so it can be rendered in a
 * preview without a view model.
 */
@Composable
internal fun HomeContent(
    state: HomeUiState,
    onStartRecord: () -> Unit,
    onOpenCalendar: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember, so the dialog flag survives recomposition but not a configuration
    // change.
    var showHealthDialog by remember { mutableStateOf(false) }
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // When the screen is wider than tall, the hero uses 52% of the height; otherwise it uses
        // 62%, capped at 420dp. For 400x800dp: min(420, 496) = 420dp, and 800 < 660 is false, so
        // the hero is stretched to 800 - 240 = 560dp. For 800x400dp: the hero is 208dp, and 400 <
        // 448 is true, so it stays 208dp and the column scrolls.
        val heroHeight = if (maxWidth > maxHeight) {
            maxHeight * 0.52f
        } else {
            minOf(420.dp, maxHeight * 0.62f)
        }
        // Height reserved below the hero for HomeActions when the whole screen fits without
        // scrolling.
        val extraContentHeight = 240.dp
        val scrollable = maxHeight < heroHeight + extraContentHeight

        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // verticalScroll is applied in both cases; when the content fits, there is simply no
            // scroll range.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                // When everything fits, the hero takes all space above the actions;
                // otherwise it keeps its preferred height and the column scrolls.
                HomeHero(
                    state = state,
                    height = if (scrollable) heroHeight else this@BoxWithConstraints.maxHeight - extraContentHeight,
                    onRetry = onRefresh,
                    onOpenCalendar = onOpenCalendar,
                )

                // The error reaches HomeActions only after data has loaded. Before that, HomeHero
                // shows the error with its own retry button, so one message never appears in both
                // places.
                HomeActions(
                    tip = state.tip,
                    error = if (state.loaded) state.error else null,
                    onStartRecord = onStartRecord,
                    onOpenTip = { showHealthDialog = true },
                    onRetry = onRefresh,
                )
            }
        }
    }

    // Shown above the screen content; dismissing it resets the flag that the tip pill sets.
    if (showHealthDialog) {
        HealthNoticeDialog(onDismiss = { showHealthDialog = false })
    }
}

/**
 * Stacks the optional inline error, the tip pill and the start-record button with fixed 24dp gaps.
 * The error row and its following spacer are added only when error is non-null.
 */
@Composable
private fun HomeActions(
    tip: String,
    error: String?,
    onStartRecord: () -> Unit,
    onOpenTip: () -> Unit,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        if (error != null) {
            InlineErrorRow(message = error, onRetry = onRetry)
            Spacer(Modifier.height(16.dp))
        }

        TipPill(
            text = tip,
            onClick = onOpenTip,
        )

        Spacer(Modifier.height(24.dp))
        PrimaryButton(
            text = "开始记录",
            icon = LocalBarIcon,
            onClick = onStartRecord,
        )

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Fills the given height with layered background images, a darkening overlay, and a column whose
 * weighted spacer pushes the metric block to the bottom edge.
 */
@Composable
private fun HomeHero(
    state: HomeUiState,
    height: Dp,
    onRetry: () -> Unit,
    onOpenCalendar: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
    ) {
        // The bundled drawable is drawn first, so it stays visible underneath while the remote
        // image loads, or if it never draws.
        Image(
            painter = painterResource(com.ralnevik.app.R.drawable.bg_bar),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize(),
        )
        // A blank backgroundUrl skips the remote image entirely; otherwise the path goes through
        // NetworkModule.absoluteUrl before Coil loads it.
        if (state.backgroundUrl.isNotBlank()) {
            AsyncImage(
                model = NetworkModule.absoluteUrl(state.backgroundUrl),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
            )
        }
        Box(
            modifier = Modifier
                .matchParentSize()
                .drawBehind {
                    // Top band: Bg at 55% alpha, fading to transparent over the first 30% of the
                    // height, behind the wordmark row.
                    drawRect(
                        Brush.verticalGradient(
                            colors = listOf(Bg.copy(alpha = 0.55f), Color.Transparent),
                            startY = 0f,
                            endY = size.height * 0.3f,
                        ),
                    )
                    // Bottom band: transparent at 58% of the height, reaching solid Bg at the
                    // bottom. This blends the hero into the actions area below and puts the metric
                    // text on a dark base.
                    drawRect(
                        Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Bg),
                            startY = size.height * 0.58f,
                        ),
                    )
                },
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
        ) {
            Spacer(Modifier.height(16.dp))
            Wordmark(onOpenCalendar = onOpenCalendar)
            Spacer(Modifier.weight(1f))
            CapsLabel("今日已摄入酒精")
            Spacer(Modifier.height(6.dp))
            // Three states, checked in order: loaded shows the gram total; otherwise a non-null
            // error shows the failure message with a retry button; otherwise a spinner.
            if (state.loaded) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(formatGrams(state.todayAlcoholGrams), color = Gold, style = MaterialTheme.typography.displayLarge)
                    Spacer(Modifier.width(4.dp))
                    // The 12dp bottom padding lifts the smaller unit label off the row's bottom
                    // edge next to the large number.
                    Text("g", color = Gold, style = MetricUnitStyle, modifier = Modifier.padding(bottom = 12.dp))
                }
                // The count line is left out when there are no records today, so only the total
                // remains.
                if (state.todayRecordCount > 0) {
                    Spacer(Modifier.height(4.dp))
                    Text("今日 ${state.todayRecordCount} 条记录", color = TextSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            } else if (state.error != null) {
                Text("加载失败", color = TextSecondary, style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(4.dp))
                Text(state.error, color = TextMuted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(14.dp))
                RetryButton(onClick = onRetry)
            } else {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = Gold,
                    strokeWidth = 2.dp,
                )
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * App name row with a circular calendar button; the weighted spacer pushes the button to the far
 * end whatever the title width.
 */
@Composable
private fun Wordmark(onOpenCalendar: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        LogoMark(size = 34.dp)
        Spacer(Modifier.width(9.dp))
        Text("酒志", color = Gold, style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.weight(1f))
        // clip comes before background and clickable, so the fill and the ripple follow the 40dp
        // circle.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.08f))
                .border(1.dp, Color.White.copy(alpha = 0.14f), CircleShape)
                .clickable(onClick = onOpenCalendar),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = CalendarIcon,
                contentDescription = "饮酒日历",
                tint = GoldBright,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * The whole pill is clickable. clip precedes background and clickable so the fill and ripple
 * follow PillCorner, and padding comes last so it lies inside the clickable area.
 */
@Composable
private fun TipPill(
    text: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(PillCorner)
            .background(PanelSurface)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = HeartIcon,
            contentDescription = null,
            tint = Gold,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the tip only the width left over, so long tips wrap and the chevron
        // stays at the right edge.
        Text(
            text = text,
            color = TextSecondary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        Icon(
            imageVector = ChevronRightIcon,
            contentDescription = null,
            tint = TextMuted,
            modifier = Modifier.size(18.dp),
        )
    }
}

/**
 * Always one decimal with a dot separator, whatever the device locale: 18.5 gives "18.5", 18.46
 * gives "18.5", 0.0 gives "0.0".
 */
private fun formatGrams(value: Double): String =
    "%.1f".format(Locale.US, value)

/**
 * Preview with a loaded state of 18.5 g and two records, so the hero shows the total and the count
 * line, and no error row appears.
 */
@Preview
@Composable
private fun HomeContentPreview() {
    MojitoTheme {
        HomeContent(
            state = HomeUiState(loaded = true, refreshing = false, todayAlcoholGrams = 18.5, todayRecordCount = 2, tip = "饮酒后建议多喝水。"),
            modifier = Modifier,
            onStartRecord = { },
            onOpenCalendar = { },
            onRefresh = { },
        )
    }
}
