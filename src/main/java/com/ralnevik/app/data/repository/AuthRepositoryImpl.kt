/*
 * Wraps authentication and profile requests to the remote API and keeps the locally stored session
 * in step with them. Each request runs through apiCall, and returned user data is mapped to the
 * domain User. Register and login both store the token, user id and nickname through
 * persistSession, and only register also flags avatar setup. Profile updates refresh the stored
 * nickname, while logout and account deletion clear the session.
 */
package com.ralnevik.app.data.repository

import com.ralnevik.app.data.local.SessionStore
import com.ralnevik.app.data.mapper.toDomain
import com.ralnevik.app.data.remote.MojitoApi
import com.ralnevik.app.data.remote.apiCall
import com.ralnevik.app.data.remote.dto.AuthDataDto
import com.ralnevik.app.data.remote.dto.LoginRequestDto
import com.ralnevik.app.data.remote.dto.RegisterRequestDto
import com.ralnevik.app.data.remote.dto.SendCodeRequestDto
import com.ralnevik.app.data.remote.dto.ShareRecordsRequestDto
import com.ralnevik.app.data.remote.dto.UpdateProfileRequestDto
import com.ralnevik.app.domain.model.Session
import com.ralnevik.app.domain.model.User
import com.ralnevik.app.domain.repository.AuthRepository

class AuthRepositoryImpl(
    private val api: MojitoApi,
    private val sessionStore: SessionStore,
) : AuthRepository {

    override suspend fun register(email: String, password: String, nickname: String, code: String): User {
        val data = apiCall { api.register(RegisterRequestDto(email, password, nickname, code)) }
        // Flagged only on register, never on login, so only a freshly created account is prompted
        // for avatar setup; runs before the session is saved, so the app goes straight from the
        // login flow to avatar setup without composing the main screens in between.
        sessionStore.markAvatarSetupNeeded()
        persistSession(data)
        return data.user.toDomain()
    }

    override suspend fun sendEmailCode(email: String) {
        apiCall { api.sendEmailCode(SendCodeRequestDto(email)) }
    }

    override suspend fun login(email: String, password: String): User {
        // If apiCall throws here, persistSession is never reached, so any session already stored
        // stays as it was.
        val data = apiCall { api.login(LoginRequestDto(email, password)) }
        persistSession(data)
        return data.user.toDomain()
    }

    /**
     * Reads the current user from the server only; the stored session is neither read nor changed.
     */
    override suspend fun me(): User =
        apiCall { api.me() }.toDomain()

    override suspend fun updateProfile(nickname: String?, bio: String?, avatarUrl: String?): User {
        val user = apiCall { api.updateMe(UpdateProfileRequestDto(nickname, bio, avatarUrl)) }.toDomain()
        // A blank nickname in the response leaves the stored nickname unchanged, so the session
        // keeps its last non-blank name.
        if (user.nickname.isNotBlank()) {
            sessionStore.updateProfile(user.nickname)
        }
        return user
    }

    /**
     * Only the server keeps this flag; nothing is written to the session store.
     */
    override suspend fun setShareRecords(enabled: Boolean) {
        apiCall { api.setShareRecords(ShareRecordsRequestDto(enabled)) }
    }

    override suspend fun logout() {
        // 只清理本地会话；服务端 token 不主动失效
        sessionStore.clear()
    }

    override suspend fun deleteAccount() {
        apiCall { api.deleteMe() }
        // 服务端删除成功后再清理本地会话；失败时会话保留
        sessionStore.clear()
    }

    /**
     * Shared by register and login, so both store the same three fields taken from the auth
     * response.
     */
    private suspend fun persistSession(data: AuthDataDto) {
        sessionStore.save(Session(token = data.token, userId = data.user.id, nickname = data.user.nickname))
    }
}
