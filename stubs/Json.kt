// A small in-memory replacement of the app's backend, for tests and the local start; not the real
// server. This file: JSON helpers over kotlinx.serialization's JsonElement API (building replies from
// plain Kotlin values, reading request fields with type checks).
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** A business error: HTTP status, envelope code and a readable (Chinese) message. */
internal class ApiError(val status: Int, val code: Int, message: String) : RuntimeException(message)

internal fun badRequest(message: String): Nothing = throw ApiError(400, 40000, message)

/** Plain Kotlin values (null, String, Number, Boolean, Map, Iterable, JsonElement) to JSON. */
internal fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    else -> error("not JSON-able: ${v::class}")
}

/** A JSON object with its keys in the given order. */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(linkedMapOf(*pairs).mapValues { toJson(it.value) })

// Request readers: absent or null -> null; a value of the wrong type -> 400.
private fun JsonObject.field(k: String): JsonElement? = this[k]?.takeIf { it !is JsonNull }

private fun JsonObject.prim(k: String, string: Boolean): JsonPrimitive? =
    field(k)?.let { e -> (e as? JsonPrimitive)?.takeIf { it.isString == string } ?: badRequest("参数 $k 格式不正确") }

internal fun JsonObject.str(k: String): String? = prim(k, true)?.content
internal fun JsonObject.dbl(k: String): Double? = prim(k, false)?.let { it.doubleOrNull ?: badRequest("参数 $k 应为数字") }
internal fun JsonObject.long(k: String): Long? = prim(k, false)?.let { it.longOrNull ?: badRequest("参数 $k 应为整数") }
internal fun JsonObject.int(k: String): Int? = long(k)?.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else badRequest("参数 $k 超出范围") }
internal fun JsonObject.bool(k: String): Boolean? = prim(k, false)?.let { it.booleanOrNull ?: badRequest("参数 $k 应为布尔值") }
internal fun JsonObject.arr(k: String): JsonArray? = field(k)?.let { it as? JsonArray ?: badRequest("参数 $k 应为数组") }
internal fun JsonObject.strList(k: String): List<String>? = arr(k)?.map { e ->
    (e as? JsonPrimitive)?.takeIf { it.isString }?.content ?: badRequest("参数 $k 应为字符串数组")
}
