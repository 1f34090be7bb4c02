/*
 * The token read before sending decides both the header and whether a 401 clears the session, so a
 * 401 on an anonymous request leaves state alone.
 */
package com.ralnevik.app.data.remote

import com.ralnevik.app.data.local.SessionStore

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 给请求补 Authorization；带 token 的请求收到 401 时清除本地会话。
 * 拦截器内不可挂起，因此用 SessionStore 的同步方法读取 token 与清除会话。
 */
class AuthInterceptor(private val sessionStore: SessionStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val token = sessionStore.tokenNow()
        val request = if (token.isNullOrBlank()) {
            original
        } else {
            original.newBuilder().header("Authorization", "Bearer $token").build()
        }
        val response = chain.proceed(request)
        // The 401 response is still returned, so callers see it too.
        if (response.code == 401 && !token.isNullOrBlank()) {
            sessionStore.clearNow()
        }
        return response
    }
}
