/*
 * NetEase Cloud Music stand-in: the real service can't be had here, so this loopback server keeps
 * its own state and answers the calls NeteaseAccountSource makes. It holds a small catalog (songs
 * with the quality levels each offers, some preview-only, one without rights), users with their
 * playlists (one liked-songs list, specialType 5, per user) and likes, lyrics (LRC, some with YRC
 * word timing and a translation), and audio it generates itself (short PCM WAV) plus cover images.
 *
 * - eapi calls (POST /eapi/…, form field params): decrypted with the eapi key, the digest checked,
 *   path and JSON read, plain JSON answered.
 * - weapi calls (POST /weapi/…) are wrapped for NetEase's private RSA key, which nobody here holds:
 *   they are answered from what the server sees, its state and the cookie.
 * - QR sign-in: the unikey call makes a code bound to the caller's web session cookie; [scan] and
 *   [confirm] open the QR code's URL as the phone's app would; polls answer 801, 802, 803 with a
 *   MUSIC_U cookie, or 800 once the code is older than [qrLifetimeMs].
 *
 * The API answers on plain HTTP (the base URL [start] returns). NetEase hands out media URLs that
 * the app upgrades to https, so audio and covers are also served over TLS on a second port, with a
 * certificate made once per JVM by the JDK's keytool; [start] makes this JVM trust it, as a phone
 * trusts NetEase's CDN.
 */
package stubs.netease

import com.ralmetix.cloudplayer.source.netease.NeteaseCrypto
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.host.MediaStoreStandIn

/**
 * Requests on either server reach handle, which routes them by path prefix. Media paths are built
 * on demand from the catalog, eapi and weapi bodies are turned into JSON answers, and an exception
 * thrown while answering becomes a 400 JSON reply. The mutable state is kept in maps: sessions,
 * playlists and QR codes. init seeds those maps with each user's liked list and one more playlist
 * for the default user. Request handlers and the test-facing helpers such as signIn, scan, confirm
 * and likedSongIds read and change that state only under the one lock. start has to run before
 * answers carry usable media URLs, because songJson, playlistJson and streamJson build those URLs
 * from mediaBase, which stays empty until then. A QR sign-in goes through unikey, then scan and
 * confirm from the test, while polls advance the code; once it is confirmed, a poll marks it used
 * and mints a session whose MUSIC_U cookie later eapi account calls resolve to a user.
 */
class NeteaseStandIn : Closeable {
    /** One song: [levels] are the qualities offered (empty: no rights); [preview] gives trial clips only. */
    data class Song(
        val id: Long,
        val name: String,
        val artists: List<Pair<Long, String>>,
        val albumId: Long,
        val album: String,
        val levels: List<String>,
        val preview: Boolean = false,
        val lrc: String? = null,
        val yrc: String? = null,
        val translation: String? = null,
    )

    private data class User(val id: Long, val nickname: String)

    private data class PlaylistState(
        val id: Long,
        val ownerId: Long,
        var name: String,
        val specialType: Int,
        val trackIds: MutableList<Long> = mutableListOf(),
    )

    private enum class QrState { WAITING, SCANNED, CONFIRMED, USED }

    private class QrCode(val key: String, val session: String, val createdAt: Long) {
        var state = QrState.WAITING
        var userId: Long? = null
    }

    /** How long a QR code stays valid; polls after that answer 800. */
    @Volatile
    var qrLifetimeMs: Long = 180_000L

