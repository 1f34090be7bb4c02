/*
 * Renders one post as a vertical card with an author header, optional body text and image grid,
 * then a like and comment footer. The whole card forwards taps to onClick, while the author header
 * and the heart row have their own clickable handlers, so taps there go to onOpenAuthor or
 * onToggleLike instead. Everything shown comes from the Post passed in and the card keeps no
 * state, so the liked colour and counts change only when the caller supplies a new Post.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralnevik.app.domain.model.Post
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.ui.common.relativeTime
import com.ralnevik.app.ui.icon.CommentIcon
import com.ralnevik.app.ui.icon.HeartIcon
import com.ralnevik.app.ui.media.PostImageGrid

/**
 * 帖子卡片：作者头像与昵称、发布时间、正文、配图，以及点赞数和评论数。
 *
 * 点心形直接调用 onToggleLike；点作者区域在传入 onOpenAuthor 时跳作者主页。
 */
@Composable
fun PostCard(
    post: Post,
    onClick: () -> Unit,
    onToggleLike: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenAuthor: ((Long) -> Unit)? = null,
) {
    // The clickable is applied before the padding, so the 18dp vertical padding is also part of
    // the tap area, and any spot without a nested clickable falls through to onClick.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 18.dp),
    ) {
        // 头像+昵称；未传 onOpenAuthor 时不可点击。
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .then(if (onOpenAuthor != null) Modifier.clickable { onOpenAuthor(post.author.id) } else Modifier)
                .padding(end = 8.dp),
        ) {
            Avatar(nickname = post.author.nickname, avatarUrl = post.author.avatarUrl, size = 38.dp)
            Spacer(Modifier.width(10.dp))
            // The weight bounds the name column to the space left after the avatar, so a long
            // nickname is cut off with an ellipsis on one line instead of overflowing.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    post.author.nickname,
                    style = MaterialTheme.typography.bodyLarge,
                    color = TextPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    relativeTime(post.createdAt),
                    style = MaterialTheme.typography.labelMedium,
                    color = TextMuted,
                )
            }
        }
        // Blank content, whether empty or whitespace only, skips both the text and its spacer, so
        // no stray 12dp gap appears under the header.
        if (post.content.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                post.content,
                style = MaterialTheme.typography.bodyLarge,
                color = TextPrimary,
                maxLines = 6,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Each spacer sits inside its condition, so a post with neither text nor images shows only
        // the header, one 12dp gap and the footer.
        if (post.images.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            PostImageGrid(post.images)
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The heart and the count share one clickable pill. The test tag includes post.id, so
            // tests can find one card's like button in a list.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable(onClick = onToggleLike)
                    .testTag("post_like_${post.id}")
                    .padding(6.dp),
            ) {
                Icon(
                    imageVector = HeartIcon,
                    contentDescription = if (post.liked) "取消点赞" else "点赞",
                    tint = if (post.liked) Gold else TextMuted,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    post.likeCount.toString(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (post.liked) Gold else TextMuted,
                )
            }
            Spacer(Modifier.width(18.dp))
            // The comment count has no clickable of its own, so tapping it opens the post through
            // the card's onClick.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(CommentIcon, contentDescription = "评论", tint = TextMuted, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(post.commentCount.toString(), style = MaterialTheme.typography.bodyMedium, color = TextMuted)
            }
        }
    }
}
