// A small in-memory replacement of the app's backend (the Mojito API), for tests and the local
// start; not the real server. It serves the routes of MojitoApi with the {code,message,trace_id,data}
// envelope, /media/* uploads, the preset avatars and the update manifest, computing every answer
// from the requests it got.
// JDK HttpServer + kotlinx.serialization JsonElement only; all state is in memory and lost on stop().
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Contract decisions: instants are emitted as ISO-8601 UTC (`Instant.toString()`, millisecond
 * precision); calendar dates as `yyyy-MM-dd` in the JVM's default zone; list cursors are opaque
 * `"<epochMillis>_<id>"` keyset strings of the last row sent, `""` on the last page; grams =
 * volume × abv/100 × 0.8 rounded to 2 decimals.
 */
class StubServer {
    private val lock = Any()
    private val zone: ZoneId = ZoneId.systemDefault()
    private val random = SecureRandom()
    private val startNanos = System.nanoTime()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val logLines = ArrayList<String>()

    // ── state (guarded by lock) ──
    private class User(
        val id: Long, val email: String, val password: String, var nickname: String,
        var avatarUrl: String = "", var bio: String = "", var shareRecords: Boolean = true, val createdAt: Instant,
    )
    private class Item(
        val id: Long, val catalogId: Long?, val name: String, val category: String, val subcategory: String,
        val abv: Double, val volumeMl: Int, val quantity: Double, val unit: String, val grams: Double,
        val photoUrl: String, val imageUrl: String,
    )
    private class Rec(
        val id: Long, val userId: Long, val drankAt: Instant, val location: String, val mood: Int?, val rating: Int?,
        val note: String, val companions: List<String>, val items: List<Item>, val createdAt: Instant,
    ) { val grams: Double get() = round2(items.sumOf { it.grams }) }
    private class Drink(
        val id: Long, val ownerId: Long?, var name: String, var nameEn: String, var category: String,
        var subcategory: String, var brand: String, var abv: Double, var defaultVolumeMl: Int, val variantGroup: String,
        val packaging: String, var country: String, val cupMl: Double,
    )
    private class Post(
        val id: Long, val authorId: Long, val content: String, val category: String, val images: List<String>,
        val createdAt: Instant, val likes: MutableSet<Long> = linkedSetOf(),
    )
    private class Comment(
        val id: Long, val postId: Long, val authorId: Long, val content: String, val parentId: Long?,
        val replyToUserId: Long?, val createdAt: Instant,
    )
    private class Notice(
        val id: Long, val userId: Long, val type: String, val actorId: Long, val postId: Long, val commentId: Long?,
        val createdAt: Instant, var read: Boolean = false,
    )
    private class Media(val bytes: ByteArray, val type: String)
    private class Release(val versionCode: Int, val versionName: String, val apk: ByteArray, val force: Boolean, val changelog: String, val sha256: String)

    private val seqs = HashMap<String, Long>()
    private val users = LinkedHashMap<Long, User>()
    private val tokens = HashMap<String, Long>()
    private val codes = HashMap<String, Pair<String, Instant>>()   // email -> (code, expiry), single use
    private val lastCodes = HashMap<String, String>()
    private val records = LinkedHashMap<Long, Rec>()
    private val drinks = LinkedHashMap<Long, Drink>()
    private val subLabels = HashMap<String, String>()
    private val posts = LinkedHashMap<Long, Post>()
    private val comments = LinkedHashMap<Long, Comment>()
    private val notices = LinkedHashMap<Long, Notice>()
    private val media = HashMap<String, Media>()
    private val feedback = ArrayList<Map<String, Any?>>()
    private var release: Release? = null

    init { loadCatalog() }

    // ── public API ──

    /** Binds 127.0.0.1 on a free port and starts serving. */
    fun start(): StubServer {
        val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.executor = pool
        s.start()
        server = s
        executor = pool
        log("stub server listening on $baseUrl")
        return this
    }

