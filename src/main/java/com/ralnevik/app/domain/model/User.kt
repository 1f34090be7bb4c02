/*
 * Profile fields for one user id; omitting shareRecords at construction makes it true.
 */
package com.ralnevik.app.domain.model

data class User(
    val id: Long,
    val email: String,
    val nickname: String,
    val avatarUrl: String,
    val bio: String,
    val shareRecords: Boolean = true,
)
