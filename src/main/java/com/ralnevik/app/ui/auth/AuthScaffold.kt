/*
 * Lays out the shared frame of the sign-in and sign-up pages as one scrolling column: logo, a
 * headline that falls back to the app name, an optional subtitle, an optional error line, then the
 * caller's form. It holds no state of its own; whatever strings and content the caller passes are
 * simply arranged top to bottom.
 */
package com.ralnevik.app.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.ErrorRed
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.ui.common.AppName
import com.ralnevik.app.ui.component.LogoMark

/**
 * 登录/注册页的外框：标志 + 大标题（缺省为应用名）+ 副标题 + 错误行，下面是表单。
 * 整页可滚动。
 */
@Composable
fun AuthScaffold(
    headline: String? = null,
    subtitle: String? = null,
    error: String?,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // safeDrawingPadding is applied before verticalScroll, so the system-bar insets stay fixed
    // while only the content inside them scrolls; the 28dp horizontal padding applies to every
    // child.
    Column(
        modifier = modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp),
    ) {
        Spacer(Modifier.height(56.dp))
        LogoMark(size = 40.dp)
        Spacer(Modifier.height(20.dp))
        Text(
            text = headline ?: AppName,
            style = MaterialTheme.typography.displayMedium,
            color = TextPrimary,
        )
        if (subtitle != null) {
            Spacer(Modifier.height(8.dp))
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = TextMuted)
        }
        Spacer(Modifier.height(36.dp))
        // A null error hides both the text and its 16dp spacer, so the form then sits 36dp under
        // the title; with an error it moves down by the text height plus 16dp.
        if (error != null) {
            Text(error, style = MaterialTheme.typography.bodyMedium, color = ErrorRed)
            Spacer(Modifier.height(16.dp))
        }
        // The form runs in this Column's scope, so it stacks directly below the header and can use
        // ColumnScope modifiers.
        content()
        Spacer(Modifier.height(32.dp))
    }
}
