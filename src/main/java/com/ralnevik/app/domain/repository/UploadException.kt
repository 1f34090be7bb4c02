package com.ralnevik.app.domain.repository

/** 图片读取、压缩失败；message 可直接展示给用户。 */
class UploadException(message: String) : Exception(message)
