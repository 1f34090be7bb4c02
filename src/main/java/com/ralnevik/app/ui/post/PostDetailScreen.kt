/*
 * Renders a post detail page from the view model's uiState flow: a spinner during the first load,
 * then the post with its comment thread and a comment bar, or a message when there is no post.
 * Taps are passed straight to view model methods such as toggleLike, replyTo, submitComment,
 * loadMoreComments, deleteComment and delete. The screen itself only tracks which confirmation
 * dialog is open. Loaded comments are listed first and pendingComments after them, and reply
 * labels are looked up across both lists through replyToName.
 */
package com.ralnevik.app.ui.post

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralnevik.app.domain.model.Comment
import com.ralnevik.app.domain.model.Post
import com.ralnevik.app.theme.Bg
import com.ralnevik.app.theme.CardCorner
import com.ralnevik.app.theme.ErrorRed
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary
import com.ralnevik.app.ui.common.relativeTime
import com.ralnevik.app.ui.component.Avatar
import com.ralnevik.app.ui.component.CapsLabel
import com.ralnevik.app.ui.component.ConfirmDialog
import com.ralnevik.app.ui.component.InlineErrorRow
import com.ralnevik.app.ui.component.MojitoTopBar
import com.ralnevik.app.ui.component.panel
import com.ralnevik.app.ui.icon.CommentIcon
import com.ralnevik.app.ui.icon.HeartIcon
import com.ralnevik.app.ui.media.PostImageGrid

/**
 * Screen entry point. Post deletion completes through onDeleted, which is handed to the view model
 * rather than called here, so the caller decides where to navigate afterwards.
 */
