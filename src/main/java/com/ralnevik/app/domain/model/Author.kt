/*
 * Author identity, with a one-character display initial taken from the trimmed nickname.
 */
package com.ralnevik.app.domain.model

data class Author(
    val id: Long,
    val nickname: String,
    val avatarUrl: String,
) {
    /**
     * A nickname that is empty or only whitespace yields the fixed fallback character.
     */
    val initial: String get() = nickname.trim().takeIf { it.isNotEmpty() }?.substring(0, 1) ?: "酒"
}
