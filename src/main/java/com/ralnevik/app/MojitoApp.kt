/*
 * Builds the root screen from the session store's session and avatar-setup flows and the update
 * view model's state. A one-time effect loads the session, and only the splash shows until it
 * finishes. After that, one screen is chosen: sign-in, avatar setup, or main navigation scoped to
 * the user. The update prompt is drawn last in the same Box, so it sits above whichever screen is
 * shown.
 */
package com.ralnevik.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralnevik.app.ui.auth.AvatarSetupScreen
import com.ralnevik.app.ui.common.SessionScope
import com.ralnevik.app.ui.component.MojitoBackground
import com.ralnevik.app.ui.update.UpdatePrompt
import com.ralnevik.app.update.UpdateViewModel

@Composable
fun MojitoApp() {
    // The cast throws if the app's Application class is not MojitoApplication.
    val container = (LocalContext.current.applicationContext as MojitoApplication).container
    val session by container.sessionStore.session.collectAsStateWithLifecycle()
    val avatarSetupNeeded by container.sessionStore.avatarSetupNeeded.collectAsStateWithLifecycle()
    val updateVm: UpdateViewModel = viewModel { UpdateViewModel(container.updateManager) }
    val updateState by updateVm.state.collectAsStateWithLifecycle()
    // 加载 session；首屏期间先不渲染，避免闪烁。
    var restored by remember { mutableStateOf(false) }
    // The Unit key runs the load once while this stays composed, not on each recomposition.
    LaunchedEffect(Unit) {
        container.sessionStore.load()
        restored = true
    }

    Box(
        Modifier
            .fillMaxSize()
            .semantics { testTagsAsResourceId = true },
    ) {
        // Branch order matters: a null session wins, so avatar setup only ever follows sign-in.
        when {
            !restored -> SplashScreen()
            session == null -> AuthNavigation()
            avatarSetupNeeded -> AvatarSetupScreen(
                nickname = session?.nickname.orEmpty().ifBlank { "新朋友" },
                onDone = {},
            )
            else -> SessionScope(userId = session?.userId ?: 0L) {
                MainNavigation()
            }
        }
        // 覆盖在所有层之上的更新浮层。
        UpdatePrompt(
            state = updateState,
            onInstall = { updateVm.install() },
            onDismiss = updateVm::dismiss,
        )
    }
}

@Composable
private fun SplashScreen() {
    MojitoBackground { }
}
