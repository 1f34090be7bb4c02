/*
 * Shows eight preset avatar URLs as a grid of circular tiles and lets the user pick one, then
 * confirm it or skip. Both paths go through finish, which runs in a coroutine. Confirming first
 * saves the URL through the auth repository. If the save fails, it shows an error and stays on the
 * screen. Otherwise, or on skip, it marks avatar setup complete in the session store and calls
 * onDone.
 */
package com.ralnevik.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ralnevik.app.MojitoApplication
import com.ralnevik.app.data.remote.NetworkModule
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.ui.component.CapsLabel
import com.ralnevik.app.ui.component.PrimaryButton
import kotlinx.coroutines.launch

/**
 * 默认头像选择。选定后写入用户资料并标记头像设置完成；用户也可直接跳过。
 */
private val PresetAvatars = List(8) { index ->
    "${NetworkModule.avatarHost}mojito/avatars/preset-${index + 1}.webp"
}

@Composable
fun AvatarSetupScreen(
    nickname: String,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The cast assumes the application object is a MojitoApplication; any other application class
    // throws here.
    val container = (LocalContext.current.applicationContext as MojitoApplication).container
    val scope = rememberCoroutineScope()
    // These values are held with remember, so they survive recomposition but are rebuilt if the
    // composable leaves and re-enters the composition.
    var selected by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // A null avatarUrl means skip: the profile is left untouched and only the completion flag is
    // written.
    fun finish(avatarUrl: String?) {
        // The saving flag makes repeated taps on the button or the skip link a no-op until the
        // current attempt ends, so only one coroutine runs at a time.
        if (saving) return
        saving = true
        scope.launch {
            if (avatarUrl != null) {
                // Only the third argument carries a value; the first two are passed as null.
                runCatching { container.authRepository.updateProfile(null, null, avatarUrl) }
                    .onFailure {
                        error = "头像保存失败，检查一下网络"
                        saving = false
                        // Leaving the coroutine here means completeAvatarSetup and onDone never
                        // run after a failed save. The selection is kept and saving is reset, so
                        // the user can tap again to retry.
                        return@launch
                    }
            }
            container.sessionStore.completeAvatarSetup()
            saving = false
            onDone()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp),
    ) {
        Spacer(Modifier.height(56.dp))
        CapsLabel("WELCOME")
        Spacer(Modifier.height(10.dp))
        Text(
            text = "${nickname}，选个头像吧",
            style = MaterialTheme.typography.displayMedium,
            color = TextPrimary,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "先随便选一个，之后在「我的 → 编辑资料」里随时能换。",
            style = MaterialTheme.typography.bodyMedium,
            color = TextMuted,
        )
        Spacer(Modifier.height(28.dp))

        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The eight URLs split into two rows of four; each tile takes weight 1f, so it gets a
            // quarter of the row width left after the three 14.dp gaps, and aspectRatio(1f) keeps
            // it square.
            PresetAvatars.chunked(4).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { url ->
                        val isSelected = selected == url
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .clip(CircleShape)
                                .background(PanelSurface)
                                .then(
                                    if (isSelected) Modifier.border(2.dp, Gold, CircleShape)
                                    else Modifier,
                                )
                                .clickable(enabled = !saving) { selected = url },
                            contentAlignment = Alignment.Center,
                        ) {
                            AsyncImage(
                                model = url,
                                contentDescription = "默认头像",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(CircleShape),
                            )
                        }
                    }
                }
            }
        }

        // The spacer and message are composed only after a failed save has set error.
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
        }

        Spacer(Modifier.height(32.dp))
        PrimaryButton(
            text = if (saving) "保存中…" else "用这个头像",
            onClick = { finish(selected) },
            enabled = selected != null && !saving,
            loading = saving,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "先跳过",
            style = MaterialTheme.typography.bodyMedium,
            color = TextMuted,
            modifier = Modifier
                .clip(CircleShape)
                .clickable(enabled = !saving) { finish(null) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
        )
        Spacer(Modifier.height(24.dp))
    }
}
