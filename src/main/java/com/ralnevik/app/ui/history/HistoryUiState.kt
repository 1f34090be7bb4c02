package com.ralnevik.app.ui.history

import com.ralnevik.app.domain.model.DrinkRecord
import java.time.LocalDate

/**
 * 历史列表视图状态。
 *
 * - [records]/[nextCursor]：分页数据与续页游标（空=末页）。
 * - [initialLoaded]：首屏是否已加载完成一轮（成功或失败）。它与 [loading] 分开，
 *   用来区分「从未加载」与「已有列表仍在加载」：`首屏加载 = loading && !initialLoaded`、
 *   `空 = isEmpty`。
 * - [refreshing]：已有列表时的整段重拉进行中。与 [loading] 分开，首屏加载态只看 [loading]。
 * - [error]：首屏/整段重拉错误（同时置 [initialLoaded]=true）；[loadMoreError]：续页错误，
 *   续页失败时列表保留。
 * - 筛选：[query]/[fromDate]/[toDate] 由用户改动，改动后以 **reset** 语义整段重拉，
 *   旧游标随筛选失效，不拿旧 cursor 续拼。
 * - [filterVersion]：单调版本号，每次应用筛选时自增；续页与刷新不改它。
 * - 派生（[hasMore]/[initialLoading]/[isEmpty]/[hasFilters]）由上述字段组合算出。
 */
data class HistoryUiState(
    val records: List<DrinkRecord> = emptyList(),
    val nextCursor: String = "",
    val loading: Boolean = false,
    // 已有列表时的整段重拉进行中。刻意不复用 [loading]，首屏加载态因此只由 loading 决定。
    val refreshing: Boolean = false,
    // 首屏是否已**加载完成一轮**(成功或失败)。与 [loading] 分开：loading=true 既可能是
    // 首次加载，也可能是已有列表的续页——只有本字段把「从未加载」与「已有列表在加载」区分开。
    val initialLoaded: Boolean = false,
    val error: String? = null,
    // 续页加载失败原因；非空时不再自动追加，需显式重试。
    val loadMoreError: String? = null,
    // ---- 筛选：由用户改动，改动后从首屏重拉 ----
    val query: String = "",
    // 起止日期筛选。
    val fromDate: LocalDate? = null,
    val toDate: LocalDate? = null,
    // 每次应用筛选（查询串、日期变更或清空）时自增；续页 loadMore 与刷新不改它。
    val filterVersion: Int = 0,
) {
    /**
     * An empty cursor means the last page; loadMore returns at once when this is false, so a blank
     * cursor from the server ends paging.
     */
    val hasMore: Boolean get() = nextCursor.isNotEmpty()
    /** 首屏加载中：正在加载**且**本轮从未加载完成。续页虽也 loading=true 但 initialLoaded 已真→非首屏。 */
    val initialLoading: Boolean get() = loading && !initialLoaded
    /** 已加载完成仍无记录、无错、未在加载。 */
    val isEmpty: Boolean get() = initialLoaded && records.isEmpty() && error == null && !loading
    /** 当前是否设了筛选（查询串非空白或任一日期）。 */
    val hasFilters: Boolean get() = query.isNotBlank() || fromDate != null || toDate != null
}
