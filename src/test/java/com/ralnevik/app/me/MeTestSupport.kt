package com.ralnevik.app.me

import com.ralnevik.app.TestBackend
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** PATCH api/v1/users/me as [token] (the shared api() helper's HttpURLConnection cannot send PATCH). */
internal fun patchMe(token: String, json: String) {
    val request = Request.Builder()
        .url(TestBackend.use().baseUrl + "api/v1/users/me")
        .header("Authorization", "Bearer $token")
        .patch(json.toRequestBody("application/json".toMediaType()))
        .build()
    OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { "PATCH users/me: ${it.code}" } }
}
