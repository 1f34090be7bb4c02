/*
 * Builds the app's whole navigation as one composable. A back stack that starts at HomeKey holds
 * the current screen, and an entry provider maps each NavKey to its screen, passing callbacks that
 * push or pop keys. The view models for the five main tabs are created once at this level and
 * shared, so other entries can refresh them or prepend to them. Most other entries create their
 * own view model inside the entry, keyed by id when the key carries one. The same navigation
 * content is placed in one of three layouts on each composition: a tabletop split, a compact
 * column with a bottom bar, or a row with a navigation rail.
 */
package com.ralnevik.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.ui.adaptive.rememberTabletopInfo
import com.ralnevik.app.ui.calendar.DrinkCalendarScreen
import com.ralnevik.app.ui.calendar.DrinkCalendarViewModel
import com.ralnevik.app.ui.component.MojitoBackground
import com.ralnevik.app.ui.component.MojitoBottomBar
import com.ralnevik.app.ui.component.MojitoNavigationRail
import com.ralnevik.app.ui.detail.DetailScreen
import com.ralnevik.app.ui.detail.DetailViewModel
import com.ralnevik.app.ui.feed.FeedScreen
import com.ralnevik.app.ui.feed.FeedViewModel
import com.ralnevik.app.ui.feedback.FeedbackScreen
import com.ralnevik.app.ui.feedback.FeedbackViewModel
import com.ralnevik.app.ui.history.HistoryScreen
import com.ralnevik.app.ui.history.HistoryViewModel
import com.ralnevik.app.ui.home.HomeScreen
import com.ralnevik.app.ui.home.HomeViewModel
import com.ralnevik.app.ui.post.ComposePostScreen
import com.ralnevik.app.ui.post.ComposePostViewModel
import com.ralnevik.app.ui.post.MyPostsScreen
import com.ralnevik.app.ui.post.MyPostsViewModel
import com.ralnevik.app.ui.post.PostDetailScreen
import com.ralnevik.app.ui.post.PostDetailViewModel
import com.ralnevik.app.ui.profile.EditProfileScreen
import com.ralnevik.app.ui.profile.EditProfileViewModel
import com.ralnevik.app.ui.profile.ProfileScreen
import com.ralnevik.app.ui.profile.ProfileViewModel
import com.ralnevik.app.ui.profile.UserProfileScreen
import com.ralnevik.app.ui.profile.UserProfileViewModel
import com.ralnevik.app.ui.record.RecordScreen
import com.ralnevik.app.ui.record.RecordViewModel
import com.ralnevik.app.ui.settings.NotifySettingsScreen
import com.ralnevik.app.ui.stats.StatsScreen
import com.ralnevik.app.ui.stats.StatsViewModel

/**
 * Caps the width of screen content, and of the bottom bar in the tabletop layout, so wide windows
 * show a centred column instead of stretched screens.
 */
private val ContentMaxWidth = 720.dp