@Composable
fun PostDetailScreen(
    onBack: () -> Unit,
    viewModel: PostDetailViewModel,
    onDeleted: () -> Unit,
    onOpenAuthor: (Long) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // screen stops observing while it is in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Dialog visibility is local UI state kept with remember, so a configuration change closes any
    // open dialog.
    var showDeletePost by remember { mutableStateOf(false) }
    // Holds the comment awaiting delete confirmation; null means the comment dialog is closed.
    var commentToDelete by remember { mutableStateOf<Comment?>(null) }

    // imePadding on the outer column lifts the pinned CommentBar above the soft keyboard.
    // safeDrawingPadding keeps content clear of the system bars.
    Column(
        modifier = modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 20.dp),
    ) {
        MojitoTopBar(title = "帖子", onBack = onBack) {
            // The delete action is only composed when the view model reports canDelete.
            if (viewModel.canDelete) {
                Text(
                    text = "删除",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable { showDeletePost = true }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = ErrorRed,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        when {
            // The spinner only replaces the page when no post is cached yet. A reload while a post
            // is already shown keeps the post on screen instead of blanking it.
            uiState.loading && uiState.post == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Gold, strokeWidth = 2.dp)
            }

            uiState.post != null -> {
                // The branch condition already guarantees a post. uiState is a delegated property,
                // so Kotlin cannot smart-cast it and needs the explicit non-null assertion.
                val post = uiState.post!!
                // weight(1f) lets the scrollable area take only the height left over, which keeps
                // the CommentBar below it pinned rather than scrolling away.
                Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    PostBlock(post = post, onToggleLike = viewModel::toggleLike, onOpenAuthor = onOpenAuthor)
                    Spacer(Modifier.height(24.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The heading count comes from the post's commentCount, so it can differ
                        // from the number of comment rows actually loaded.
                        CapsLabel("评论 ${uiState.post?.commentCount ?: uiState.comments.size}")
                    }
                    Spacer(Modifier.height(10.dp))
                    // Merging loaded and pending comments lets a reply label resolve a parent from
                    // either list. associateBy keeps the last entry for a duplicate id, so a
                    // pending copy overrides a loaded one in the lookup.
                    val all = uiState.comments + uiState.pendingComments
                    val byId = all.associateBy { it.id }
                    // The empty hint is suppressed when commentsError is set, so a failed load
                    // shows the error row rather than claiming there are no comments.
                    if (all.isEmpty() && uiState.commentsError == null) {
                        Text("还没有评论，来说一句", color = TextMuted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 12.dp))
                    } else {
                        // Loaded comments render in list order. The load-more control and the
                        // pending comments follow them, so pending ones stay at the bottom until
                        // the view model moves them.
                        uiState.comments.forEach { comment ->
                            CommentRow(
                                comment = comment,
                                replyToName = replyToName(comment, byId, all),
                                isPostAuthor = post.author?.id == comment.author.id,
                                canDelete = viewModel.canDeleteComment(comment),
                                deleting = uiState.deletingCommentIds.contains(comment.id),
                                onReply = { viewModel.replyTo(comment) },
                                onDelete = { commentToDelete = comment },
                                onOpenAuthor = onOpenAuthor,
                            )
                            Spacer(Modifier.height(18.dp))
                        }
                        // A non-null nextCursor means more pages exist. Once the view model clears
                        // it, the control disappears.
                        if (uiState.nextCursor != null) {
                            LoadMoreComments(loading = uiState.loadingMore, onClick = viewModel::loadMoreComments)
                        }
                        // Pending comments get their own heading and are rendered with the same
                        // CommentRow wiring, so they can be replied to or deleted like loaded
                        // ones.
                        if (uiState.pendingComments.isNotEmpty()) {
                            Text("刚刚发表", color = TextMuted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(bottom = 10.dp))
                            uiState.pendingComments.forEach { comment ->
                                CommentRow(
                                    comment = comment,
                                    replyToName = replyToName(comment, byId, all),
                                    isPostAuthor = post.author?.id == comment.author.id,
                                    canDelete = viewModel.canDeleteComment(comment),
                                    deleting = uiState.deletingCommentIds.contains(comment.id),
                                    onReply = { viewModel.replyTo(comment) },
                                    onDelete = { commentToDelete = comment },
                                    onOpenAuthor = onOpenAuthor,
                                )
                                Spacer(Modifier.height(18.dp))
                            }
                        }
                    }
                    uiState.commentsError?.let {
                        Spacer(Modifier.height(12.dp))
                        // Retry calls load rather than loadMoreComments, so a comment failure
                        // triggers whatever full reload load performs.
                        InlineErrorRow(message = it, onRetry = viewModel::load)
                    }
                    // The general error is shown inline under the thread while a post exists.
                    // Without a post, the else branch shows it in place of the whole page.
                    uiState.error?.let { Spacer(Modifier.height(12.dp)); Text(it, color = ErrorRed, style = MaterialTheme.typography.bodyMedium) }
                    Spacer(Modifier.height(16.dp))
                }
                // CommentBar lives outside the scrolling column. Its reply banner shows the
                // nickname of the comment currently being replied to, or nothing when replyingTo
                // is null.
                CommentBar(
                    value = uiState.commentInput,
                    sending = uiState.commenting,
                    replyingTo = uiState.replyingTo?.author?.nickname,
                    onChange = viewModel::onCommentChange,
                    onSend = viewModel::submitComment,
                    onCancelReply = viewModel::cancelReply,
                )
            }

            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Falls back to a fixed not-found message when there is neither a post nor an
                // error.
                Text(text = uiState.error ?: "帖子不存在", color = TextMuted, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
    // The delegated var is copied into a local so the smart cast to non-null works and both dialog
    // lambdas capture the same comment.
    val comment = commentToDelete
    if (comment != null) {
        // The state is cleared before deleteComment is called, so the dialog closes immediately.
        // Progress then shows through deletingCommentIds on the row.
        ConfirmDialog(
            title = "删除这条评论？",
            message = "删除后无法恢复。",
            onConfirm = {
                commentToDelete = null
                viewModel.deleteComment(comment)
            },
            onDismiss = { commentToDelete = null },
        )
    }
    // Confirming hides the dialog first, then asks the view model to delete and invoke onDeleted.
    if (showDeletePost) {
        ConfirmDialog(
            title = "删除这条帖子？",
            message = "删除后无法恢复，评论也会一起删除。",
            onConfirm = { showDeletePost = false; viewModel.delete(onDeleted) },
            onDismiss = { showDeletePost = false },
        )
    }
}

/**
 * Card with the author header, optional text and images, and the like and comment counters.
 */
@Composable
private fun PostBlock(post: Post, onToggleLike: () -> Unit, onOpenAuthor: (Long) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().panel(shape = CardCorner).padding(18.dp)) {
        // The whole author row, avatar and name, is one tap target that passes the author's id to
        // onOpenAuthor.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .clickable { onOpenAuthor(post.author.id) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(post.author.nickname, post.author.avatarUrl, 40.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(post.author.nickname, color = TextPrimary, style = MaterialTheme.typography.bodyLarge)
                Text(relativeTime(post.createdAt), color = TextMuted, style = MaterialTheme.typography.labelMedium)
            }
        }
        // isNotBlank hides the text block for empty or whitespace-only content, together with its
        // spacer.
        if (post.content.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Text(post.content, color = TextPrimary, style = MaterialTheme.typography.bodyLarge)
        }
        if (post.images.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            // useThumbnail = false asks the grid for full images rather than thumbnails on this
            // detail view.
            PostImageGrid(post.images, useThumbnail = false)
        }
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only this inner row is clickable, so the comment counter beside it does not toggle
            // the like.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable(onClick = onToggleLike)
                    .testTag("post_detail_like")
                    .padding(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The content description flips with liked so accessibility services announce the
                // action a tap will perform.
                Icon(
                    imageVector = HeartIcon,
                    contentDescription = if (post.liked) "取消点赞" else "点赞",
                    tint = if (post.liked) Gold else TextMuted,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    post.likeCount.toString(),
                    color = if (post.liked) Gold else TextMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.width(18.dp))
            // The comment counter is display only and has no click handler.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(CommentIcon, contentDescription = "评论", tint = TextMuted, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(post.commentCount.toString(), color = TextMuted, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Load-more control for the next page of comments.
 */
@Composable
private fun LoadMoreComments(loading: Boolean, onClick: () -> Unit) {
    // Clicks are disabled while loading, so repeated taps cannot start overlapping page loads.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .clickable(enabled = !loading, onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = Gold, strokeWidth = 2.dp)
        } else {
            Text("加载更多评论", color = Gold, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Returns the nickname a reply points at, or null for a top-level comment. It first looks up the
 * parent in byId and uses the parent author's nickname if it is not blank. Otherwise it takes the
 * first comment in all whose author id equals replyToUserId. Example: parentId 7 is not loaded and
 * replyToUserId is 42; if any listed comment by user 42 has nickname "Bo", the result is "Bo". If
 * neither lookup matches, the result is null and CommentRow shows a generic reply label.
 */
private fun replyToName(
    comment: Comment,
    byId: Map<Long, Comment>,
    all: List<Comment>,
): String? {
    val parentId = comment.parentId ?: return null
    return byId[parentId]?.author?.nickname?.takeIf { it.isNotBlank() }
        ?: comment.replyToUserId?.let { userId -> all.firstOrNull { it.author.id == userId }?.author?.nickname }
}

@Composable
private fun CommentRow(
    comment: Comment,
    replyToName: String?,
    isPostAuthor: Boolean,
    canDelete: Boolean,
    deleting: Boolean,
    onReply: () -> Unit,
    onDelete: () -> Unit,
    onOpenAuthor: (Long) -> Unit,
) {
    // Any reply, whatever its depth, is indented by the same 26dp, so the thread is shown as at
    // most two visual levels.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = if (comment.parentId != null) 26.dp else 0.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The avatar is clipped to a circle before clickable so the ripple and tap area match its
        // round shape.
        Avatar(
            comment.author.nickname,
            comment.author.avatarUrl,
            38.dp,
            modifier = Modifier
                .clip(CircleShape)
                .clickable { onOpenAuthor(comment.author.id) },
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The nickname is limited to one ellipsized line so a long name cannot push the
                // author badge onto another line.
                Text(comment.author.nickname, color = TextPrimary, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (isPostAuthor) {
                    Spacer(Modifier.width(8.dp))
                    AuthorBadge()
                }
            }
            // The reply label is driven by parentId alone, so a reply whose target cannot be
            // resolved still shows the generic label.
            if (comment.parentId != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = replyToName?.let { "回复 @$it" } ?: "回复某条评论",
                    color = Gold.copy(alpha = 0.9f),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(comment.content, color = TextPrimary, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(relativeTime(comment.createdAt), color = TextMuted, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.width(16.dp))
                Text(
                    "回复",
                    modifier = Modifier.clickable(onClick = onReply).testTag("comment_reply_${comment.id}").padding(vertical = 4.dp),
                    color = TextSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
                // While the comment is deleting, the action is disabled, relabelled and dimmed to
                // half alpha, so it cannot be triggered twice.
                if (canDelete) {
                    Spacer(Modifier.width(16.dp))
                    Text(
                        text = if (deleting) "删除中…" else "删除",
                        modifier = Modifier.clickable(enabled = !deleting, onClick = onDelete).testTag("comment_delete_${comment.id}").padding(vertical = 4.dp),
                        color = ErrorRed.copy(alpha = if (deleting) 0.5f else 1f),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * Pill marking comments written by the post's author.
 */
@Composable
private fun AuthorBadge() {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Gold.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    ) {
        Text("作者", color = Gold, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Input row with an optional reply banner above it. The text value lives in the view model and is
 * fed back through value and onChange.
 */
@Composable
private fun CommentBar(
    value: String,
    sending: Boolean,
    replyingTo: String?,
    onChange: (String) -> Unit,
    onSend: () -> Unit,
    onCancelReply: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        // The banner and its cancel action only appear while replyingTo is set.
        if (replyingTo != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "回复 @$replyingTo",
                    modifier = Modifier.weight(1f),
                    color = Gold,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    text = "取消",
                    modifier = Modifier.clickable(onClick = onCancelReply).padding(4.dp),
                    color = TextMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(50))
                .background(PanelSurface)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // BasicTextField has no placeholder, so a hint Text is drawn underneath it in the same
            // Box while the value is empty. The field is declared after the hint so it sits on top
            // and still receives input.
            if (value.isEmpty()) {
                Text(
                    text = if (replyingTo != null) "回复 @$replyingTo…" else "写评论…",
                    color = TextMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // maxLines = 3 lets the field grow up to three lines before it scrolls internally.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth().testTag("comment_input"),
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = TextPrimary),
                cursorBrush = SolidColor(Gold),
                maxLines = 3,
            )
        }
        Spacer(Modifier.width(10.dp))
        // Sending needs non-blank text and no send in flight. Whitespace-only input such as "  "
        // leaves the button disabled and dimmed to 25% alpha.
        val enabled = value.isNotBlank() && !sending
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(50))
                .background(if (enabled) Gold else Gold.copy(alpha = 0.25f))
                .clickable(enabled = enabled, onClick = onSend)
                .testTag("comment_send"),
            contentAlignment = Alignment.Center,
        ) {
            // While sending, a spinner replaces the icon, so the icon tint only has to reflect
            // whether the text is blank.
            if (sending) {
                CircularProgressIndicator(Modifier.size(16.dp), color = Bg, strokeWidth = 2.dp)
            } else {
                Icon(CommentIcon, contentDescription = "发送", tint = if (value.isNotBlank()) Bg else TextMuted, modifier = Modifier.size(18.dp))
            }
        }
        }
    }
}
