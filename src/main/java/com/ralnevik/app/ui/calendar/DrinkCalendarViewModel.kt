/*
 * Runs the drink calendar screen. It loads the chosen month's per-day summary and the streak when
 * it is created, when the month changes, or on refresh. Tapping a day that has data fetches that
 * day's records, and the user's monthly goal is read from and written to GoalStore. Month and day
 * loads each raise their own counter before launching, and a response only touches state if its
 * counter still matches. This keeps a slow, older request from overwriting a newer one. Changing
 * month clears the selected day first, because its records belong to the old month.
 */
package com.ralnevik.app.ui.calendar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnevik.app.data.local.GoalStore
import com.ralnevik.app.domain.repository.RecordRepository
import com.ralnevik.app.domain.repository.StatsRepository
import com.ralnevik.app.ui.common.toUserMessage
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Formats dates as year-month-day text, used for the from/to strings sent to both repositories.
 */
private val ISO = DateTimeFormatter.ISO_LOCAL_DATE

/** 喝酒日历 ViewModel：按所选月份加载 [StatsRepository.summary]。 */
class DrinkCalendarViewModel(
    private val statsRepository: StatsRepository,
    /** 记录仓库。选中某天时用它查当天全部记录。 */
    private val recordRepository: RecordRepository,
    private val goalStore: GoalStore,
    /** 当前用户 id，用于标识每用户的喝酒目标。 */
    private val userId: Long
) : ViewModel() {

    /**
     * Only this class writes state; the screen observes the read-only uiState below.
     */
    private val _uiState = MutableStateFlow(DrinkCalendarUiState())
    val uiState: StateFlow<DrinkCalendarUiState> = _uiState.asStateFlow()

    // 快速切月时丢弃过期请求响应。
    private var monthRequestId = 0

    // 按日拉记录用的单调递增 id：快速切天时丢弃被超车的旧响应（避免日期与记录列表错位）。
    private var dayRequestId = 0

    /**
     * Both loads run as separate coroutines and write different fields, so they need no ordering
     * between them.
     */
    init {
        loadMonth()
        loadGoal()
    }

    /** 上一个月（清除选中日与当天记录）。 */
    fun previousMonth() {
        // The month must be updated before loadMonth, which reads the month from current state to
        // build its date range.
        _uiState.update {
            it.copy(month = it.month.minusMonths(1), selected = null, dayItems = emptyList())
        }
        loadMonth()
    }

    /** 下一个月；canGoNext 为假时不响应。 */
    fun nextMonth() {
        // Stops paging past the current month, so nextMonth never moves into a future month.
        if (!_uiState.value.canGoNext) return
        _uiState.update {
            it.copy(month = it.month.plusMonths(1), selected = null, dayItems = emptyList())
        }
        loadMonth()
    }

    /** 选中日期；重复点击已选中的日期取消选中。 */
    // 选中某天后拉当天全部记录。
    fun selectDay(date: LocalDate) {
        val s = _uiState.value
        // This check runs before any state change, so tapping a future date leaves the current
        // selection as it was.
        if (date.isAfter(LocalDate.now())) return // 未来日期不可选
        // 重复点已选中的日期取消选中。
        if (s.selected == date) {
            _uiState.update { it.copy(selected = null, dayItems = emptyList()) }
            return
        }
        // 点「无记录」的日期不发请求，清空选中与当天记录。
        // 点有记录的日期则切换选中并拉当天全部记录（按日过滤）。
        if (s.dayOf(date) == null) {
            _uiState.update { it.copy(selected = null, dayItems = emptyList()) }
            return
        }
        // dayItems 清空以免闪现上一天的，置 loading 以免误判为「无记录」。
        val myRequestId = ++dayRequestId
        _uiState.update { it.copy(selected = date, dayItems = emptyList(), dayLoading = true) }
        viewModelScope.launch {
            val day = date.format(ISO)
            // The same date is passed as both from and to to limit results to one day; at
            // most DAY_LIST_MAX records are fetched.
            runCatching { recordRepository.list(limit = DAY_LIST_MAX, from = day, to = day) }
                .onSuccess { page -> if (myRequestId == dayRequestId) _uiState.update { it.copy(dayItems = page.items, dayLoading = false) } }
                .onFailure { e -> if (myRequestId == dayRequestId) _uiState.update { it.copy(errorMessage = e.toUserMessage(), dayLoading = false) } }
        }
    }

    /**
     * After a first successful load, loaded is true, so this reload refreshes data without showing
     * the loading skeleton again.
     */
    fun refresh() {
        loadMonth()
        loadGoal()
    }

    /** 设置月度目标（克），null/≤0 时状态清除；持久化到 GoalStore。 */
    fun setMonthlyGoal(grams: Double?) {
        // Non-positive input becomes null in state: 0.0 or -5.0 clear the goal, while 250.0 stays
        // 250.0. State changes immediately, before the store write finishes.
        val g = grams?.takeIf { it > 0.0 }
        _uiState.update { it.copy(monthlyGoal = g) }
        viewModelScope.launch { goalStore.setMonthlyGoal(userId, grams) }
    }

    // 读 GoalStore 里该用户的月度目标回填状态。
    private fun loadGoal() {
        viewModelScope.launch {
            // Whatever the store returns, including null, replaces the goal in state.
            val g = goalStore.monthlyGoal(userId)
            _uiState.update { it.copy(monthlyGoal = g) }
        }
    }

    private fun loadMonth() {
        val month = _uiState.value.month
        // The range spans the whole month; atEndOfMonth gives 30 for a 30-day month and 29 for a
        // leap-year February.
        val from = month.atDay(1).format(ISO)
        val to = month.atEndOfMonth().format(ISO)
        // The id is taken before launching, so any later loadMonth call makes this response stale.
        val myRequestId = ++monthRequestId
        // 已展示过数据再切月时仅刷新、不闪骨架。
        _uiState.update {
            if (it.loaded) it.copy(errorMessage = null) else it.copy(loading = true, errorMessage = null)
        }
        viewModelScope.launch {
            // 并发拉连续天数：独立于月汇总，失败不影响日历（失败时保留旧 streak）。
            val streakDeferred = async { runCatching { statsRepository.streak() } }
            // The summary runs in this coroutine while the streak runs concurrently. Both branches
            // await the streak, so state is written only once per load.
            runCatching { statsRepository.summary(from, to) }
                .onSuccess { summary ->
                    if (myRequestId != monthRequestId) return@onSuccess
                    // 日期解析失败或当天无记录且无克数的点不入日历。
                    val days = summary.series
                        .mapNotNull { p ->
                            val date = runCatching { LocalDate.parse(p.date) }.getOrNull()
                            // A point is dropped only when both values are non-positive; for
                            // example, 0 records with 12.5 grams is kept.
                            if (date == null || (p.records <= 0 && p.grams <= 0.0)) null
                            else CalendarDay(date, p.grams, p.records)
                        }
                        .associateBy { it.date }
                    // Month totals come straight from the summary rather than being summed from
                    // the filtered days. A failed streak call keeps the previous streak.
                    _uiState.update {
                        it.copy(
                            days = days,
                            monthActiveDays = summary.activeDays,
                            monthRecords = summary.recordCount,
                            monthGrams = summary.totalGrams,
                            loading = false,
                            loaded = true,
                            errorMessage = null,
                            streak = streakDeferred.await().getOrNull() ?: it.streak
                        )
                    }
                }
                .onFailure { e ->
                    if (myRequestId != monthRequestId) return@onFailure
                    val streak = streakDeferred.await().getOrNull() // 日历失败，但 streak 仍可展示
                    // days and loaded are left untouched, so only the loading flag, message and
                    // streak change on failure.
                    _uiState.update { it.copy(loading = false, errorMessage = e.toUserMessage(), streak = streak ?: it.streak) }
                }
        }
    }

    /**
     * Each day fetch returns at most this many records.
     */
    companion object {
        // 当天记录上限。
        private const val DAY_LIST_MAX = 50
    }
}
