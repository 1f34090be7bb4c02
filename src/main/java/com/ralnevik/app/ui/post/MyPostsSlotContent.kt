/*
 * Supplies two composable lambdas as slot content: an empty state drawn in a Box scope and a
 * loading row for a lazy list.
 */
package com.ralnevik.app.ui.post

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.Gold

/**
 * The receiver scopes only decide where each lambda can be passed, and neither body uses them,
 * hence the suppression.
 */
@Suppress("UnusedReceiverParameter")
internal object MyPostsSlotContent {
  val emptyStateContent: @Composable BoxScope.() -> Unit = @Composable {
    EmptyState()
  }

  // Loading indicator shown as a list item while more posts load
  val loadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
    // The full width and padding keep the small gold spinner centered in its own row.
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
      CircularProgressIndicator(color = Gold, strokeWidth = 2.dp)
    }
  }
}
