package com.ralnevik.app.data.mapper

import com.ralnevik.app.data.remote.dto.UserDto
import com.ralnevik.app.domain.model.User

/** 把网络 UserDto 映射成领域层 User。 */
fun UserDto.toDomain(): User =
    User(
        id = id,
        email = email,
        nickname = nickname,
        avatarUrl = avatarUrl,
        bio = bio,
        shareRecords = shareRecords,
    )
