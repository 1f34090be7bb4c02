package com.ralnevik.app.data.mapper

import com.ralnevik.app.data.remote.dto.HealthDataDto
import com.ralnevik.app.domain.model.ServerHealth

/** 把 [HealthDataDto] 映射成领域层 [ServerHealth]。 */
fun HealthDataDto.toDomain(): ServerHealth =
    ServerHealth(
        service = service,
        version = version,
        uptimeSeconds = uptimeSeconds,
        mysql = mysql,
    )
