/*
 * Turns any Throwable into a Chinese message that can be shown to the user. The when checks types
 * in order, so cancellation is rethrown rather than shown, and each ApiException code goes through
 * userMessageFor.
 */
package com.ralnevik.app.ui.common

import com.ralnevik.app.data.remote.ApiException
import com.ralnevik.app.domain.repository.UploadException
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * 把各种异常转成可直接显示给用户的中文提示。
 */
fun Throwable.toUserMessage(): String = when (this) {
    // 取消异常被协程取消机制用来控制流程；误当成错误提示会很难看，必须原样重抛。
    is CancellationException -> throw this
    is ApiException -> userMessageFor(this)
    is UploadException -> message ?: "图片上传失败，请换一张图片重试"
    is HttpException -> "请求失败（HTTP ${code()}），请稍后重试"
    is IOException -> "网络连接失败，请检查网络后重试"
    else -> "操作失败，请稍后重试"
}

/**
 * Codes 40101 and 40102 always use fixed text. Every other code uses the server message and falls
 * back to a default only when that message is blank.
 */
private fun userMessageFor(error: ApiException): String = when (error.code) {
    40101 -> "账号不存在或已注销，请重新登录"
    40102 -> "登录已过期，请重新登录"
    // 被拉黑：有服务端文案就用服务端的，没有就给通用提示
    40300 -> error.serverMessage.ifBlank { "账号已被封禁" }
    else -> error.serverMessage.ifBlank { "操作失败，请稍后重试" }
}