@Composable
fun MainNavigation() {
    // The cast requires the application object to be a MojitoApplication; its container supplies
    // every repository and store passed to the view models below.
    val container = (LocalContext.current.applicationContext as MojitoApplication).container
    // The stack starts with HomeKey as its only entry, and because it is remembered through the
    // navigation runtime its keys survive configuration changes.
    val stack = rememberNavBackStack(HomeKey)
    // Session state is collected with the lifecycle, so this composable recomposes whenever the
    // session emits.
    val session by container.sessionStore.session.collectAsStateWithLifecycle()
    // With no session the user id falls back to 0L; view models that take uid capture it only when
    // their factory first runs, so an existing instance keeps the value it was built with.
    val uid = session?.userId ?: 0L
    // The tab view models live in the store of the composable's owner, not in an entry's store, so
    // they survive openTab clearing the stack and can be reached from other entries' callbacks.
    val homeVm: HomeViewModel = viewModel { HomeViewModel(container.recordRepository, container.homeRepository) }
    val historyVm: HistoryViewModel = viewModel { HistoryViewModel(container.recordRepository) }
    val feedVm: FeedViewModel = viewModel { FeedViewModel(container.postRepository, container.postEvents) }
    val statsVm: StatsViewModel = viewModel { StatsViewModel(container.statsRepository, container.recordCsvExporter) }
    val profileVm: ProfileViewModel = viewModel {
        ProfileViewModel(container.authRepository, container.statsRepository, container.drinkRepository)
    }

    /** 底部主 Tab 切换：替换栈为单页，历史 Tab 也不累积。 */
    fun openTab(stack: NavBackStack<NavKey>, key: NavKey) {
        // Clearing removes every open detail or form entry, so their per-entry view models are
        // discarded with them.
        stack.clear()
        stack.add(key)
    }

    /** 记录保存：刷新各处数据并退出录入页。 */
    fun onRecordSaved(
        homeVm: HomeViewModel,
        historyVm: HistoryViewModel,
        statsVm: StatsViewModel,
        stack: NavBackStack<NavKey>,
    ) {
        // Home, history and stats each show record data, so all three reload before the record
        // screen is popped.
        homeVm.refresh()
        historyVm.refresh()
        statsVm.refresh()
        // Pops the record screen and returns to whatever pushed it; on an empty stack
        // removeLastOrNull does nothing.
        stack.removeLastOrNull()
    }

    // This is -1 when the top of the stack is not one of MainTabs, or when the stack is empty.
    // Every "selected >= 0" check below uses it to decide whether a bar or rail is shown.
    val selected = MainTabs.indexOf(stack.lastOrNull())

    MojitoBackground {
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
            // Width is measured after the safe drawing insets are applied; for example a 411dp
            // phone window is compact, while an 840dp tablet window gets the rail layout.
            val compact = maxWidth < 600.dp
            val tabletop = rememberTabletopInfo()
            // The tabletop split applies only while a main tab is on top, so detail and form
            // screens fall back to the compact or rail layout even when the device is half folded.
            val onCover = tabletop != null && selected >= 0
            // Every layout passes this modifier into NavDisplay, so content never grows wider than
            // 720dp and always fills the height it is given.
            val contentModifier = Modifier.widthIn(max = ContentMaxWidth).fillMaxHeight()
            // A lambda that takes a modifier lets the same NavDisplay be placed in whichever
            // branch below runs; only one branch invokes it per composition.
            val content = @Composable { mod: Modifier ->
        val entryProvider = entryProvider<NavKey> {
            entry<HomeKey> {
                HomeScreen(
                    onStartRecord = { stack.add(RecordCreateKey()) },
                    onOpenCalendar = { stack.add(CalendarKey) },
                    viewModel = homeVm,
                )
            }
            entry<CalendarKey> {
                // No key is given, so the calendar gets a new view model each time a CalendarKey
                // entry is pushed, and it is dropped when that entry is popped.
                val calendarVm: DrinkCalendarViewModel = viewModel {
                    DrinkCalendarViewModel(container.statsRepository, container.recordRepository, container.goalStore, uid)
                }
                DrinkCalendarScreen(
                    viewModel = calendarVm,
                    onBack = { stack.removeLastOrNull() },
                )
            }
            entry<HistoryKey> {
                HistoryScreen(
                    onOpenDetail = { recordId -> stack.add(RecordDetailKey(recordId)) },
                    viewModel = historyVm,
                )
            }
            entry<FeedKey> {
                // The like toggle is bound to the shared feed view model, so like state persists
                // when the user leaves the feed tab and comes back.
                FeedScreen(
                    onCompose = { stack.add(ComposePostKey()) },
                    onOpenPost = { postId -> stack.add(PostDetailKey(postId)) },
                    onOpenAuthor = { userId -> stack.add(UserProfileKey(userId)) },
                    onToggleLike = feedVm::toggleLike,
                    viewModel = feedVm,
                )
            }
            entry<StatsKey> {
                StatsScreen(viewModel = statsVm)
            }
            entry<ProfileKey> {
                // Each of these callbacks pushes a key on top of the profile tab, which hides the
                // bottom bar or rail while that screen is shown.
                ProfileScreen(
                    onEditProfile = { stack.add(EditProfileKey) },
                    onOpenMyPosts = { stack.add(MyPostsKey) },
                    onOpenFeedback = { stack.add(FeedbackKey) },
                    onOpenNotifySettings = { stack.add(NotifySettingsKey) },
                    onLogout = { profileVm.logout {} },
                    viewModel = profileVm,
                )
            }
            // Screens push RecordCreateKey() as a new instance each time, so every create screen
            // is a separate entry.
            entry<RecordCreateKey> {
                // This view model has no key; the entry's own ViewModelStore gives every create
                // entry a fresh instance.
                val vm: RecordViewModel = viewModel {
                    RecordViewModel(
                        container.recordRepository,
                        container.drinkRepository,
                        container.uploadRepository,
                        container.recordDraftStore,
                        uid,
                    )
                }
                // Saving goes through onRecordSaved, which refreshes the three tab view models
                // before popping.
                RecordScreen(
                    onBack = { stack.removeLastOrNull() },
                    onSaved = { onRecordSaved(homeVm, historyVm, statsVm, stack) },
                    viewModel = vm,
                )
            }
            entry<RecordDetailKey> { key ->
                val vm: DetailViewModel = viewModel(key = key.recordId.toString()) {
                    DetailViewModel(container.recordRepository, key.recordId)
                }
                DetailScreen(
                    onBack = {
                        historyVm.refresh()
                        homeVm.refresh()
                        statsVm.refresh()
                        stack.removeLastOrNull()
                    },
                    onEdit = { recordId -> stack.add(RecordEditKey(recordId)) },
                    viewModel = vm,
                )
            }
            entry<RecordEditKey> { key ->
                val vm: RecordViewModel = viewModel(key = "record-edit-${key.recordId}") {
                    RecordViewModel(
                        container.recordRepository,
                        container.drinkRepository,
                        container.uploadRepository,
                        container.recordDraftStore,
                        uid,
                        key.recordId,
                    )
                }
                RecordScreen(
                    onBack = { stack.removeLastOrNull() },
                    onSaved = {
                        homeVm.refresh()
                        historyVm.refresh()
                        statsVm.refresh()
                        stack.removeLastOrNull()
                    },
                    viewModel = vm,
                )
            }
            entry<ComposePostKey> {
                // Each compose entry builds a fresh view model, so a cancelled post leaves no form
                // state for the next visit.
                val vm: ComposePostViewModel = viewModel {
                    ComposePostViewModel(container.postRepository, container.uploadRepository)
                }
                ComposePostScreen(
                    onBack = { stack.removeLastOrNull() },
                    viewModel = vm,
                    onPublished = { post ->
                        feedVm.prepend(post)
                        stack.removeLastOrNull()
                    },
                )
            }
            entry<PostDetailKey> { key ->
                val postVm: PostDetailViewModel = viewModel(key = "post-${key.postId}") {
                    PostDetailViewModel(container.postRepository, key.postId, uid, container.postEvents)
                }
                PostDetailScreen(
                    onBack = { stack.removeLastOrNull() },
                    viewModel = postVm,
                    onDeleted = { stack.removeLastOrNull() },
                    onOpenAuthor = { userId -> stack.add(UserProfileKey(userId)) },
                )
            }
            entry<UserProfileKey> { key ->
                val userVm: UserProfileViewModel = viewModel(key = "user-${key.userId}") {
                    UserProfileViewModel(container.postRepository, key.userId, container.postEvents)
                }
                UserProfileScreen(
                    onBack = { stack.removeLastOrNull() },
                    onOpenPost = { postId -> stack.add(PostDetailKey(postId)) },
                    viewModel = userVm,
                )
            }
            entry<NotifySettingsKey> {
                // This screen takes no view model and only needs a way to pop itself.
                NotifySettingsScreen(onBack = { stack.removeLastOrNull() })
            }
            entry<FeedbackKey> {
                val vm: FeedbackViewModel = viewModel {
                    FeedbackViewModel(container.feedbackRepository)
                }
                FeedbackScreen(
                    onBack = { stack.removeLastOrNull() },
                    viewModel = vm,
                )
            }
            entry<MyPostsKey> {
                val vm: MyPostsViewModel = viewModel {
                    // My posts is built with the uid captured at creation, so it lists the posts
                    // of the session user at the time the entry was first shown.
                    MyPostsViewModel(container.postRepository, uid, container.postEvents)
                }
                MyPostsScreen(
                    onBack = { stack.removeLastOrNull() },
                    onOpenPost = { postId -> stack.add(PostDetailKey(postId)) },
                    viewModel = vm,
                )
            }
            entry<EditProfileKey> {
                val vm: EditProfileViewModel = viewModel {
                    EditProfileViewModel(container.authRepository, container.uploadRepository)
                }
                EditProfileScreen(
                    onBack = {
                        profileVm.refresh()
                        stack.removeLastOrNull()
                    },
                    viewModel = vm,
                )
            }
        }
                // System back pops the top entry, the same as the screens' own back callbacks.
                NavDisplay(
                    backStack = stack,
                    modifier = mod,
                    onBack = { stack.removeLastOrNull() },
                    // Each entry gets its own ViewModelStore, cleared when the entry is popped.
                    entryDecorators = listOf(rememberSaveableStateHolderNavEntryDecorator(), rememberViewModelStoreNavEntryDecorator()),
                    entryProvider = entryProvider,
                )
            }

            // The column splits the height by the tabletop fraction; for example a topFraction of
            // 0.6 gives content 60% and the bar area 40% of the height left after the 1dp
            // hairline.
            if (tabletop != null && onCover) {
                // 折叠半态：屏幕拿上半写内容，导航栏放下半分隔区。
                Column(modifier = Modifier.fillMaxSize()) {
                    // The outer box takes the top share, and the inner box fills it so the
                    // width-capped content sits centred at the top.
                    Box(
                        modifier = Modifier.fillMaxWidth().weight(tabletop.topFraction),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.TopCenter,
                        ) { content(contentModifier) }
                    }
                    // A 1dp hairline divides the content from the bar area at the fold.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Hairline),
                    )
                    // The lower share centres the bottom bar both ways inside that area.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f - tabletop.topFraction),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (selected >= 0) {
                            MojitoBottomBar(
                                selectedIndex = selected,
                                onSelect = { i -> openTab(stack, MainTabs[i]) },
                                modifier = Modifier.widthIn(max = ContentMaxWidth),
                            )
                        }
                    }
                }
            } else if (compact) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // The weight gives content all the height the bottom bar does not take, and
                    // the bar takes none when it is hidden.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopCenter) {
                        content(contentModifier)
                    }
                    if (selected >= 0) {
                        // 主 Tab：带底部导航栏
                        MojitoBottomBar(
                            selectedIndex = selected,
                            onSelect = { i -> openTab(stack, MainTabs[i]) },
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                    }
                    // 非主 Tab（新增 / 详情）：不展示导航栏
                }
            } else {
                // Rows are top-aligned, so the rail and the content both start at the top edge.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The rail appears only on main tabs; on other screens the content box takes
                    // the full width.
                    if (selected >= 0) MojitoNavigationRail(selectedIndex = selected, onSelect = { i -> openTab(stack, MainTabs[i]) })
                    // The weight lets content fill the width left beside the rail, and TopCenter
                    // centres the width-capped screen inside it.
                    Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
                        content(contentModifier)
                    }
                }
            }
        }
    }
}