    val catalog: List<Song> = listOf(
        Song(
            1901, "星河入梦", listOf(801L to "林夏"), 3901, "夏日来信",
            listOf("standard", "higher", "exhigh"),
            lrc = "[00:00.00]星河入梦\n[00:00.80]我在风里等你\n[00:01.60]灯火慢慢亮起\n[00:02.40]",
            yrc = "{\"t\":0,\"c\":[{\"tx\":\"作词: \"},{\"tx\":\"林夏\"}]}\n" +
                "[0,800](0,400,0)星河(400,400,0)入梦\n" +
                "[800,800](800,200,0)我在(1000,300,0)风里(1300,300,0)等你\n" +
                "[1600,800](1600,400,0)灯火(2000,200,0)慢慢(2200,200,0)亮起",
            translation = "[by:stand-in]\n[00:00.80]I wait for you in the wind\n[00:01.60]The lights slowly come on",
        ),
        Song(
            1902, "Morning Tide", listOf(802L to "The Harbor Lights"), 3902, "Blue Hours",
            listOf("standard", "higher", "exhigh", "lossless", "hires"),
            lrc = "[ti:Morning Tide]\n[00:00.00]Morning tide\n[00:01.50]Carry me home",
            translation = "[00:00.00]晨潮\n[00:01.50]带我回家",
        ),
        Song(
            1903, "山风与你", listOf(801L to "林夏", 803L to "周远"), 3901, "夏日来信",
            listOf("standard"),
            lrc = "[00:00.00][00:02.00]山风与你\n[00:01.00]一路向北",
        ),
        Song(1904, "深夜电台", listOf(803L to "周远"), 3903, "夜航", listOf("exhigh"), preview = true,
            lrc = "[00:00.00]深夜电台"),
        Song(1905, "Silent Snow", listOf(802L to "The Harbor Lights"), 3902, "Blue Hours", listOf("standard", "higher")),
        Song(1906, "海边的风", listOf(801L to "林夏"), 3903, "夜航", emptyList()),
    )

    private val lock = Any()
    private val users = listOf(User(DEFAULT_USER_ID, "云端听众"), User(7002, "小周")).associateBy { it.id }
    private val sessions = mutableMapOf<String, Long>()
    private val playlists = linkedMapOf<Long, PlaylistState>()
    private val qrCodes = mutableMapOf<String, QrCode>()
    private val nextId = AtomicLong(6000)
    private var server: HttpServer? = null
    private var tlsServer: HttpsServer? = null
    private var mediaBase = ""

    init {
        users.values.forEach { user ->
            playlists[nextId.incrementAndGet()] = PlaylistState(nextId.get(), user.id, "${user.nickname}喜欢的音乐", 5)
        }
        playlists.values.first { it.ownerId == DEFAULT_USER_ID }.trackIds += listOf(1901L, 1903L)
        val commute = PlaylistState(nextId.incrementAndGet(), DEFAULT_USER_ID, "通勤路上", 0)
        commute.trackIds += listOf(1902L, 1905L)
        playlists[commute.id] = commute
    }

