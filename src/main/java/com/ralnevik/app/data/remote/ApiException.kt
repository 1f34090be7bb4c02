package com.ralnevik.app.data.remote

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
