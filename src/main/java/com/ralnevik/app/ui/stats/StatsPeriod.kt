package com.ralnevik.app.ui.stats

/** The stats periods, each with its display label. */
enum class StatsPeriod(val label: String) {
    /**
     * CUSTOM takes its bounds from customFrom and customTo in StatsUiState rather than from a
     * fixed span.
     */
    WEEK("本周"), MONTH("本月"), YEAR("本年"), CUSTOM("自定义"),
}
