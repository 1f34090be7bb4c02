package com.ralnevik.app.domain.model

/** 只读公开主页。身份=昵称+头像（缺省退化首字）。 */
data class PublicProfile(
    val id: Long,
    val nickname: String,
    val avatarUrl: String,
    val bio: String,
    val joinedDays: Int,
    val postCount: Long,
    val shareRecords: Boolean = true,
) {
    /** 昵称首字；空串退化。 */
    val initial: String get() = nickname.trim().ifEmpty { null }?.substring(0, 1) ?: "酒"
}
