package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 上传结果：服务端保存后的图片地址（可为相对路径）。
 */
@Serializable
data class UploadResultDto(
    val url: String,
)
