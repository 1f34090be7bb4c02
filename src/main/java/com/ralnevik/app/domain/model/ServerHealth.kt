/*
 * Server status snapshot: service name, version, uptime in seconds and MySQL status string.
 */
package com.ralnevik.app.domain.model

data class ServerHealth(
    val service: String,
    val version: String,
    val uptimeSeconds: Int,
    val mysql: String,
)
