/*
 * Drives the paged history list: user actions and results from RecordRepository.list update a
 * StateFlow of HistoryUiState. The refresh, loadMore and filter handlers all end in load, which
 * checks the current flags, sets loading or refreshing and launches the fetch. Filter changes go
 * through applyFilters, which clears the scroll memory, bumps filterVersion and forces a restart
 * reload. Query edits first wait out a debounce job. Each load captures a number from requestId,
 * and its result is written back only if that number is still the latest.
 */
package com.ralnevik.app.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnevik.app.domain.repository.RecordRepository
import com.ralnevik.app.ui.common.toUserMessage
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Date filters are sent to the repository as yyyy-MM-dd strings.
 */
private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

/**
 * 历史 VM：每页 [PAGE_SIZE] 条 + cursor 续加载。
 *  - nextCursor 为空即末页。
 *  - [refresh] 从首屏重拉，不沿用旧 cursor；[loadMore] 续加载下一页。
 *  - **筛选**：[onQueryChange] 查询串变更后防抖 [SEARCH_DEBOUNCE_MS] 重拉、
 *    [onFromDateChange]/[onToDateChange] 日期改后立即重拉、[clearFilters] 清筛选回全量。
 *    任一筛选改动 → [load] 以 **reset** 语义从首屏整段重拉(游标随筛选失效，绝不续拼旧
 *    cursor)。查询串在客户端截断到 [MAX_QUERY_LEN] 字。
 */
