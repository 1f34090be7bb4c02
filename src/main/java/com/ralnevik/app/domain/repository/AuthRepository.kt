/*
 * Declares suspending account operations; register, login, me and updateProfile each return the
 * resulting User.
 */
package com.ralnevik.app.domain.repository

import com.ralnevik.app.domain.model.User

interface AuthRepository {
    suspend fun register(email: String, password: String, nickname: String, code: String = ""): User
    suspend fun sendEmailCode(email: String)
    suspend fun login(email: String, password: String): User
    suspend fun logout()
    suspend fun me(): User
    /**
     * Takes only a flag and returns nothing, unlike updateProfile, which returns the User.
     */
    suspend fun setShareRecords(enabled: Boolean)
    /** PATCH：为 null 的字段保持不变。 */
    suspend fun updateProfile(nickname: String?, bio: String?, avatarUrl: String?): User
    suspend fun deleteAccount()
}