    /** Starts both servers on free loopback ports and returns the API's base URL. */
    fun start(): String {
        val loopback = InetAddress.getLoopbackAddress()
        val executor = Executors.newCachedThreadPool { Thread(it, "netease-stand-in").apply { isDaemon = true } }
        val tls = tlsContext()
        val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        val https = HttpsServer.create(InetSocketAddress(loopback, 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
        }
        listOf(http, https).forEach {
            it.createContext("/") { exchange -> handle(exchange) }
            it.executor = executor
            it.start()
        }
        server = http
        tlsServer = https
        mediaBase = "https://127.0.0.1:${https.address.port}"
        return "http://127.0.0.1:${http.address.port}"
    }

    override fun close() {
        server?.stop(0)
        tlsServer?.stop(0)
    }

    /** A cookie the server already knows for [userId], as if that user signed in earlier. */
    fun signIn(userId: Long = DEFAULT_USER_ID): String = synchronized(lock) {
        "MUSIC_U=${newSession(userId)}; __csrf=${UUID.randomUUID().toString().replace("-", "")}"
    }

    /** The phone's app opens the QR code's URL: the code becomes scanned by [userId]. */
    fun scan(qrUrl: String, userId: Long = DEFAULT_USER_ID) = synchronized(lock) {
        val code = qrCode(qrUrl)
        check(code.state == QrState.WAITING && !expired(code)) { "QR code can't be scanned" }
        code.state = QrState.SCANNED
        code.userId = userId
    }

    /** The user confirms the sign-in on the phone. */
    fun confirm(qrUrl: String) = synchronized(lock) {
        val code = qrCode(qrUrl)
        check(code.state == QrState.SCANNED && !expired(code)) { "QR code was not scanned" }
        code.state = QrState.CONFIRMED
    }

    /** Song ids liked by [userId], newest first. */
    fun likedSongIds(userId: Long = DEFAULT_USER_ID): List<Long> = synchronized(lock) {
        likedList(userId).trackIds.toList()
    }

    /** Names of [userId]'s playlists by id. */
    fun playlistNames(userId: Long = DEFAULT_USER_ID): Map<Long, String> = synchronized(lock) {
        playlists.values.filter { it.ownerId == userId }.associate { it.id to it.name }
    }

    /** Song ids in playlist [id]. */
    fun playlistSongIds(id: Long): List<Long> = synchronized(lock) { playlists.getValue(id).trackIds.toList() }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            when {
                path.startsWith("/audio/") -> serveMedia(exchange, "audio/wav", audio(path))
                path.startsWith("/cover/") -> serveMedia(exchange, "image/png", cover(path))
                path.startsWith("/eapi/") -> eapi(exchange)
                path.startsWith("/weapi/") -> weapi(exchange)
                else -> send(exchange, 404, obj("code" to 404))
            }
        } catch (error: Exception) {
            send(exchange, 400, obj("code" to 400, "message" to error.message))
        } finally {
            exchange.close()
        }
    }

    // eapi: hex AES-128-ECB of "path-36cd479b6b5-json-36cd479b6b5-md5(nobody{path}use{json}md5forencrypt)".
    private fun eapi(exchange: HttpExchange) {
        val hex = form(exchange)["params"] ?: error("params missing")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(EAPI_KEY.toByteArray(), "AES"))
        val plain = cipher.doFinal(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()).toString(Charsets.UTF_8)
        val parts = plain.split(EAPI_MARKER)
        require(parts.size == 3) { "bad eapi payload" }
        val (path, data, digest) = parts
        require(md5("nobody${path}use${data}md5forencrypt") == digest) { "bad eapi digest" }
        require("/eapi" + path.removePrefix("/api") == exchange.requestURI.path) { "eapi path mismatch" }
        val body = Json.parseToJsonElement(data).jsonObject
        val answer = synchronized(lock) { eapiAnswer(path, body, cookies(exchange)) }
        send(exchange, 200, answer)
    }

    private fun eapiAnswer(path: String, body: JsonObject, cookies: Map<String, String>): JsonObject {
        fun text(name: String) = body[name]?.jsonPrimitive?.content ?: error("$name missing")
        fun long(name: String) = text(name).toLong()
        val user = cookies["MUSIC_U"]?.let { sessions[it] }
        return when (path) {
            "/api/cloudsearch/pc" -> {
                val query = text("s").lowercase()
                val matches = catalog.filter { song ->
                    (listOf(song.name, song.album) + song.artists.map { it.second }).any { query in it.lowercase() }
                }
                val page = matches.drop(long("offset").toInt()).take(long("limit").toInt())
                obj("code" to 200, "result" to obj("songs" to page.map(::songJson), "songCount" to matches.size))
            }
            "/api/song/enhance/player/url/v1" -> {
                val song = song(text("ids").trim('[', ']').toLong())
                obj("code" to 200, "data" to listOf(streamJson(song, text("level"))))
            }
            "/api/song/lyric/v1" -> {
                val song = song(long("id"))
                if (song.lrc == null) {
                    obj("code" to 200, "nolyric" to true)
                } else {
                    val lyrics = obj(
                        "code" to 200,
                        "lrc" to obj("lyric" to song.lrc),
                        "tlyric" to obj("lyric" to song.translation.orEmpty()),
                    )
                    if (song.yrc == null) lyrics else JsonObject(lyrics + ("yrc" to obj("lyric" to song.yrc)))
                }
            }
            "/api/user/playlist" -> obj(
                "code" to 200,
                "playlist" to playlists.values.filter { it.ownerId == long("uid") }.map(::playlistJson),
            )
            "/api/playlist/detail" -> obj("code" to 200, "playlist" to playlistJson(playlist(long("id"))))
            "/api/playlist/track/all" -> {
                val ids = playlist(long("id")).trackIds
                val offset = long("offset").toInt()
                val limit = long("limit").toInt()
                obj(
                    "code" to 200,
                    "songs" to ids.drop(offset).take(limit).map { songJson(song(it)) },
                    "more" to (offset + limit < ids.size),
                )
            }
            "/api/song/like/get" -> obj("code" to 200, "ids" to likedList(long("uid")).trackIds)
            else -> signedIn(user) { userId -> accountAnswer(path, body, userId) }
        }
    }

    // Calls that act for the cookie's user; an unknown cookie gets 301.
    private fun accountAnswer(path: String, body: JsonObject, userId: Long): JsonObject {
        fun text(name: String) = body[name]?.jsonPrimitive?.content ?: error("$name missing")
        fun owned(id: Long) = playlist(id).also { check(it.ownerId == userId) { "not the owner" } }
        return when (path) {
            "/api/w/nuser/account/get" -> {
                val user = users.getValue(userId)
                obj(
                    "code" to 200,
                    "account" to obj("id" to user.id, "userName" to "1_${user.id}"),
                    "profile" to obj("userId" to user.id, "nickname" to user.nickname, "avatarUrl" to "$mediaBase/cover/u${user.id}.png"),
                )
            }
            "/api/song/like" -> {
                val id = song(text("trackId").toLong()).id
                val liked = likedList(userId).trackIds
                liked.remove(id)
                if (text("like").toBoolean()) liked.add(0, id)
                obj("code" to 200, "playlistId" to likedList(userId).id)
            }
            "/api/playlist/create" -> {
                val created = PlaylistState(nextId.incrementAndGet(), userId, text("name"), 0)
                playlists[created.id] = created
                obj("code" to 200, "id" to created.id, "playlist" to playlistJson(created))
            }
            "/api/playlist/update" -> {
                val playlist = owned(text("id").toLong())
                if (playlist.specialType == 5) return obj("code" to 400, "message" to "不能修改该歌单")
                playlist.name = text("name")
                obj("code" to 200)
            }
            "/api/playlist/delete" -> {
                val playlist = owned(text("pid").toLong())
                if (playlist.specialType == 5) return obj("code" to 400, "message" to "不能删除该歌单")
                playlists.remove(playlist.id)
                obj("code" to 200)
            }
            "/api/playlist/tracks" -> {
                val playlist = owned(text("pid").toLong())
                val ids = text("tracks").split(',').map { song(it.trim().toLong()).id }
                when (text("op")) {
                    "add" -> {
                        if (ids.any { it in playlist.trackIds }) return obj("code" to 502, "message" to "歌单内歌曲重复")
                        playlist.trackIds += ids
                    }
                    "del" -> playlist.trackIds -= ids.toSet()
                    else -> error("unknown op")
                }
                obj("code" to 200, "count" to playlist.trackIds.size)
            }
            else -> obj("code" to 404, "message" to "unknown api $path")
        }
    }

    private fun weapi(exchange: HttpExchange) {
        val fields = form(exchange)
        require(!fields["params"].isNullOrBlank() && !fields["encSecKey"].isNullOrBlank()) { "weapi fields missing" }
        val cookies = cookies(exchange)
        val setCookies = mutableListOf<String>()
        val answer = synchronized(lock) {
            when (exchange.requestURI.path) {
                "/weapi/login/qrcode/unikey" -> {
                    val session = cookies[WEB_SESSION] ?: return@synchronized obj("code" to 400, "message" to "no session")
                    val code = QrCode(UUID.randomUUID().toString(), session, System.currentTimeMillis())
                    qrCodes[code.key] = code
                    obj("code" to 200, "unikey" to code.key)
                }
                "/weapi/login/qrcode/client/login" -> qrPoll(cookies[WEB_SESSION], setCookies)
                // The wrapped ids can't be read: the details are those of the signed-in user's liked songs.
                "/weapi/v3/song/detail" -> signedIn(cookies["MUSIC_U"]?.let { sessions[it] }) { userId ->
                    obj("code" to 200, "songs" to likedList(userId).trackIds.map { songJson(song(it)) })
                }
                else -> obj("code" to 404, "message" to "unknown api")
            }
        }
        setCookies.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
        send(exchange, 200, answer)
    }

    // The poll's body can't be read, so the code is the newest one made for this web session.
    private fun qrPoll(session: String?, setCookies: MutableList<String>): JsonObject {
        val code = qrCodes.values.filter { it.session == session && it.state != QrState.USED }
            .maxByOrNull { it.createdAt } ?: return obj("code" to 800, "message" to "二维码不存在或已过期")
        if (expired(code)) {
            code.state = QrState.USED
            return obj("code" to 800, "message" to "二维码不存在或已过期")
        }
        return when (code.state) {
            QrState.WAITING -> obj("code" to 801, "message" to "等待扫码")
            QrState.SCANNED -> obj("code" to 802, "message" to "授权中", "nickname" to users[code.userId]?.nickname)
            else -> {
                code.state = QrState.USED
                val token = newSession(code.userId!!)
                val csrf = UUID.randomUUID().toString().replace("-", "")
                setCookies += "MUSIC_U=$token; Max-Age=1296000; Path=/; HTTPOnly"
                setCookies += "__csrf=$csrf; Max-Age=1296010; Path=/"
                obj("code" to 803, "message" to "授权登陆成功", "cookie" to "MUSIC_U=$token; __csrf=$csrf")
            }
        }
    }

    private fun signedIn(userId: Long?, answer: (Long) -> JsonObject): JsonObject =
        if (userId == null) obj("code" to 301, "message" to "需要登录") else answer(userId)

    private fun streamJson(song: Song, asked: String): JsonObject {
        val askedRank = LEVELS.indexOf(asked).takeIf { it >= 0 } ?: error("unknown level $asked")
        val level = song.levels.filter { LEVELS.indexOf(it) <= askedRank }.maxByOrNull { LEVELS.indexOf(it) }
        if (level == null) {
            return obj("id" to song.id, "url" to null, "code" to if (song.levels.isEmpty()) 404 else 200, "level" to null)
        }
        val wav = wav(song, level)
        return obj(
            "id" to song.id,
            // NetEase's media URLs are plain http; the app upgrades them to https, where the audio is.
            "url" to "${mediaBase.replace("https://", "http://")}/audio/${song.id}/$level.wav",
            "br" to (LEVELS.indexOf(level) + 1) * 128_000,
            "size" to wav.size,
            "md5" to md5Bytes(wav),
            "code" to 200,
            "expi" to 1200,
            "type" to "wav",
            "level" to level,
            "freeTrialInfo" to if (song.preview) obj("start" to 0, "end" to 1) else null,
        )
    }

    private fun songJson(song: Song): JsonObject = obj(
        "id" to song.id,
        "name" to song.name,
        "ar" to song.artists.map { (id, name) -> obj("id" to id, "name" to name) },
        "al" to obj("id" to song.albumId, "name" to song.album, "picUrl" to "$mediaBase/cover/${song.albumId}.png"),
        "dt" to DURATION_MS,
        "fee" to if (song.preview) 1 else 8,
        "t" to 0,
    )

    private fun playlistJson(playlist: PlaylistState): JsonObject = obj(
        "id" to playlist.id,
        "name" to playlist.name,
        "specialType" to playlist.specialType,
        "trackCount" to playlist.trackIds.size,
        "coverImgUrl" to "$mediaBase/cover/p${playlist.id}.png",
        "creator" to obj("userId" to playlist.ownerId, "nickname" to users[playlist.ownerId]?.nickname),
    )

    private fun song(id: Long) = catalog.firstOrNull { it.id == id } ?: error("no song $id")

    private fun playlist(id: Long) = playlists[id] ?: error("no playlist $id")

    private fun likedList(userId: Long) = playlists.values.first { it.ownerId == userId && it.specialType == 5 }

    private fun newSession(userId: Long): String {
        require(userId in users) { "no user $userId" }
        return UUID.randomUUID().toString().replace("-", "").also { sessions[it] = userId }
    }

    private fun qrCode(qrUrl: String): QrCode {
        val key = URI(qrUrl).rawQuery.split('&').map { it.substringBefore('=') to it.substringAfter('=') }
            .firstOrNull { it.first == "codekey" }?.second ?: error("no codekey in $qrUrl")
        return qrCodes[key] ?: error("unknown QR code")
    }

    private fun expired(code: QrCode) = System.currentTimeMillis() - code.createdAt > qrLifetimeMs

    // Audio: a sine tone per song and level; preview-only songs give a 1 s clip.
    private fun audio(path: String): ByteArray {
        val (id, file) = path.removePrefix("/audio/").split('/')
        val song = song(id.toLong())
        val level = file.removeSuffix(".wav")
        require(level in song.levels) { "level not offered" }
        return wav(song, level)
    }

    private fun wav(song: Song, level: String): ByteArray = MediaStoreStandIn.wav(
        seconds = (if (song.preview) 1_000 else DURATION_MS) / 1000.0,
        frequency = 220.0 + (song.id % 10) * 55 + LEVELS.indexOf(level) * 5,
        rate = 22_050,
    )

    private fun cover(path: String): ByteArray = NeteaseCrypto.qrPng(path)

    // Media answers honour a single byte range, so players can seek.
    private fun serveMedia(exchange: HttpExchange, type: String, bytes: ByteArray) {
        val range = Regex("""bytes=(\d+)-(\d*)""").find(exchange.requestHeaders.getFirst("Range").orEmpty())
        exchange.responseHeaders.add("Content-Type", type)
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        if (range == null) {
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
            return
        }
        val start = range.groupValues[1].toInt()
        val end = range.groupValues[2].toIntOrNull()?.coerceAtMost(bytes.lastIndex) ?: bytes.lastIndex
        if (start > end) {
            exchange.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
        exchange.sendResponseHeaders(206, (end - start + 1).toLong())
        exchange.responseBody.write(bytes, start, end - start + 1)
    }

    private fun send(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json;charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun form(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun cookies(exchange: HttpExchange): Map<String, String> =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.filter { '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }

    private fun md5(text: String) = md5Bytes(text.toByteArray())

    private fun md5Bytes(bytes: ByteArray) =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to json(it.second) })

    private fun json(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is Iterable<*> -> JsonArray(value.map(::json))
        else -> error("no JSON for $value")
    }

    companion object {
        const val DEFAULT_USER_ID = 7001L
        const val DURATION_MS = 3_000L
        private val LEVELS = listOf("standard", "higher", "exhigh", "lossless", "hires")
        private const val EAPI_KEY = "e89zgcqt8slpwft8"
        private const val EAPI_MARKER = "-36cd479b6b5-"
        private const val WEB_SESSION = "JSESSIONID-WYYY"
        private const val STORE_PROPERTY = "stubs.netease.keystore"
        private const val PASSWORD = "stand-in"

        /**
         * The TLS context of the media server. The key is made once per JVM (its file is named by a
         * system property, so each Robolectric sandbox finds it), and the JVM's default HTTPS
         * connections and trust store are pointed at it. The providers are the defaults, as under
         * Robolectric the JDK's own TLS can't start with Conscrypt installed first.
         */
        @Synchronized
        private fun tlsContext(): SSLContext {
            val store = System.getProperty(STORE_PROPERTY)?.let(::File) ?: makeKeyStore()
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val trusted = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("stand-in", keys.getCertificate("stand-in"))
            }
            val trustFile = File(store.parentFile, "trust.p12")
            if (!trustFile.exists()) trustFile.outputStream().use { trusted.store(it, PASSWORD.toCharArray()) }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
                init(keys, PASSWORD.toCharArray())
            }.keyManagers
            val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers
            val context = SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
            System.setProperty("javax.net.ssl.trustStore", trustFile.path)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            return context
        }

        private fun makeKeyStore(): File {
            val file = File(Files.createTempDirectory("netease-stand-in").toFile(), "media.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            check(process.waitFor() == 0) { "keytool failed: $output" }
            System.setProperty(STORE_PROPERTY, file.path)
            return file
        }
    }
}
