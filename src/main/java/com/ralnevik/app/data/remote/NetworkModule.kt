/*
 * Builds the Retrofit `MojitoApi` and turns server paths into absolute and thumbnail URLs. `api()`
 * makes an OkHttp client that runs the session auth interceptor, then a body-level logger that
 * masks passwords, and adds a lenient JSON converter. Both hosts are read from JVM system
 * properties on each access. `thumbnailUrl` resolves paths through `absoluteUrl` first.
 */
package com.ralnevik.app.data.remote

import android.util.Log
import com.ralnevik.app.data.local.SessionStore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object NetworkModule {
    /**
     * API 基础地址（以 '/' 结尾）：JVM 系统属性 `mojito.baseUrl`，未设置时用默认主机。
     * 每次读取时取属性，所以测试可在首次使用前设置。
     */
    val baseUrl: String
        get() = System.getProperty("mojito.baseUrl") ?: "https://api.sample.example/"

    /** 默认头像所在主机（以 '/' 结尾）：JVM 系统属性 `mojito.avatarHost`，未设置时用默认主机。 */
    val avatarHost: String
        get() = System.getProperty("mojito.avatarHost") ?: "https://cdn.example/"

    // 七牛 CDN 前缀
    private const val CDN_PREFIX = "https://cdn.sample.example/media/"

    /**
     * Lenient parsing: extra server fields are skipped, and nulls or unknown enum values fall back
     * to property defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    // 日志脱敏：把 "password":"..." 替换成占位串，避免登录密码明文进 logcat。
    private val RedactingLogger = HttpLoggingInterceptor.Logger { msg ->
        Log.i("MojitoHttp", redactSensitive(msg))
    }

    /**
     * `{"password":"abc"}` logs as `{"password":"***"}`; spaces around the colon still match.
     */
    private val PasswordField = Regex("\"password\"\\s*:\\s*\"[^\"]*\"")
    private fun redactSensitive(msg: String): String = msg.replace(PasswordField, "\"password\":\"***\"")

    /**
     * Interceptors run in the order they are added, so the logger sees the request after
     * `AuthInterceptor` has changed it.
     */
    private fun okHttpClient(sessionStore: SessionStore): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor(sessionStore))
            .addInterceptor(HttpLoggingInterceptor(RedactingLogger).setLevel(HttpLoggingInterceptor.Level.BODY))
            .build()
    }

    /**
     * Each call builds a new client and reads `baseUrl` right then.
     */
    fun api(sessionStore: SessionStore): MojitoApi {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient(sessionStore))
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(MojitoApi::class.java)
    }

    /** 相对路径拼上基础 URL；空白或已是 http 开头的 URL 原样返回。 */
    fun absoluteUrl(path: String): String {
        // The "http" prefix also covers "https".
        if (path.isBlank() || path.startsWith("http")) return path
        return baseUrl.trimEnd('/') + "/" + path.trimStart('/')
    }

    /**
     * 缩略图 URL：CDN 对象用七牛 `imageMogr2/thumbnail/{w}x` 按宽等比缩放。
     * CDN 以外的主机返回原 URL。
     */
    fun thumbnailUrl(path: String, width: Int = 640): String {
        val full = absoluteUrl(path)
        if (full.isBlank() || !full.startsWith(CDN_PREFIX)) return full
        // "…/x.jpg?v=2" becomes "…/x.jpg?v=2&imageMogr2/thumbnail/640x".
        val sep = if (full.contains('?')) '&' else '?'
        return "$full${sep}imageMogr2/thumbnail/${width}x"
    }
}
