/*
 * Renders another user's profile page from the view model's UI state: a top bar, a header, a
 * two-tab switcher, and a pull-to-refresh body that shows either posts or drinking records.
 * UserProfileScreen collects uiState in a lifecycle-aware way, keeps the selected tab locally, and
 * hands slices of that state to the private blocks below. User actions go back to the view model
 * only through refresh, loadMore and toggleLike. The posts tab loads its next page on its own when
 * the user scrolls near the bottom.
 */
package com.ralnevik.app.ui.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralnevik.app.domain.model.PublicProfile
import com.ralnevik.app.theme.CardCorner
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary
import com.ralnevik.app.ui.component.Avatar
import com.ralnevik.app.ui.component.TabItem
import com.ralnevik.app.ui.component.panel
import com.ralnevik.app.ui.component.MojitoTopBar
import com.ralnevik.app.ui.component.PostCard
import com.ralnevik.app.ui.component.RecordCard
import com.ralnevik.app.ui.component.ErrorState
import com.ralnevik.app.ui.component.InlineErrorRow

/** 他人主页：头部资料 + 动态 / 饮酒记录双 Tab。 */
@Composable
fun UserProfileScreen(
    onBack: () -> Unit,
    onOpenPost: (Long) -> Unit,
    viewModel: UserProfileViewModel,
    modifier: Modifier = Modifier,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen tab across configuration changes and saved-state
    // restoration. It starts on the posts tab.
    var tab by rememberSaveable { mutableStateOf(ProfileTab.POSTS) }
    val profile = state.profile

    Column(
        modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
    ) {
        // Until the profile arrives, the title falls back to a fixed string.
        MojitoTopBar(
            title = profile?.nickname ?: "主页",
            onBack = onBack,
        )

        val profileError = state.profileError
        // Branch order matters. The full-screen spinner and full-screen error appear only while no
        // profile exists. Once a profile is loaded, later failures surface through the inline
        // error row instead of replacing the page.
        when {
            state.loadingProfile && profile == null -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = Gold, strokeWidth = 2.dp) }

            profile == null && profileError != null ->
                ErrorState(message = profileError, onRetry = { viewModel.refresh() })

            else -> Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .panel(shape = CardCorner),
            ) {
                ProfileHeader(profile = profile)
                Spacer(Modifier.height(16.dp))
                // The post count comes from the profile itself, but the record count is the size
                // of the loaded list. The record tab therefore counts only the records fetched so
                // far.
                ProfileTabs(
                    selected = tab,
                    onSelect = { tab = it },
                    recordCount = state.records.size,
                    postCount = profile?.postCount ?: 0,
                )
                HorizontalDivider(color = Hairline)

                PullToRefreshBox(
                    isRefreshing = state.refreshing,
                    onRefresh = { viewModel.refresh() },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    val scrollState = rememberScrollState()
                    // 动态 Tab 滚到接近底部时自动加载下一页
                    val nearEndPx = with(LocalDensity.current) { 300.dp.toPx() }
                    // The effect restarts whenever tab or hasMore changes, so the collector never
                    // keeps paging on a stale tab or after the last page. The flow emits the
                    // remaining scroll distance on every change. For example, with maxValue 2000
                    // and value 1300, left is 700, which is below 825, so loadMore is called.
                    LaunchedEffect(scrollState, tab, state.hasMore) {
                        snapshotFlow { scrollState.maxValue - scrollState.value }
                            .collect { left -> if (tab == ProfileTab.POSTS && state.hasMore && left < nearEndPx) viewModel.loadMore() }
                    }
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(scrollState)
                            .padding(horizontal = 16.dp),
                    ) {
                        when (tab) {
                            ProfileTab.POSTS -> PostsBlock(
                                state = state,
                                onOpenPost = onOpenPost,
                                onToggleLike = { viewModel.toggleLike(it) },
                            )

                            ProfileTab.RECORDS -> RecordsBlock(state = state)
                        }
                        // The error message appears under whichever tab is active. Its retry
                        // triggers a full refresh, not a single-page reload.
                        state.error?.let { msg ->
                            Spacer(Modifier.height(10.dp))
                            InlineErrorRow(message = msg, onRetry = { viewModel.refresh() })
                        }
                        Spacer(Modifier.height(20.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun ProfileHeader(profile: PublicProfile?) {
    // Draws nothing when the profile is null, which happens when the content branch is reached
    // before any profile has loaded.
    if (profile == null) return
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(nickname = profile.nickname, avatarUrl = profile.avatarUrl, size = 60.dp)
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(profile.nickname, style = MaterialTheme.typography.headlineMedium, color = TextPrimary)
                Spacer(Modifier.height(4.dp))
                Text(
                    "加入 ${profile.joinedDays} 天",
                    style = MaterialTheme.typography.bodyMedium,
                    color = TextMuted,
                )
            }
        }
        // A blank bio, including whitespace only, hides both the text and its spacer.
        if (profile.bio.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Text(profile.bio, style = MaterialTheme.typography.bodyLarge, color = TextSecondary)
        }
    }
}

@Composable
private fun ProfileTabs(
    selected: ProfileTab,
    onSelect: (ProfileTab) -> Unit,
    recordCount: Int,
    postCount: Long,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The declaration order of ProfileTab entries sets the left-to-right tab order. A positive
        // count is appended to the label, so 12 posts shows the label followed by 12. A count of
        // zero shows the bare label.
        ProfileTab.entries.forEach { candidate ->
            val count = if (candidate == ProfileTab.POSTS) postCount else recordCount.toLong()
            val label = if (count > 0) "${candidate.label} $count" else candidate.label
            TabItem(
                label = label,
                active = candidate == selected,
                onClick = { onSelect(candidate) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun PostsBlock(
    state: UserProfileUiState,
    onOpenPost: (Long) -> Unit,
    onToggleLike: (Long) -> Unit,
) {
    // The empty hint waits for initialLoaded. Without that check, the empty list that exists
    // before the first page arrives would briefly show the no-posts message.
    if (state.posts.isEmpty() && state.initialLoaded) {
        EmptyHint("TA 还没有发过动态")
        return
    }
    Column(Modifier.fillMaxWidth()) {
        state.posts.forEachIndexed { index, post ->
            PostCard(
                post = post,
                onClick = { onOpenPost(post.id) },
                onToggleLike = { onToggleLike(post.id) },
            )
            // Dividers go only between cards, never after the last one.
            if (index != state.posts.lastIndex) {
                HorizontalDivider(color = Hairline)
            }
        }
        // This spinner sits under the existing posts while a further page loads. It is separate
        // from the pull-to-refresh indicator.
        if (state.loading) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = Gold, strokeWidth = 2.dp) }
        }
    }
}

@Composable
private fun RecordsBlock(state: UserProfileUiState) {
    // 饮酒记录未公开时给出提示。
    if (state.profile?.shareRecords == false) {
        // Only an explicit false hides the records. A null profile or a null flag falls through to
        // the list checks.
        EmptyHint("TA 没有公开饮酒记录")
        return
    }
    // Like the posts tab, the empty message waits for recordsLoaded so it does not show before the
    // records have been fetched.
    if (state.records.isEmpty() && state.recordsLoaded) {
        EmptyHint("还没有记录")
        return
    }
    Column(Modifier.fillMaxWidth()) {
        state.records.forEachIndexed { index, record ->
            RecordCard(record)
            if (index != state.records.lastIndex) {
                HorizontalDivider(color = Hairline)
            }
        }
    }
}

@Composable
private fun EmptyHint(text: String) {
    // Shared centred placeholder for every empty or hidden case, padded 48.dp vertically so it
    // sits clear of the tabs.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = TextMuted, style = MaterialTheme.typography.bodyMedium)
    }
}
