package com.ralnevik.app

import com.ralnevik.app.ui.feed.FeedViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds toggleLike to one FeedViewModel as a (Long) -> Unit callback.
 */
private class FeedToggleLikeReference(viewModel: FeedViewModel) :
    FunctionReferenceImpl(1, viewModel, FeedViewModel::class.java, "toggleLike", "toggleLike(J)V", 0),
    (Long) -> Unit {
    override fun invoke(postId: Long) {
        (receiver as FeedViewModel).toggleLike(postId)
    }
}
