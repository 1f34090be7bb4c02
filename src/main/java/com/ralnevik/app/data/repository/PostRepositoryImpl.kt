/*
 * Implements PostRepository by forwarding each call to MojitoApi inside apiCall and turning the
 * returned DTOs into domain models. Paged reads send a page cursor and limit, then wrap the mapped
 * items together with the server's next cursor. Write calls build request DTOs from their
 * arguments, while delete, like and unlike drop the response. The only state is the api reference,
 * so calls need no set order.
 */
package com.ralnevik.app.data.repository

import com.ralnevik.app.data.mapper.toDomain
import com.ralnevik.app.data.remote.MojitoApi
import com.ralnevik.app.data.remote.apiCall
import com.ralnevik.app.data.remote.dto.CreateCommentRequestDto
import com.ralnevik.app.data.remote.dto.CreatePostRequestDto
import com.ralnevik.app.domain.model.CommentPage
import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.domain.model.NewComment
import com.ralnevik.app.domain.model.Post
import com.ralnevik.app.domain.model.PostPage
import com.ralnevik.app.domain.model.PublicProfile
import com.ralnevik.app.domain.model.RecordPage
import com.ralnevik.app.domain.repository.PostRepository

class PostRepositoryImpl(
    private val api: MojitoApi,
) : PostRepository {

    /**
     * A blank cursor, such as "" for the first page, is sent as null. A null category sends no
     * filter, and any other category sends its apiValue. nextCursor is passed back unchanged.
     */
    override suspend fun list(cursor: String, limit: Int, authorId: Long?, category: DrinkCategory?): PostPage {
        val dto = apiCall { api.listPosts(cursor.ifBlank { null }, limit, authorId, category?.apiValue) }
        return PostPage(dto.items.map { it.toDomain() }, dto.nextCursor)
    }

    override suspend fun get(id: Long): Post = apiCall { api.getPost(id) }.toDomain()
    /**
     * Applies the same blank-to-null cursor rule as list.
     */
    override suspend fun sharedRecords(userId: Long, cursor: String, limit: Int): RecordPage {
        val dto = apiCall { api.publicRecords(userId, cursor.ifBlank { null }, limit) }
        return RecordPage(dto.items.map { it.toDomain() }, dto.nextCursor)
    }

    override suspend fun profile(userId: Long): PublicProfile {
        val dto = apiCall { api.publicProfile(userId) }
        return PublicProfile(dto.id, dto.nickname, dto.avatarUrl, dto.bio, dto.joinedDays, dto.postCount, dto.shareRecords)
    }

    override suspend fun create(content: String, imagePaths: List<String>, category: DrinkCategory): Post =
        apiCall { api.createPost(CreatePostRequestDto(content, category.apiValue, imagePaths)) }.toDomain()

    /**
     * The api result is dropped, so only whether apiCall completes matters here.
     */
    override suspend fun delete(id: Long) { apiCall { api.deletePost(id) } }

    override suspend fun like(id: Long) { apiCall { api.likePost(id) } }

    override suspend fun unlike(id: Long) { apiCall { api.unlikePost(id) } }

    /**
     * Unlike list, the cursor is sent as given, and a blank nextCursor in the response reaches
     * callers as null.
     */
    override suspend fun comments(postId: Long, cursor: String?): CommentPage {
        val dto = apiCall { api.listComments(postId, cursor) }
        return CommentPage(dto.items.map { it.toDomain() }, dto.nextCursor.ifBlank { null })
    }

    /**
     * One response carries both the new comment and the post's updated comment count, and both are
     * returned together in NewComment.
     */
    override suspend fun addComment(postId: Long, content: String, parentId: Long?, replyToUserId: Long?): NewComment {
        val dto = apiCall { api.addComment(postId, CreateCommentRequestDto(content, parentId, replyToUserId)) }
        return NewComment(comment = dto.toDomain(), commentCount = dto.commentCount)
    }

    override suspend fun deleteComment(id: Long) { apiCall { api.deleteComment(id) } }
}
