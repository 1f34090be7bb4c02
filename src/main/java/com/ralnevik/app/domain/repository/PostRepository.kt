/*
 * Declares suspending operations for posts and their social features. It covers cursor-paged lists
 * of posts, a user's shared records and comments. It also covers post creation from content and
 * image paths, likes, comments and replies, deletions and public profiles. Paging uses a String
 * cursor: comments accepts a nullable one, whereas list requires a value.
 */
package com.ralnevik.app.domain.repository

import com.ralnevik.app.domain.model.CommentPage
import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.domain.model.NewComment
import com.ralnevik.app.domain.model.Post
import com.ralnevik.app.domain.model.PostPage
import com.ralnevik.app.domain.model.PublicProfile
import com.ralnevik.app.domain.model.RecordPage

/**
 * 卡片/广场接口。
 */
interface PostRepository {
    /** 某用户的分享记录。 */
    suspend fun sharedRecords(userId: Long, cursor: String = "", limit: Int = 20): RecordPage
    /** 广场列表；authorId 有=按作者，category 有=按饮品大类。 */
    suspend fun list(cursor: String, limit: Int = 20, authorId: Long? = null, category: DrinkCategory? = null): PostPage
    /** 删自己的卡片。 */
    suspend fun delete(id: Long)
    /** 广场直发卡片。 */
    suspend fun create(content: String, imagePaths: List<String>, category: DrinkCategory = DrinkCategory.OTHER): Post
    /** 卡片详情。 */
    suspend fun get(id: Long): Post
    /** 赞/取消赞。 */
    suspend fun like(id: Long)
    /**
     * Counterpart of like; both take only the post id and return nothing, so neither call returns
     * an updated Post.
     */
    suspend fun unlike(id: Long)
    /** 评论列表。 */
    suspend fun comments(postId: Long, cursor: String? = null): CommentPage
    /** 评论：parentId=null 一级；parentId 非 null=回复，replyToUserId=被回复人。 */
    suspend fun addComment(postId: Long, content: String, parentId: Long? = null, replyToUserId: Long? = null): NewComment
    /** 删自己的评论。 */
    suspend fun deleteComment(id: Long)
    /** 公开主页。 */
    suspend fun profile(userId: Long): PublicProfile
}
