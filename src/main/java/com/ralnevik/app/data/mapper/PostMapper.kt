package com.ralnevik.app.data.mapper

import com.ralnevik.app.data.remote.dto.AuthorDto
import com.ralnevik.app.data.remote.dto.CommentDto
import com.ralnevik.app.data.remote.dto.PostDto
import com.ralnevik.app.domain.model.Author
import com.ralnevik.app.domain.model.Comment
import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.domain.model.Post

import java.time.Instant
import java.time.format.DateTimeParseException

/**
 * Only DateTimeParseException is caught: a string without a zone designator is replaced by the
 * current time, so a bad timestamp shows as just now instead of failing the mapping.
 */
private fun parseInstant(raw: String): Instant =
    try { Instant.parse(raw) } catch (_: DateTimeParseException) { Instant.now() }

fun AuthorDto.toDomain(): Author = Author(
    id = id,
    nickname = nickname,
    avatarUrl = avatarUrl,
)

fun PostDto.toDomain(): Post = Post(
    id = id,
    content = content,
    category = DrinkCategory.fromApi(category),
    images = images,
    createdAt = parseInstant(createdAt),
    author = author.toDomain(),
    likeCount = likeCount,
    commentCount = commentCount,
    liked = liked,
)

fun CommentDto.toDomain(): Comment = Comment(
    id = id,
    content = content,
    createdAt = parseInstant(createdAt),
    author = author.toDomain(),
    parentId = parentId,
    replyToUserId = replyToUserId,
)