    val baseUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: error("StubServer not started")}/"

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    val log: List<String> get() = synchronized(lock) { logLines.toList() }

    fun lastEmailCode(email: String): String? = synchronized(lock) { lastCodes[email.trim().lowercase()] }

    fun publishRelease(versionCode: Int, versionName: String, apk: ByteArray, force: Boolean = false, changelog: String = "", sha256: String? = null) {
        val sum = sha256 ?: MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        synchronized(lock) { release = Release(versionCode, versionName, apk.copyOf(), force, changelog, sum) }
    }

    fun clearRelease() = synchronized(lock) { release = null }

    // ── plumbing ──

    private fun log(line: String) {
        synchronized(lock) { logLines += line }
        println("[stub] $line")
    }

    private fun nextId(kind: String): Long = (seqs.getOrDefault(kind, 0L) + 1).also { seqs[kind] = it }
    private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
    private fun today(): LocalDate = LocalDate.now(zone)
    private fun Instant.day(): LocalDate = atZone(zone).toLocalDate()
    private fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private class Req(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray) {
        /** A query parameter; absent and empty are the same. */
        fun q(name: String): String? = query[name]?.trim()?.takeIf { it.isNotEmpty() }
        fun qInt(name: String, def: Int, range: IntRange): Int =
            q(name)?.let { it.toIntOrNull() ?: badRequest("参数 $name 应为整数") }?.coerceIn(range) ?: def
        fun qDate(name: String): LocalDate? = q(name)?.let { parseDate(it, name) }
        val json: JsonObject by lazy {
            if (body.isEmpty()) JsonObject(emptyMap()) else try {
                Json.parseToJsonElement(String(body, Charsets.UTF_8)) as? JsonObject ?: badRequest("请求体应为 JSON 对象")
            } catch (e: IllegalArgumentException) { badRequest("请求体不是合法的 JSON") }
        }
    }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.path ?: "/"
        var status = 200
        try {
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { kv ->
                val parts = kv.split('=', limit = 2)
                URLDecoder.decode(parts[0], Charsets.UTF_8) to URLDecoder.decode(parts.getOrElse(1) { "" }, Charsets.UTF_8)
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
            val req = Req(method, path, query, headers, ex.requestBody.readAllBytes())
            when {
                path.startsWith("/media/") && (method == "GET" || method == "HEAD") -> {
                    val m = synchronized(lock) { media[path.removePrefix("/media/")] } ?: throw ApiError(404, 40400, "文件不存在")
                    send(ex, 200, m.bytes, m.type)
                }
                PRESET_AVATAR.matches(path) && method == "GET" -> {
                    val png = "/avatars/" + path.substringAfterLast('/').replace(".webp", ".png")
                    send(ex, 200, StubServer::class.java.getResourceAsStream(png)!!.use { it.readAllBytes() }, "image/png")
                }
                path == "/app/update.json" && method == "GET" -> {
                    val r = synchronized(lock) { release } ?: throw ApiError(404, 40400, "没有可用的更新")
                    val manifest = obj(
                        "versionCode" to r.versionCode, "versionName" to r.versionName,
                        "apkUrl" to "${baseUrl}app/app-${r.versionCode}.apk", "sha256" to r.sha256,
                        "changelog" to r.changelog, "force" to r.force,
                    )
                    send(ex, 200, manifest.toString().toByteArray(), "application/json; charset=utf-8")
                }
                path.startsWith("/app/") && method == "GET" -> {
                    val r = synchronized(lock) { release }?.takeIf { path == "/app/app-${it.versionCode}.apk" }
                        ?: throw ApiError(404, 40400, "安装包不存在")
                    send(ex, 200, r.apk, "application/vnd.android.package-archive")
                }
                else -> {
                    val data = synchronized(lock) { route(req) }
                    val env = obj("code" to 0, "message" to "ok", "trace_id" to hex(8), "data" to data)
                    send(ex, 200, env.toString().toByteArray(), "application/json; charset=utf-8")
                }
            }
        } catch (e: ApiError) {
            status = e.status
            sendError(ex, e.status, e.code, e.message ?: "")
        } catch (e: Exception) {
            status = 500
            log("error on $method $path: $e")
            sendError(ex, 500, 50000, "服务器内部错误")
        } finally {
            ex.close()
        }
        log("$method $path -> $status")
    }

    private fun sendError(ex: HttpExchange, status: Int, code: Int, message: String) {
        val env = obj("code" to code, "message" to message, "trace_id" to hex(8), "data" to null)
        runCatching { send(ex, status, env.toString().toByteArray(), "application/json; charset=utf-8") }
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        val head = ex.requestMethod.equals("HEAD", ignoreCase = true)
        if (head) ex.responseHeaders.set("Content-Length", bytes.size.toString())
        ex.sendResponseHeaders(status, if (head || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (!head && bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    /** Routes an API call (under the lock); numeric path segments become `{id}`. */
    private fun route(r: Req): Any? {
        if (r.path == "/health") {
            if (r.method != "GET") throw ApiError(405, 40500, "不支持的请求方法")
            return obj("service" to "mojito-stub", "version" to "0.1.0",
                "uptime_sec" to ((System.nanoTime() - startNanos) / 1_000_000_000L).toInt(), "mysql" to "in-memory")
        }
        if (!r.path.startsWith("/api/v1/")) throw ApiError(404, 40400, "接口不存在")
        val segs = r.path.removePrefix("/api/v1/").trim('/').split('/')
        val ids = ArrayList<Long>()
        val shape = segs.joinToString("/") { s ->
            if (s.isNotEmpty() && s.all(Char::isDigit)) { ids += s.toLongOrNull() ?: throw ApiError(404, 40400, "资源不存在"); "{id}" } else s
        }
        val id = ids.firstOrNull() ?: 0L
        when ("${r.method} $shape") {
            "POST auth/email-code" -> return sendCode(r.json)
            "POST auth/register" -> return register(r.json)
            "POST auth/login" -> return login(r.json)
            "GET home/background" -> return obj("date" to today().toString(), "image_url" to "")
            "GET home/tip" -> return obj("text" to TIPS[random.nextInt(TIPS.size)])
        }
        val me = auth(r)
        return when ("${r.method} $shape") {
            "GET users/me" -> userJson(me)
            "PATCH users/me" -> updateMe(me, r.json)
            "DELETE users/me" -> { deleteUser(me); obj("deleted" to true) }
            "PATCH users/me/share-records" -> {
                me.shareRecords = r.json.bool("enabled") ?: badRequest("缺少 enabled")
                obj("share_records" to me.shareRecords)
            }
            "GET users/me/stats" -> myStats(me)
            "POST records" -> recordJson(saveRecord(me, r.json, null))
            "GET records" -> listRecords(me, r)
            "GET records/{id}" -> recordJson(ownRecord(me, id))
            "PUT records/{id}" -> recordJson(saveRecord(me, r.json, ownRecord(me, id)))
            "DELETE records/{id}" -> { records.remove(ownRecord(me, id).id); obj("deleted" to true) }
            "GET records/stats/daily" -> daily(me, r.qDate("date") ?: today())
            "GET records/stats/summary" -> range(r).let { (f, t) -> summary(me, f, t) }
            "GET records/stats/categories" -> range(r).let { (f, t) -> categories(me, f, t) }
            "GET records/stats/locations" -> range(r).let { (f, t) -> locations(me, f, t) }
            "GET records/stats/streak" -> streak(me)
            "GET drinks/search" -> searchDrinks(me, r)
            "GET drinks/mine" -> obj("items" to drinks.values.filter { it.ownerId == me.id }.reversed().map { drinkJson(it) })
            "GET drinks/{id}" -> drinkJson(drinks[id]?.takeIf { it.ownerId == null || it.ownerId == me.id } ?: throw ApiError(404, 40400, "饮品不存在"))
            "POST drinks" -> createDrink(me, r.json)
            "PATCH drinks/{id}" -> updateDrink(ownDrink(me, id), r.json)
            "DELETE drinks/{id}" -> { drinks.remove(ownDrink(me, id).id); obj("deleted" to true) }
            "GET posts" -> listPosts(me, r)
            "POST posts" -> createPost(me, r.json)
            "GET posts/{id}" -> postJson(post(id), me)
            "DELETE posts/{id}" -> {
                val p = post(id)
                if (p.authorId != me.id) throw ApiError(403, 40301, "只能删除自己的动态")
                deletePost(p); obj("deleted" to true)
            }
            "POST posts/{id}/likes" -> {
                val p = post(id)
                if (p.likes.add(me.id) && p.authorId != me.id) notify(p.authorId, "like", me.id, p.id, null)
                obj("liked" to true)
            }
            "DELETE posts/{id}/likes" -> {
                val p = post(id)
                if (p.likes.remove(me.id)) notices.values.removeIf { it.type == "like" && it.postId == p.id && it.actorId == me.id }
                obj("liked" to false)
            }
            "GET posts/{id}/comments" -> listComments(post(id), r)
            "POST posts/{id}/comments" -> addComment(me, post(id), r.json)
            "DELETE comments/{id}" -> {
                val c = comments[id] ?: throw ApiError(404, 40400, "评论不存在或已删除")
                if (c.authorId != me.id && posts[c.postId]?.authorId != me.id) throw ApiError(403, 40301, "只能删除自己的评论")
                comments.remove(c.id); notices.values.removeIf { it.commentId == c.id }
                obj("deleted" to true)
            }
            "GET profiles/{id}" -> {
                val u = users[id] ?: throw ApiError(404, 40400, "用户不存在")
                obj("id" to u.id, "nickname" to u.nickname, "avatar_url" to u.avatarUrl, "bio" to u.bio,
                    "joined_days" to joinedDays(u), "post_count" to posts.values.count { it.authorId == u.id }.toLong(),
                    "share_records" to u.shareRecords)
            }
            "GET profiles/{id}/records" -> {
                val u = users[id] ?: throw ApiError(404, 40400, "用户不存在")
                if (!u.shareRecords) obj("items" to emptyList<Any>(), "next_cursor" to "")
                else recordPage(records.values.filter { it.userId == u.id }, r)
            }
            "POST uploads" -> upload(r)
            "GET notifications" -> {
                val mine = notices.values.filter { it.userId == me.id }.sortedByDescending { it.id }
                obj("unread" to mine.count { !it.read }, "items" to mine.take(50).map { n ->
                    obj("id" to n.id, "type" to n.type, "actor_id" to n.actorId, "actor_name" to (users[n.actorId]?.nickname ?: ""),
                        "post_id" to n.postId, "comment_id" to n.commentId, "created_at" to n.createdAt.toString(), "read" to n.read)
                })
            }
            "POST notifications/read" -> { notices.values.filter { it.userId == me.id }.forEach { it.read = true }; obj("ok" to true) }
            "POST feedback" -> addFeedback(me, r.json)
            else -> throw ApiError(404, 40400, "接口不存在")
        }
    }

    // ── accounts ──

    private fun auth(r: Req): User {
        val header = r.headers["authorization"].orEmpty()
        val token = header.removePrefix("Bearer ").trim().takeIf { header.startsWith("Bearer ") && it.isNotEmpty() }
            ?: throw ApiError(401, 40100, "请先登录")
        val uid = tokens[token] ?: throw ApiError(401, 40102, "登录已过期，请重新登录")
        return users[uid] ?: throw ApiError(401, 40101, "账号不存在或已注销，请重新登录")
    }

    private fun email(j: JsonObject): String {
        val e = j.str("email")?.trim()?.lowercase().orEmpty()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(e)) badRequest("邮箱格式不正确")
        return e
    }

    private fun sendCode(j: JsonObject): Any {
        val e = email(j)
        if (users.values.any { it.email == e }) throw ApiError(409, 40900, "该邮箱已注册，请直接登录")
        // The six-digit code is never mailed: it is only written to the log and kept in lastCodes
        // for tests to read through lastEmailCode, yet the reply still reports sent as true,
        // whereas an email-code route of the backend this stands in for delivers the code by
        // email.
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[e] = code to now().plus(Duration.ofMinutes(10))
        lastCodes[e] = code
        log("email code for $e: $code")
        return obj("sent" to true)
    }

    private fun register(j: JsonObject): Any {
        val e = email(j)
        val password = j.str("password").orEmpty()
        if (users.values.any { it.email == e }) throw ApiError(409, 40900, "该邮箱已注册，请直接登录")
        if (password.length < 8) badRequest("密码至少 8 位")
        if (password.length > 64) badRequest("密码最多 64 位")
        val nickname = j.str("nickname")?.trim().orEmpty().ifEmpty { e.substringBefore('@') }
        checkNickname(nickname)
        val code = j.str("code")?.trim().orEmpty()
        val sent = codes[e]
        if (code.isEmpty()) badRequest("请输入验证码")
        if (sent == null || sent.first != code || sent.second.isBefore(now())) badRequest("验证码错误或已过期")
        codes.remove(e)
        val u = User(nextId("user"), e, password, nickname, createdAt = now())
        users[u.id] = u
        return authData(u)
    }

    private fun login(j: JsonObject): Any {
        val e = j.str("email")?.trim()?.lowercase().orEmpty()
        val password = j.str("password").orEmpty()
        val u = users.values.firstOrNull { it.email == e && it.password == password } ?: throw ApiError(400, 40103, "邮箱或密码错误")
        return authData(u)
    }

    private fun authData(u: User): Any {
        val token = hex(24)
        tokens[token] = u.id
        // expires_in announces 2,592,000 seconds (30 days × 86,400), but nothing here ever expires
        // a token or drops it from tokens, so a token keeps working until its account is deleted,
        // after which auth answers 40101.
        return obj("token" to token, "expires_in" to 2_592_000L, "user" to userJson(u))
    }

    private fun checkNickname(n: String) {
        if (n.codePointCount(0, n.length) !in 1..32) badRequest("昵称长度需为 1-32 个字")
    }

    private fun userJson(u: User) = obj("id" to u.id, "email" to u.email, "nickname" to u.nickname, "avatar_url" to u.avatarUrl,
        "share_records" to u.shareRecords, "bio" to u.bio, "created_at" to u.createdAt.toString())

    private fun updateMe(u: User, j: JsonObject): Any {
        val nickname = j.str("nickname")?.trim()?.also { checkNickname(it) }
        val bio = j.str("bio")?.also { if (it.codePointCount(0, it.length) > 255) badRequest("简介最多 255 个字") }
        val avatar = j.str("avatar_url")
        nickname?.let { u.nickname = it }
        bio?.let { u.bio = it }
        avatar?.let { u.avatarUrl = it }
        return userJson(u)
    }

    private fun deleteUser(u: User) {
        users.remove(u.id)
        records.values.removeIf { it.userId == u.id }
        drinks.values.removeIf { it.ownerId == u.id }
        posts.values.filter { it.authorId == u.id }.forEach { deletePost(it) }
        comments.values.removeIf { it.authorId == u.id }
        posts.values.forEach { it.likes.remove(u.id) }
        notices.values.removeIf { it.userId == u.id || it.actorId == u.id }
        // The user's tokens stay known, so later calls with them get 40101 (account deleted).
    }

    private fun joinedDays(u: User): Int = (ChronoUnit.DAYS.between(u.createdAt.day(), today()) + 1).toInt()

    private fun myStats(u: User): Any {
        val mine = records.values.filter { it.userId == u.id }
        val items = mine.flatMap { it.items }
        val top = items.groupBy { it.subcategory.ifBlank { it.category } }
            .maxWithOrNull(compareBy<Map.Entry<String, List<Item>>> { it.value.size }.thenBy { e -> e.value.sumOf { it.grams } })
        return obj("record_count" to mine.size.toLong(), "item_count" to items.size.toLong(),
            "total_grams" to round2(mine.sumOf { it.grams }), "top_subcategory" to (top?.key ?: ""),
            "top_sub_label" to (top?.key?.let { label(it) } ?: ""), "joined_days" to joinedDays(u),
            "post_count" to posts.values.count { it.authorId == u.id }.toLong())
    }

    // ── records ──

    private fun ownRecord(me: User, id: Long): Rec = records[id]?.takeIf { it.userId == me.id } ?: throw ApiError(404, 40400, "记录不存在或已删除")

    private fun saveRecord(me: User, j: JsonObject, old: Rec?): Rec {
        val drankAt = parseInstant(j.str("drank_at") ?: badRequest("缺少饮用时间 drank_at"))
        val location = j.str("location_name")?.trim().orEmpty()
        val note = j.str("note")?.trim().orEmpty()
        if (location.length > 64) badRequest("地点最多 64 个字")
        if (note.length > 1000) badRequest("备注最多 1000 个字")
        val mood = j.int("mood")?.also { if (it !in 1..5) badRequest("心情需在 1-5 之间") }
        val rating = j.int("rating")?.also { if (it !in 1..5) badRequest("评分需在 1-5 之间") }
        val companions = j.strList("companions").orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (companions.size > 50) badRequest("同行人最多 50 位")
        val rawItems = j.arr("items") ?: badRequest("至少添加一种饮品")
        if (rawItems.isEmpty()) badRequest("至少添加一种饮品")
        if (rawItems.size > 20) badRequest("一条记录最多 20 种饮品")
        val items = rawItems.map { e -> makeItem(me, e as? JsonObject ?: badRequest("参数 items 格式不正确"), old) }
        val rec = Rec(old?.id ?: nextId("record"), me.id, drankAt, location, mood, rating, note, companions, items, old?.createdAt ?: now())
        records[rec.id] = rec
        return rec
    }

    /** volume_ml from quantity and unit; grams = volume × abv/100 × 0.8. */
    private fun makeItem(me: User, o: JsonObject, old: Rec?): Item {
        val drink = o.long("catalog_id")?.let { drinks[it] }?.takeIf { it.ownerId == null || it.ownerId == me.id }
        val name = o.str("name")?.trim().orEmpty().ifEmpty { drink?.name.orEmpty() }
        if (name.isEmpty()) badRequest("饮品名称不能为空")
        val category = o.str("category")?.trim().orEmpty().ifEmpty { drink?.category ?: "other" }.takeIf { it in CATEGORIES } ?: "other"
        val abv = o.dbl("abv")?.takeIf { it > 0.0 } ?: drink?.abv ?: 0.0
        if (abv !in 0.0..100.0) badRequest("酒精度需在 0-100 之间")
        val quantity = o.dbl("quantity") ?: 1.0
        val unit = o.str("unit") ?: "ml"
        if (unit !in UNITS) badRequest("不支持的单位：$unit")
        if (quantity <= 0.0 || (unit != "ml" && quantity > 100.0)) badRequest("数量需大于 0 且不超过 100")
        // An edited item arrives without catalog_id: keep the size and catalog data of the same item before the edit.
        // A bottle's size: the sent unit_volume_ml, else the catalog default, else the item before the edit, else the category's.
        val prev = if (drink == null) old?.items?.firstOrNull { it.name == name && it.unit == unit && it.category == category } else null
        val perUnit = when (unit) {
            "ml" -> 1.0
            "liang" -> 50.0
            "cup" -> drink?.cupMl ?: prev?.let { it.volumeMl / it.quantity } ?: CUP_ML.getValue(category)
            else -> o.int("unit_volume_ml")?.toDouble() ?: drink?.defaultVolumeMl?.toDouble()
                ?: prev?.let { it.volumeMl / it.quantity } ?: BOTTLE_ML.getValue(category)
        }
        val volume = (quantity * perUnit).roundToInt()
        if (volume !in 1..10_000) badRequest("饮用量需在 1-10000 ml 之间")
        return Item(nextId("item"), drink?.id ?: prev?.catalogId, name, category, drink?.subcategory ?: prev?.subcategory ?: "",
            abv, volume, quantity, unit, round2(volume * abv / 100.0 * 0.8), o.str("photo_url").orEmpty(), "")
    }

    private fun recordJson(r: Rec) = obj(
        "id" to r.id, "drank_at" to r.drankAt.toString(), "location_name" to r.location, "mood" to r.mood,
        "rating" to r.rating, "note" to r.note, "alcohol_grams" to r.grams, "companions" to r.companions,
        "created_at" to r.createdAt.toString(),
        "items" to r.items.map { i ->
            obj("id" to i.id, "catalog_id" to i.catalogId, "name" to i.name, "category" to i.category, "abv" to i.abv,
                "volume_ml" to i.volumeMl, "quantity" to i.quantity, "unit" to i.unit, "alcohol_grams" to i.grams,
                "photo_url" to i.photoUrl, "image_url" to i.imageUrl)
        },
    )

    private fun listRecords(me: User, r: Req): Any {
        val from = r.qDate("from")
        val to = r.qDate("to")
        val q = r.q("q")?.lowercase()
        val rows = records.values.filter { rec ->
            rec.userId == me.id && (from == null || !rec.drankAt.day().isBefore(from)) && (to == null || !rec.drankAt.day().isAfter(to)) &&
                (q == null || (rec.items.map { it.name } + rec.location + rec.note + rec.companions).any { it.lowercase().contains(q) })
        }
        return recordPage(rows, r)
    }

    /** Newest drank_at first, then id; keyset cursor. */
    private fun recordPage(rows: List<Rec>, r: Req): Any {
        val (page, next) = page(rows.map { Triple(it.drankAt.toEpochMilli(), it.id, it) }, r, descending = true)
        return obj("items" to page.map { recordJson(it) }, "next_cursor" to next)
    }

    /** Sorts by (key, id), skips past the cursor, takes `limit`; cursor = "<key>_<id>" of the last row or "". */
    private fun <T> page(rows: List<Triple<Long, Long, T>>, r: Req, descending: Boolean): Pair<List<T>, String> {
        val limit = r.qInt("limit", 20, 1..100)
        val cmp = compareBy<Triple<Long, Long, T>>({ it.first }, { it.second })
        val sorted = if (descending) rows.sortedWith(cmp.reversed()) else rows.sortedWith(cmp)
        val after = r.q("cursor")?.let { c ->
            val p = c.split('_')
            val k = p.getOrNull(0)?.toLongOrNull()
            val i = p.getOrNull(1)?.toLongOrNull()
            if (p.size != 2 || k == null || i == null) badRequest("cursor 无效")
            k to i
        }
        val rest = if (after == null) sorted else sorted.filter {
            val c = compareValues(it.first, after.first).takeIf { c -> c != 0 } ?: compareValues(it.second, after.second)
            if (descending) c < 0 else c > 0
        }
        val page = rest.take(limit)
        val next = if (rest.size > limit) page.last().let { "${it.first}_${it.second}" } else ""
        return page.map { it.third } to next
    }

    // ── stats ──

    private fun range(r: Req): Pair<LocalDate, LocalDate> {
        val from = r.qDate("from") ?: badRequest("缺少参数 from")
        val to = r.qDate("to") ?: badRequest("缺少参数 to")
        if (from.isAfter(to)) badRequest("开始日期不能晚于结束日期")
        if (ChronoUnit.DAYS.between(from, to) > 3700) badRequest("日期范围过大")
        return from to to
    }

    private fun inRange(me: User, from: LocalDate, to: LocalDate) =
        records.values.filter { it.userId == me.id && !it.drankAt.day().isBefore(from) && !it.drankAt.day().isAfter(to) }

    private fun daily(me: User, date: LocalDate): Any {
        val rows = inRange(me, date, date)
        return obj("date" to date.toString(), "alcohol_grams" to round2(rows.sumOf { it.grams }),
            "record_count" to rows.size, "item_count" to rows.sumOf { it.items.size })
    }

    private fun summary(me: User, from: LocalDate, to: LocalDate): Any {
        val rows = inRange(me, from, to)
        val byDay = rows.groupBy { it.drankAt.day() }
        val total = round2(rows.sumOf { it.grams })
        val end = minOf(to, today())
        val days = (ChronoUnit.DAYS.between(from, end) + 1).coerceAtLeast(1)
        val series = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.map { d ->
            val list = byDay[d].orEmpty()
            obj("date" to d.toString(), "grams" to round2(list.sumOf { it.grams }), "records" to list.size)
        }.toList()
        return obj("from" to from.toString(), "to" to to.toString(), "total_grams" to total, "daily_avg" to round2(total / days),
            "active_days" to byDay.size, "record_count" to rows.size, "series" to series)
    }

    private fun label(key: String): String = subLabels[key] ?: CATEGORY_LABELS[key] ?: key

    private fun categories(me: User, from: LocalDate, to: LocalDate): Any {
        val groups = inRange(me, from, to).flatMap { it.items }.groupBy { it.subcategory.ifBlank { it.category } }
            .mapValues { e -> e.value.sumOf { it.grams } }.filterValues { it > 0.0 }
        val total = groups.values.sum()
        val slices = groups.entries.sortedByDescending { it.value }.map { (k, g) ->
            obj("subcategory" to k, "label" to label(k), "grams" to round2(g), "percent" to round2(100.0 * g / total))
        }
        return obj("total" to round2(total), "slices" to slices)
    }

    private fun locations(me: User, from: LocalDate, to: LocalDate): Any {
        val items = inRange(me, from, to).filter { it.location.isNotBlank() }.groupBy { it.location.trim() }
            .map { (name, list) -> Triple(name, list.size, round2(list.sumOf { it.grams })) }
            .sortedWith(compareByDescending<Triple<String, Int, Double>> { it.second }.thenByDescending { it.third }).take(10)
        return obj("items" to items.map { obj("name" to it.first, "grams" to it.third, "visits" to it.second) })
    }

    private fun streak(me: User): Any {
        val days = records.values.filter { it.userId == me.id }.map { it.drankAt.day() }.toSortedSet()
        var best = 0
        var run = 0
        var prev: LocalDate? = null
        for (d in days) {
            run = if (prev != null && prev.plusDays(1) == d) run + 1 else 1
            best = maxOf(best, run)
            prev = d
        }
        var current = 0
        var d = if (today() in days) today() else today().minusDays(1)
        while (d in days) { current++; d = d.minusDays(1) }
        return obj("current" to current, "best" to best, "last_day" to (days.lastOrNull()?.toString() ?: ""))
    }

    // ── drink catalog ──

    private fun loadCatalog() {
        val text = StubServer::class.java.getResourceAsStream("/catalog.json")?.use { String(it.readAllBytes(), Charsets.UTF_8) }
            ?: error("catalog.json is not on the class path")
        val root = Json.parseToJsonElement(text).jsonObject
        root.getValue("subcategory_labels").jsonObject.forEach { (k, v) -> subLabels[k] = v.jsonPrimitive.content }
        root.getValue("drinks").jsonArray.forEach { e ->
            val o = e.jsonObject
            val d = Drink(nextId("drink"), null, o.str("name")!!, o.str("name_en").orEmpty(), o.str("category")!!,
                o.str("subcategory").orEmpty(), o.str("brand").orEmpty(), o.dbl("abv")!!, o.int("default_volume_ml")!!,
                o.str("variant_group").orEmpty(), o.str("packaging").orEmpty(), o.str("country").orEmpty(),
                o.dbl("cup_ml") ?: CUP_ML.getValue(o.str("category")!!))
            drinks[d.id] = d
        }
    }

    private fun drinkJson(d: Drink) = obj(
        "id" to d.id, "name" to d.name, "name_en" to d.nameEn, "category" to d.category, "subcategory" to d.subcategory,
        "brand" to d.brand, "abv" to d.abv, "default_volume_ml" to d.defaultVolumeMl, "variant_group" to d.variantGroup,
        "packaging" to d.packaging, "country" to d.country, "image_url" to "", "cup_ml" to d.cupMl,
        "source" to if (d.ownerId == null) "builtin" else "user",
    )

    private fun ownDrink(me: User, id: Long): Drink {
        val d = drinks[id] ?: throw ApiError(404, 40400, "饮品不存在")
        if (d.ownerId != me.id) throw ApiError(403, 40301, "只能修改自己创建的饮品")
        return d
    }

    private fun searchDrinks(me: User, r: Req): Any {
        val q = r.q("q")?.lowercase()
        val category = r.q("category")
        val limit = r.qInt("limit", 20, 1..100)
        val candidates = drinks.values.filter { it.ownerId == me.id }.reversed() + drinks.values.filter { it.ownerId == null }
        val hits = candidates.filter { d ->
            (category == null || d.category == category) &&
                (q == null || listOf(d.name, d.nameEn, d.brand, d.variantGroup, label(d.subcategory)).any { it.lowercase().contains(q) })
        }
        return obj("items" to hits.take(limit).map { drinkJson(it) })
    }

    private fun checkDrink(name: String, category: String, abv: Double, volume: Int) {
        if (name.isEmpty() || name.length > 64) badRequest("名称需为 1-64 个字")
        if (category !in CATEGORIES) badRequest("不支持的分类：$category")
        if (abv <= 0.0 || abv > 100.0) badRequest("酒精度需大于 0 且不超过 100")
        if (volume !in 1..10_000) badRequest("容量需在 1-10000 ml 之间")
    }

    private fun createDrink(me: User, j: JsonObject): Any {
        val name = j.str("name")?.trim().orEmpty()
        val category = j.str("category").orEmpty()
        val abv = j.dbl("abv") ?: badRequest("缺少酒精度 abv")
        val volume = j.int("default_volume_ml") ?: badRequest("缺少容量 default_volume_ml")
        checkDrink(name, category, abv, volume)
        val d = Drink(nextId("drink"), me.id, name, "", category, j.str("subcategory")?.trim().orEmpty(), j.str("brand")?.trim().orEmpty(),
            abv, volume, "", j.str("packaging")?.trim().orEmpty(), j.str("country")?.trim().orEmpty(), CUP_ML.getValue(category))
        drinks[d.id] = d
        return drinkJson(d)
    }

    private fun updateDrink(d: Drink, j: JsonObject): Any {
        val name = j.str("name")?.trim() ?: d.name
        val category = j.str("category") ?: d.category
        val abv = j.dbl("abv") ?: d.abv
        val volume = j.int("default_volume_ml") ?: d.defaultVolumeMl
        checkDrink(name, category, abv, volume)
        d.name = name; d.category = category; d.abv = abv; d.defaultVolumeMl = volume
        j.str("name_en")?.let { d.nameEn = it.trim() }
        j.str("subcategory")?.let { d.subcategory = it.trim() }
        j.str("brand")?.let { d.brand = it.trim() }
        j.str("country")?.let { d.country = it.trim() }
        return drinkJson(d)
    }

    // ── community ──

    private fun post(id: Long): Post = posts[id] ?: throw ApiError(404, 40400, "动态不存在或已删除")

    private fun authorJson(uid: Long) = users[uid].let { obj("id" to uid, "nickname" to (it?.nickname ?: ""), "avatar_url" to (it?.avatarUrl ?: "")) }

    private fun postJson(p: Post, viewer: User) = obj(
        "id" to p.id, "content" to p.content, "category" to p.category, "images" to p.images,
        "created_at" to p.createdAt.toString(), "author" to authorJson(p.authorId), "like_count" to p.likes.size,
        "comment_count" to comments.values.count { it.postId == p.id }, "liked" to (viewer.id in p.likes),
    )

    private fun listPosts(me: User, r: Req): Any {
        val author = r.q("author_id")?.let { it.toLongOrNull() ?: badRequest("参数 author_id 应为整数") }
        val category = r.q("category")
        val rows = posts.values.filter { (author == null || it.authorId == author) && (category == null || it.category == category) }
        val (page, next) = page(rows.map { Triple(it.createdAt.toEpochMilli(), it.id, it) }, r, descending = true)
        return obj("items" to page.map { postJson(it, me) }, "next_cursor" to next)
    }

    private fun createPost(me: User, j: JsonObject): Any {
        val content = j.str("content")?.trim().orEmpty()
        val category = j.str("category") ?: "other"
        val images = j.strList("images").orEmpty()
        if (category !in CATEGORIES) badRequest("不支持的分类：$category")
        if (content.length > 1000) badRequest("内容最多 1000 个字")
        if (images.size > 9) badRequest("最多 9 张图片")
        if (images.any { it.isBlank() }) badRequest("图片地址不能为空")
        if (content.isEmpty() && images.isEmpty()) badRequest("写点什么或添加图片")
        val p = Post(nextId("post"), me.id, content, category, images, now())
        posts[p.id] = p
        return postJson(p, me)
    }

    private fun deletePost(p: Post) {
        posts.remove(p.id)
        comments.values.removeIf { it.postId == p.id }
        notices.values.removeIf { it.postId == p.id }
    }

    private fun commentJson(c: Comment) = obj(
        "id" to c.id, "content" to c.content, "created_at" to c.createdAt.toString(), "author" to authorJson(c.authorId),
        "parent_id" to c.parentId, "reply_to_user_id" to c.replyToUserId,
    )

    private fun listComments(p: Post, r: Req): Any {
        val rows = comments.values.filter { it.postId == p.id }
        val (page, next) = page(rows.map { Triple(it.createdAt.toEpochMilli(), it.id, it) }, r, descending = false)
        return obj("items" to page.map { commentJson(it) }, "next_cursor" to next)
    }

    private fun addComment(me: User, p: Post, j: JsonObject): Any {
        val content = j.str("content")?.trim().orEmpty()
        if (content.isEmpty()) badRequest("评论内容不能为空")
        if (content.length > 500) badRequest("评论最多 500 个字")
        val parent = j.long("parent_id")?.let { pid -> comments[pid]?.takeIf { it.postId == p.id } ?: badRequest("回复的评论不存在或已删除") }
        val replyTo = j.long("reply_to_user_id") ?: parent?.authorId
        val c = Comment(nextId("comment"), p.id, me.id, content, parent?.id, replyTo, now())
        comments[c.id] = c
        if (replyTo != null && replyTo != me.id && users.containsKey(replyTo)) notify(replyTo, "reply", me.id, p.id, c.id)
        if (p.authorId != me.id && p.authorId != replyTo) notify(p.authorId, "comment", me.id, p.id, c.id)
        return JsonObject(commentJson(c) + ("comment_count" to toJson(comments.values.count { it.postId == p.id })))
    }

    private fun notify(userId: Long, type: String, actorId: Long, postId: Long, commentId: Long?) {
        val n = Notice(nextId("notice"), userId, type, actorId, postId, commentId, now())
        notices[n.id] = n
    }

    // ── uploads, feedback ──

    private fun upload(r: Req): Any {
        val type = r.headers["content-type"].orEmpty()
        if (!type.startsWith("multipart/form-data", ignoreCase = true)) badRequest("请以 multipart/form-data 上传")
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1) ?: badRequest("缺少 multipart boundary")
        if (r.body.size > 20 * 1024 * 1024) throw ApiError(413, 41300, "文件过大（最大 20 MB）")
        val part = multipart(r.body, boundary).firstOrNull { it.name == "file" } ?: badRequest("缺少 file 字段")
        if (part.data.isEmpty()) badRequest("文件为空")
        val mime = sniff(part.data) ?: part.type.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        val ext = EXTENSIONS[mime] ?: part.filename.substringAfterLast('.', "").lowercase().takeIf { it.matches(Regex("[a-z0-9]{1,8}")) } ?: "bin"
        val name = "${hex(12)}.$ext"
        media[name] = Media(part.data, mime)
        return obj("url" to "/media/$name")
    }

    private class Part(val name: String, val filename: String, val type: String, val data: ByteArray)

    private fun multipart(body: ByteArray, boundary: String): List<Part> {
        val delim = "--$boundary".toByteArray()
        val next = "\r\n--$boundary".toByteArray()
        val parts = ArrayList<Part>()
        var pos = indexOf(body, delim, 0).takeIf { it >= 0 } ?: badRequest("multipart 格式不正确")
        while (true) {
            pos += delim.size
            if (pos + 1 < body.size && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) break
            pos += 2 // CRLF after the delimiter
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos).takeIf { it >= 0 } ?: badRequest("multipart 格式不正确")
            val headers = String(body, pos, headerEnd - pos, Charsets.UTF_8).split("\r\n")
            val end = indexOf(body, next, headerEnd + 4).takeIf { it >= 0 } ?: badRequest("multipart 格式不正确")
            val disposition = headers.firstOrNull { it.startsWith("content-disposition:", true) }.orEmpty()
            val partType = headers.firstOrNull { it.startsWith("content-type:", true) }?.substringAfter(':')?.trim().orEmpty()
            parts += Part(Regex("[; ]name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty(),
                Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty(), partType,
                body.copyOfRange(headerEnd + 4, end))
            pos = end + 2
        }
        return parts
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (k in needle.indices) if (hay[i + k] != needle[k]) continue@outer
            return i
        }
        return -1
    }

    private fun sniff(b: ByteArray): String? = when {
        b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> "image/jpeg"
        b.size >= 8 && b[0] == 0x89.toByte() && String(b, 1, 3, Charsets.ISO_8859_1) == "PNG" -> "image/png"
        b.size >= 12 && String(b, 0, 4, Charsets.ISO_8859_1) == "RIFF" && String(b, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "image/webp"
        b.size >= 6 && String(b, 0, 4, Charsets.ISO_8859_1) == "GIF8" -> "image/gif"
        else -> null
    }

    private fun addFeedback(me: User, j: JsonObject): Any {
        val content = j.str("content")?.trim().orEmpty()
        val contact = j.str("contact")?.trim().orEmpty()
        if (content.isEmpty()) badRequest("请填写反馈内容")
        if (content.length > 1000) badRequest("反馈内容最多 1000 个字")
        if (contact.length > 128) badRequest("联系方式最多 128 个字")
        val id = nextId("feedback")
        feedback += mapOf("id" to id, "user_id" to me.id, "content" to content, "contact" to contact,
            "app_version" to j.str("app_version").orEmpty(), "platform" to (j.str("platform") ?: "android"), "created_at" to now())
        return obj("id" to id)
    }

    private companion object {
        val CATEGORIES = setOf("wine", "beer", "spirit", "cocktail", "other")
        val CATEGORY_LABELS = mapOf("wine" to "葡萄酒", "beer" to "啤酒", "spirit" to "烈酒", "cocktail" to "鸡尾酒", "other" to "其他")
        val UNITS = setOf("ml", "liang", "cup", "bottle")
        /** The app's preset avatars (served from stubs/avatars/, PNG under the app's .webp names). */
        val PRESET_AVATAR = Regex("/mojito/avatars/preset-[1-8]\\.webp")
        /** A cup when the catalog gives none (same table as the app's CalculateAlcohol.defaultCupMl). */
        val CUP_ML = mapOf("wine" to 150.0, "beer" to 330.0, "spirit" to 30.0, "cocktail" to 150.0, "other" to 100.0)
        /** A bottle when no catalog item is known. */
        val BOTTLE_ML = mapOf("wine" to 750.0, "beer" to 500.0, "spirit" to 500.0, "cocktail" to 330.0, "other" to 500.0)
        val EXTENSIONS = mapOf("image/jpeg" to "jpg", "image/png" to "png", "image/webp" to "webp", "image/gif" to "gif")
        val TIPS = listOf(
            "喝酒前先吃点东西，空腹饮酒吸收更快。",
            "每喝一杯酒，配一杯水。",
            "一周至少留出两天不喝酒，让肝脏休息。",
            "混着喝更容易醉，尽量只喝一种酒。",
            "饮酒后不开车，叫代驾或打车回家。",
            "慢慢喝，细细品，记录下每一杯的味道。",
            "睡前三小时内少喝酒，睡眠会更好。",
            "成年男性每天酒精不宜超过 25 克，女性不宜超过 15 克。",
        )

        fun round2(x: Double): Double = Math.round(x * 100.0) / 100.0

        fun parseDate(s: String, name: String): LocalDate =
            try { LocalDate.parse(s) } catch (e: DateTimeParseException) { badRequest("参数 $name 应为 yyyy-MM-dd 日期") }

        fun parseInstant(s: String): Instant = try {
            OffsetDateTime.parse(s).toInstant().truncatedTo(ChronoUnit.MILLIS)
        } catch (e: DateTimeParseException) { badRequest("时间格式应为 ISO-8601，例如 2024-05-01T12:00:00Z") }
    }
}
