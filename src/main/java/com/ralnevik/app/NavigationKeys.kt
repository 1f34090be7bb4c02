/*
 * Fixed ordered list of five keys, typed as NavKey so that different key types can share it.
 */
package com.ralnevik.app

import androidx.navigation3.runtime.NavKey

val MainTabs = listOf<NavKey>(HomeKey, HistoryKey, FeedKey, StatsKey, ProfileKey)