class HistoryViewModel(private val recordRepository: RecordRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(HistoryUiState())
    /** 历史列表视图状态流。 */
    val uiState: StateFlow<HistoryUiState> = _uiState.asStateFlow()

    /**
     * 会话内滚动记忆（plain, 非响应式）：上次浏览历史时的首个可见项 index/偏移。
     * 应用筛选时归零。
     */
    var scrollIndex: Int = 0
        private set
    var scrollOffset: Int = 0
        private set

    /** 记住当前滚动位置，供再次进入时回填（见 scrollIndex 注）。 */
    fun saveScroll(index: Int, offset: Int) { scrollIndex = index; scrollOffset = offset }

    // 搜索防抖用的在飞协程：新输入到来时 cancel 旧挂起，输入停住后才真发。
    private var queryJob: Job? = null

    // 请求序号：每次 load 递增，只有最新一次请求的结果才写回状态。
    private var requestId = 0

    /**
     * The first page is requested as soon as the view model is created, so the first collector
     * already sees loading.
     */
    init { refresh() }

    /** 显式首刷 / 下拉刷新：从首屏重拉，已加载的列表保留到新结果返回（见 load）。 */
    fun refresh() = load(reset = true)

    /**
     * 续加载下一页；加载中、已到末页时忽略。
     *
     * 续页失败后 loadMoreError 非空，默认路径不再自动追加；`force=true`（手动重试）越过
     * loadMoreError 闸，但加载中与末页的闸仍然生效。
     */
    fun loadMore(force: Boolean = false) = load(reset = false, force = force)

    /**
     * 查询串变更：截断到 [MAX_QUERY_LEN] 后写入状态并作废在飞请求，防抖 [SEARCH_DEBOUNCE_MS]
     * 后才 [applyFilters] 重拉。queryJob 先 cancel 旧挂起，让输入停住后才真发一次请求。
     */
    fun onQueryChange(value: String) {
        // take keeps at most MAX_QUERY_LEN characters, so a pasted 100-character string keeps its
        // first 64.
        _uiState.update { it.copy(query = value.take(MAX_QUERY_LEN)) }
        // Bumping the counter makes any in-flight result stale at once, so data for the old text
        // is dropped even before the debounce ends.
        requestId++
        queryJob?.cancel()
        queryJob = viewModelScope.launch {
            // Each keystroke cancels the previous job, so keys typed less than 350 ms apart end in
            // a single applyFilters after the last one.
            delay(SEARCH_DEBOUNCE_MS)
            applyFilters()
        }
    }

    /** 「从」日期 [date]：改后即重拉；已选的结束日期不早于它。 */
    fun onFromDateChange(date: LocalDate) {
        // Cancel the pending debounce so it cannot start a second reload after this one.
        queryJob?.cancel()
        // If the end date is before the new start date, it moves to that start date; a null end
        // date stays null.
        _uiState.update { it.copy(fromDate = date, toDate = it.toDate?.coerceAtLeast(date)) }
        applyFilters()
    }

    /** 「到」日期 [date]：改后即重拉；已选的开始日期不晚于它。 */
    fun onToDateChange(date: LocalDate) {
        queryJob?.cancel()
        _uiState.update { it.copy(toDate = date, fromDate = it.fromDate?.coerceAtMost(date)) }
        applyFilters()
    }

    /** 清空全部筛选(查询串置空、日期置空)，回全量列表；立即重拉。 */
    fun clearFilters() {
        queryJob?.cancel()
        _uiState.update { it.copy(query = "", fromDate = null, toDate = null) }
        applyFilters()
    }

    /** 应用筛选：滚动归零、filterVersion 自增，以 restart 从首屏整段重拉。 */
    private fun applyFilters() {
        scrollIndex = 0; scrollOffset = 0
        _uiState.update { it.copy(filterVersion = it.filterVersion + 1) }
        // restart skips the gates, so a filter change reloads even while an older load runs; that
        // older result is then discarded by requestId.
        load(reset = true, restart = true)
    }

    /**
     * reset=true → 从首屏重拉；reset=false → 续加载下一页。
     *
     * restart=true 跳过加载中/末页/续页失败这几道门闸，并在已有列表时清空旧 records。
     * 并发由 `requestId` 兜底：完成时序号已不是最新的结果直接丢弃。
     */
    private fun load(reset: Boolean, force: Boolean = false, restart: Boolean = false) {
        val snap = _uiState.value
        if (!restart) {
            // 已在加载或整段重拉中。
            if (snap.loading || snap.refreshing) return
            // 续页时已到末页。
            if (!reset && snap.nextCursor.isEmpty()) return
            // 续页失败后默认不再追加，force=true 才越过；首刷(reset)不走此门。
            if (!reset && !force && snap.loadMoreError != null) return
        }
        val myRequest = ++requestId
        // A blank query such as "  " sends null, which matches hasFilters treating blank text as
        // no filter.
        val pageQuery = snap.query.trim().ifBlank { null }
        val pageSince = snap.fromDate?.format(ISO)
        val pageUntil = snap.toDate?.format(ISO)
        val cursor = if (reset) "" else snap.nextCursor
        if (reset) {
            _uiState.update {
                // Before the first finished round, setting loading makes initialLoading true;
                // after it, setting refreshing leaves initialLoading false.
                if (it.initialLoaded) {
                    // 已有列表：置 refreshing；restart 清空旧列表，否则保留到新结果返回。
                    it.copy(
                        refreshing = true,
                        records = if (restart) emptyList() else it.records,
                        error = null,
                        loadMoreError = null,
                    )
                } else it.copy(loading = true, error = null, loadMoreError = null)
            }
        } else { _uiState.update { it.copy(loading = true, loadMoreError = null) } }
        viewModelScope.launch {
            // Exceptions thrown by list end up in onFailure instead of escaping the coroutine.
            runCatching { recordRepository.list(cursor, PAGE_SIZE, pageSince, pageUntil, pageQuery) }
                .onSuccess { page ->
                    if (myRequest == requestId) _uiState.update { it.copy(
                        loading = false, refreshing = false, initialLoaded = true,
                        records = if (reset) page.items else it.records + page.items,
                        nextCursor = page.nextCursor, error = null, loadMoreError = null) } }
                .onFailure { ex ->
                    if (myRequest != requestId) return@onFailure; val msg = ex.toUserMessage()
                    _uiState.update {
                        // A failed reset still sets initialLoaded, so the screen leaves the
                        // first-load state and can show the error. A failed page keeps the records
                        // and sets loadMoreError, which blocks loadMore until force is passed.
                        if (reset) it.copy(loading = false, refreshing = false, initialLoaded = true, error = msg)
                        else it.copy(loading = false, loadMoreError = msg)
                    }
                }
        }
    }

    private companion object {
        const val MAX_QUERY_LEN = 64
        const val PAGE_SIZE = 20
        const val SEARCH_DEBOUNCE_MS = 350L
    }
}
