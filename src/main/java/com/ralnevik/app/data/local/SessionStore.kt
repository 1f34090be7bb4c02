package com.ralnevik.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.ralnevik.app.domain.model.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * 登录态持久化。
 *
 * 保存 access_token / userId / nickname 到 DataStore。
 * [session] 是进程内内存镜像，构造时置为 null（尚未 load）。
 *
 * **必须先调用 [load]** 再读取 [tokenNow]——否则读不到已持久化的 token。
 */
class SessionStore(private val context: Context) {

    private val keyToken = stringPreferencesKey("access_token")
    private val keyUserId = longPreferencesKey("user_id")
    private val keyNickname = stringPreferencesKey("nickname")
    private val keyAvatarSetup = booleanPreferencesKey("avatar_setup_needed")

    // 内存镜像——构造时为 null，load() 填充；tokenNow() 同步读取。
    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session.asStateFlow()

    private val _avatarSetupNeeded = MutableStateFlow(false)
    val avatarSetupNeeded: StateFlow<Boolean> = _avatarSetupNeeded.asStateFlow()

    /** Reads stored session directly from DataStore (used by load()). */
    private val diskSession: Flow<Session?> = context.sessionDataStore.data.map { prefs ->
        val token = prefs[keyToken]
        val userId = prefs[keyUserId]
        // A blank token or a missing userId means logged out; a missing nickname becomes "".
        if (token.isNullOrBlank() || userId == null) null
        else Session(token = token, userId = userId, nickname = prefs[keyNickname] ?: "")
    }

    /**
     * 从 DataStore 填充内存镜像。
     */
    suspend fun load() {
        // Unlike the avatar flag below, a read failure here is not caught and propagates to the
        // caller.
        _session.value = diskSession.first()
        // 读取失败时按 false 处理
        _avatarSetupNeeded.value =
            runCatching { context.sessionDataStore.data.first()[keyAvatarSetup] }.getOrNull() ?: false
    }

    /**
     * 同步获取 JWT。
     * 返回值为 load() 填充或 save() 更新的最新值；
     * 首次登录前返回 null。
     */
    fun tokenNow(): String? = _session.value?.token

    suspend fun save(session: Session) {
        context.sessionDataStore.edit { prefs ->
            prefs[keyToken] = session.token
            prefs[keyUserId] = session.userId
            prefs[keyNickname] = session.nickname
        }
        // The mirror is updated only after the DataStore write returns; if edit throws, the
        // previous session stays in memory.
        _session.value = session
    }

    /** Marks that new user needs to set at least one avatar. */
    suspend fun markAvatarSetupNeeded() {
        context.sessionDataStore.edit { prefs ->
            prefs[keyAvatarSetup] = true
        }
        _avatarSetupNeeded.value = true
    }

    /** Marks avatar setup as done. */
    suspend fun completeAvatarSetup() {
        context.sessionDataStore.edit { prefs ->
            prefs[keyAvatarSetup] = false
        }
        _avatarSetupNeeded.value = false
    }

    /** 更新持久化的 nickname，并同步到当前 session；未登录时不做任何事。 */
    suspend fun updateProfile(nickname: String) {
        // With no session loaded, nothing is written.
        val current = _session.value ?: return
        save(current.copy(nickname = nickname))
    }

    suspend fun clear() {
        // This removes every key in this DataStore, including the avatar flag, not only the
        // session keys.
        context.sessionDataStore.edit { it.clear() }
        _session.value = null
        _avatarSetupNeeded.value = false
    }

    /**
     * Non-suspending clear: drops the in-memory session immediately and
     * clears the DataStore asynchronously on the IO scope.
     */
    fun clearNow() {
        // The in-memory session is dropped at once but the disk is cleared later, so a load() that
        // runs before that edit finishes can read the old token back.
        _session.value = null
        _avatarSetupNeeded.value = false
        ioScope.launch { context.sessionDataStore.edit { it.clear() } }
    }

    private companion object {
        /**
         * SupervisorJob keeps one failed clear from cancelling later launches; being in the
         * companion, the scope is shared by all instances and never cancelled.
         */
        val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}

/**
 * Separate file from record drafts, since DataStore permits one active instance per file.
 */
internal val Context.sessionDataStore by preferencesDataStore(name = "mojito_session")
