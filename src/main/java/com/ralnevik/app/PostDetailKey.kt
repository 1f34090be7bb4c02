/*
 * Navigation key carrying one post id, so two keys are equal exactly when their ids match.
 */
package com.ralnevik.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class PostDetailKey(
    val postId: Long,
) : NavKey
