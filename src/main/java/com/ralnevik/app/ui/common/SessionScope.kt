/*
 * Gives its content a ViewModelStoreOwner tied to one userId, so ViewModels created inside last
 * only for that user's session in the composition.
 */
package com.ralnevik.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

/**
 * 为一段仅在某个登录会话内有效的 UI 安上独立的 ViewModel 作用域。
 *
 * 以 userId 作为 `remember` key：换号时创建新的 store，[DisposableEffect] 清空旧 store，
 * 内部 `viewModel()` 随之重建。
 */
@Composable
fun SessionScope(userId: Long, content: @Composable () -> Unit) {
    val owner = remember(userId) { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
    // The effect is keyed on owner, so the old store is cleared both when userId changes and when
    // SessionScope leaves the composition.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    // Only content sees this owner, so its viewModel() calls use this store instead of the
    // enclosing owner's.
    CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { content() }
}
