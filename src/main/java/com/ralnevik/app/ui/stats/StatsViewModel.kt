/*
 * Backs the statistics screen with a single StatsUiState flow. Period and custom-date handlers
 * update that state and then call reload. reload queries the repository in parallel for the
 * selected range (summary, category slices, locations) and for the current month (calendar), and
 * only the newest request's results are applied. export runs the CSV exporter over the same range
 * and holds the resulting file in state until consumeExport clears it.
 */
package com.ralnevik.app.ui.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnevik.app.domain.repository.StatsRepository
import com.ralnevik.app.export.RecordCsvExporter
import com.ralnevik.app.ui.common.toUserMessage
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 통계: 기간 집계 + 카테고리 비중·장소·달력 로드, export 트리거(일괄 CSV). */
class StatsViewModel(
    private val statsRepository: StatsRepository,
    private val exporter: RecordCsvExporter,
) : ViewModel() {

    private val _uiState = MutableStateFlow(StatsUiState())
    val uiState: StateFlow<StatsUiState> = _uiState.asStateFlow()

    /** 가장 최근 요청의 결과만 반영(최신-only). */
    private var requestId = 0

    /**
     * Starts the first load as soon as the view model is built, as a non-forced reload.
     */
    init { refresh() }

    fun onPeriodChange(period: StatsPeriod) {
        // Picking the current period again is ignored, so it causes no extra reload.
        if (period == _uiState.value.period) return
        _uiState.update { s ->
            if (period == StatsPeriod.CUSTOM && s.customFrom == null) {
                // A custom range is seeded only when none exists yet. If today is the 10th, it
                // becomes the 4th to the 10th, a 7-day window.
                val today = LocalDate.now()
                s.copy(period = period, customFrom = today.minusDays(6), customTo = today)
            } else s.copy(period = period)
        }
        reload(force = true)
    }

    fun onCustomFromChange(date: LocalDate) {
        _uiState.update { s ->
            val clampedTo = s.customTo?.let { if (it < date) date else it }
            s.copy(customFrom = date, customTo = clampedTo)
        }
        reload(force = true)
    }

    fun onCustomToChange(date: LocalDate) {
        _uiState.update { s ->
            val clampedFrom = s.customFrom?.let { if (it > date) date else it }
            s.copy(customFrom = clampedFrom, customTo = date)
        }
        reload(force = true)
    }

    fun refresh() = reload(force = false)

    private fun reload(force: Boolean) {
        val state = _uiState.value
        val (from, to) = rangeOf(state.period, state.customFrom, state.customTo)
        // 달력은 현재 월 고정(기간 선택과 독립).
        val (monthFrom, monthTo) = monthRange()
        // A non-forced call is skipped only while the very first load is still running. Forced
        // calls, and calls after data has loaded, always start a new request.
        if (!force && !state.loaded && state.loading) return
        // The id is captured before launching so that a slower earlier request can recognise it is
        // stale when it finishes.
        val id = ++requestId
        _uiState.update {
            // Once data exists, a reload sets refreshing instead of loading, so the old data stays
            // visible.
            if (it.loaded) it.copy(refreshing = true, error = null)
            else it.copy(loading = true, error = null)
        }
        viewModelScope.launch {
            // Each query is wrapped in runCatching, so one failure does not cancel the other three
            // inside this launch.
            val summaryR = async { runCatching { statsRepository.summary(from, to) } }
            val categoriesR = async { runCatching { statsRepository.categories(from, to) } }
            val locationsR = async { runCatching { statsRepository.locations(from, to) } }
            val calendarR = async { runCatching { statsRepository.summary(monthFrom, monthTo) } }
            val s = summaryR.await()
            val c = categoriesR.await()
            val l = locationsR.await()
            val cal = calendarR.await()
            // A superseded request drops its results and leaves the flags for the newest request
            // to clear.
            if (id != requestId) return@launch
            // Only the first error, in this order, is shown. Successful parts are still applied,
            // and failed parts keep their previous values. loaded becomes true only once a summary
            // succeeds.
            val err = (s.exceptionOrNull() ?: c.exceptionOrNull()
                ?: l.exceptionOrNull() ?: cal.exceptionOrNull())
            _uiState.update { st ->
                st.copy(
                    summary = s.getOrNull() ?: st.summary,
                    slices = c.getOrNull() ?: st.slices,
                    locations = l.getOrNull() ?: st.locations,
                    // summary(month).series = 현재월의 날짜별 일합계(단일 소스) → 달력 페인팅.
                    calendar = cal.getOrNull()?.series ?: st.calendar,
                    loaded = st.loaded || s.isSuccess,
                    loading = false, refreshing = false, error = err?.toUserMessage(),
                )
            }
        }
    }

    fun export() {
        val state = _uiState.value
        // Prevents overlapping exports while one is running.
        if (state.exporting) return
        val (from, to) = rangeOf(state.period, state.customFrom, state.customTo)
        _uiState.update { it.copy(exporting = true, exportError = null) }
        viewModelScope.launch {
            runCatching { exporter.export(from, to) }
                .onSuccess { file ->
                    _uiState.update { it.copy(exporting = false, exportError = null, exportedFile = file) }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(exporting = false, exportError = e.toUserMessage()) }
                }
        }
    }

    /** 공유창을 연 뒤 1회 트리거 소비 → 재실행 방지. */
    fun consumeExport() = _uiState.update { it.copy(exportedFile = null) }

    /** 내보내기 오류 메시지 닫기(내보내기는 재실행하지 않음). */
    fun clearExportError() = _uiState.update { it.copy(exportError = null) }

    private fun rangeOf(
        period: StatsPeriod,
        customFrom: LocalDate?,
        customTo: LocalDate?,
    ): Pair<String, String> {
        val today: LocalDate = LocalDate.now()
        val from: LocalDate = when (period) {
            // dayOfWeek.value runs from Monday = 1 to Sunday = 7. On a Wednesday (3), this
            // subtracts 2 days to reach Monday.
            StatsPeriod.WEEK -> today.minusDays((today.dayOfWeek.value - 1).toLong()) // 이번 주 월요일
            StatsPeriod.MONTH -> today.withDayOfMonth(1)
            StatsPeriod.YEAR -> today.withDayOfYear(1)
            StatsPeriod.CUSTOM -> customFrom ?: today.minusDays(6) // 선택 전 폴백: 최근 7일
        }
        val to: LocalDate = when (period) {
            StatsPeriod.WEEK -> from.plusDays(6) // 이번 주 일요일(오늘 이후도 포함)
            StatsPeriod.CUSTOM -> customTo ?: today
            else -> today
        }
        // Both ends are sent to the repository as ISO yyyy-MM-dd strings.
        return from.format(ISO) to to.format(ISO)
    }

    /** 달력 표시용 현재 월 [월초, 오늘] — 고정 전송 범위(기간 선택 무관). */
    private fun monthRange(): Pair<String, String> {
        val today: LocalDate = LocalDate.now()
        // On the first day of the month, from and to are the same date.
        return today.withDayOfMonth(1).format(ISO) to today.format(ISO)
    }
}

private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
