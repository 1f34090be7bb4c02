/*
 * Bundles a token with a user id and nickname, compared by value.
 */
package com.ralnevik.app.domain.model

data class Session(val token: String, val userId: Long, val nickname: String)
