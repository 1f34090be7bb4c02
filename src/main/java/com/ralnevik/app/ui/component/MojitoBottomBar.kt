/*
 * Draws the same five-tab navigation in two layouts: a horizontal bottom bar and a vertical rail.
 * Both walk NavTabs in order and compare each position with selectedIndex to choose a Gold or
 * TextMuted tint and to show or hide the indicator line. A tap reports that position through
 * onSelect. Neither composable keeps selection state, so the caller must store the index and pass
 * it back in. The rail reads its available height and switches to a tighter layout below 560dp.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.ui.icon.ChartIcon
import com.ralnevik.app.ui.icon.GroupsIcon
import com.ralnevik.app.ui.icon.HistoryIcon
import com.ralnevik.app.ui.icon.HomeIcon
import com.ralnevik.app.ui.icon.PersonIcon

/**
 * List order sets the index each tab reports to onSelect and is matched against selectedIndex, so
 * reordering or inserting entries changes every tab's index.
 */
val NavTabs = listOf(
    NavTab("首页", HomeIcon),
    NavTab("历史", HistoryIcon),
    NavTab("动态", GroupsIcon),
    NavTab("统计", ChartIcon),
    NavTab("我的", PersonIcon),
)

/**
 * 底部导航栏 —— 金色选中指示线 + 图标 + 文字。
 *
 * @param selectedIndex 当前选中页索引（0=首页, 3=统计, 4=我的）
 * @param onSelect 选中回调
 */
@Composable
fun MojitoBottomBar(
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At most one position can equal selectedIndex; a value outside 0..4, such as -1, leaves
        // every tab muted with no indicator shown.
        NavTabs.forEachIndexed { i, tab ->
            val selected = i == selectedIndex
            val tint = if (selected) Gold else TextMuted
            // weight(1f) splits the row width equally among the tabs. Clipping comes before
            // clickable so the ripple stays inside the rounded corners. Padding comes after
            // clickable, so the padded area also counts as part of the touch target.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onSelect(i) }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The label doubles as the icon's content description, so accessibility services
                // announce the same text that is shown below it.
                Icon(
                    imageVector = tab.icon,
                    contentDescription = tab.label,
                    modifier = Modifier.size(22.dp),
                    tint = tint,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = tab.label,
                    color = tint,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The indicator always takes 22x2dp and is only made transparent when unselected,
                // so icons and labels do not shift when the selection moves.
                Spacer(Modifier.height(5.dp))
                // 选中指示线
                Box(
                    modifier = Modifier
                        .width(22.dp)
                        .height(2.dp)
                        .background(
                            if (selected) Gold else Color.Transparent,
                            RoundedCornerShape(1.dp),
                        ),
                )
            }
        }
    }
}

/** 垂直导航轨；高度不足 560dp 时紧凑显示并隐藏 Logo。 */
@Composable
fun MojitoNavigationRail(
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // BoxWithConstraints exposes maxHeight from the incoming constraints, while the width is fixed
    // at 96dp.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxHeight()
            .width(96.dp),
    ) {
        // For example, a 500dp height is compact and uses 10dp outer padding, 6dp item padding and
        // 4dp gaps, with no logo. A 700dp height uses 18dp, 10dp and 10dp and shows the logo.
        val compact = maxHeight < 560.dp
        // Vertical scrolling keeps every tab reachable when even the compact layout is taller than
        // the space available.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(vertical = if (compact) 10.dp else 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo and its 28dp gap appear only in the non-compact layout, which frees height
            // on short screens.
            if (!compact) {
                LogoMark(size = 30.dp)
                Spacer(Modifier.height(28.dp))
            }
            NavTabs.forEachIndexed { i, tab ->
                val selected = i == selectedIndex
                val tint = if (selected) Gold else TextMuted
                // Items use a fixed 80dp width, centred inside the 96dp rail, so each highlight
                // and ripple has the same width.
                Column(
                    modifier = Modifier
                        .width(80.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable { onSelect(i) }
                        .padding(vertical = if (compact) 6.dp else 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = tab.icon,
                        contentDescription = tab.label,
                        modifier = Modifier.size(22.dp),
                        tint = tint,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = tab.label,
                        color = tint,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.height(5.dp))
                    Box(
                        modifier = Modifier
                            .width(22.dp)
                            .height(2.dp)
                            .background(
                                if (selected) Gold else Color.Transparent,
                                RoundedCornerShape(1.dp),
                            ),
                    )
                }
                // This gap follows every tab, including the last one, and shrinks along with the
                // compact layout.
                Spacer(Modifier.height(if (compact) 4.dp else 10.dp))
            }
        }
    }
}
