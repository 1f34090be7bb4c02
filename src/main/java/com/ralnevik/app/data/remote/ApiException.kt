/*
 * Maps failed calls to ApiException: unwrap checks a decoded envelope, toApiException reads a
 * Retrofit HttpException's error body, and apiCall runs a request through both so callers receive
 * either the data or an ApiException.
 */
package com.ralnevik.app.data.remote

import com.ralnevik.app.data.remote.dto.ApiEnvelope
import com.ralnevik.app.data.remote.dto.ApiErrorDto

import kotlinx.serialization.json.Json

import retrofit2.HttpException

/**
 * API 调用失败的统一异常。
 * - code、serverMessage、traceId 来自响应信封或错误体
 * - 401 由 AuthInterceptor 在外层清除登录态，这里也保留给调用方显式处理
 */
class ApiException(
    val code: Int,
    val serverMessage: String,
    val traceId: String,
) : Exception("[$code] $serverMessage (trace_id=$traceId)")

/**
 * Skips unknown keys and coerces invalid values to defaults, so partial error bodies still decode.
 */
private val errorJson = Json { ignoreUnknownKeys = true; coerceInputValues = true }

fun <T> ApiEnvelope<T>.unwrap(): T {
    if (code != 0) throw ApiException(code, message, traceId)
    return data ?: throw ApiException(code, "响应缺少 data 字段", traceId)
}

/**
 * 把 Retrofit 的 HttpException 翻译为 ApiException：
 * 优先使用错误体中的 code、message、trace_id；
 * 错误体缺失或无法解析时退回 HTTP 状态码与默认提示。
 */
fun HttpException.toApiException(): ApiException {
    val errorBody = runCatching { response()?.errorBody()?.string() }.getOrNull()
    val error = errorBody?.let { runCatching { errorJson.decodeFromString(ApiErrorDto.serializer(), it) }.getOrNull() }
    // A 502 whose body cannot be parsed yields code 502 and the fallback message; -1 appears only
    // when no response exists.
    return ApiException(
        code = error?.code ?: response()?.code() ?: -1,
        serverMessage = error?.message?.takeIf { it.isNotBlank() } ?: "请求失败，请稍后重试",
        traceId = error?.traceId ?: "",
    )
}

/**
 * Other exceptions, such as network IO failures, propagate unchanged.
 */
suspend fun <T> apiCall(block: suspend () -> ApiEnvelope<T>): T {
    return try {
        block().unwrap()
    } catch (e: HttpException) {
        throw e.toApiException()
    }
}
