package com.ralnevik.app.domain.event

/** Cross-feature post events. */
sealed interface PostEvent {
    /** A post was deleted. */
    data class Deleted(val postId: Long) : PostEvent

    /** Engagement (like state and counts) of a post changed. */
    data class Engagement(
        val postId: Long,
        val liked: Boolean? = null,
        val likeCount: Int? = null,
        val commentCount: Int? = null,
    ) : PostEvent
}
