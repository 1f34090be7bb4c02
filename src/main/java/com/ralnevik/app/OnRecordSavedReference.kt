package com.ralnevik.app

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import com.ralnevik.app.ui.history.HistoryViewModel
import com.ralnevik.app.ui.home.HomeViewModel
import com.ralnevik.app.ui.stats.StatsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Zero-argument callback that holds three view models and the back stack, so callers pass nothing.
 */
private class OnRecordSavedReference(
    private val homeViewModel: HomeViewModel,
    private val historyViewModel: HistoryViewModel,
    private val statsViewModel: StatsViewModel,
    private val backStack: NavBackStack<NavKey>,
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "onRecordSaved",
    "MainNavigation\$onRecordSaved(Lcom/ralnevik/app/ui/home/HomeViewModel;Lcom/ralnevik/app/ui/history/HistoryViewModel;Lcom/ralnevik/app/ui/stats/StatsViewModel;Landroidx/navigation3/runtime/NavBackStack;)V",
    0,
), () -> Unit {
    override fun invoke() {
        // Argument order must match the signature string given to FunctionReferenceImpl.
        onRecordSaved(homeViewModel, historyViewModel, statsViewModel, backStack)
    }
}
