/*
 * Adapts a remote music service's HTTP API to the app's catalog, playback, lyrics and account
 * interfaces. Most calls build a small JSON payload and send it through postEapi, which adds csrf
 * and client header fields, encrypts it with NeteaseCrypto and decodes the reply, and then
 * responseObject checks the embedded code before required fields are read. Failing required fields
 * go through protocolChanged. QR login and the liked-song detail lookup use postWeapi instead. QR
 * login keeps a per-key cookie context in qrContexts from beginQrLogin until pollQrLogin ends it.
 * Session state lives in profile and the authState flow, which validateSession, the QR success
 * path, logout and any 301 seen by checkHttpResponse, responseObject or requireCodeOk update
 * together.
 */
package com.ralmetix.cloudplayer.source.netease

import android.os.Build
import com.ralmetix.cloudplayer.core.domain.AccountProfile
import com.ralmetix.cloudplayer.core.domain.AccountSource
import com.ralmetix.cloudplayer.core.domain.AuthState
import com.ralmetix.cloudplayer.core.domain.CatalogSource
import com.ralmetix.cloudplayer.core.domain.LyricDocument
import com.ralmetix.cloudplayer.core.domain.LyricsSource
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.Page
import com.ralmetix.cloudplayer.core.domain.PlaybackRequest
import com.ralmetix.cloudplayer.core.domain.PlaybackResolver
import com.ralmetix.cloudplayer.core.domain.Playlist
import com.ralmetix.cloudplayer.core.domain.PlaylistItem
import com.ralmetix.cloudplayer.core.domain.QrLoginPoll
import com.ralmetix.cloudplayer.core.domain.QrLoginSession
import com.ralmetix.cloudplayer.core.domain.QualityOption
import com.ralmetix.cloudplayer.core.domain.ResolvedStream
import com.ralmetix.cloudplayer.core.domain.SourceCapability
import com.ralmetix.cloudplayer.core.domain.SourceId
import com.ralmetix.cloudplayer.core.domain.Track
import com.ralmetix.cloudplayer.core.lyrics.LyricParser
import com.ralmetix.cloudplayer.core.network.NetworkClient
import com.ralmetix.cloudplayer.core.network.NetworkResponse
import com.ralmetix.cloudplayer.core.storage.CredentialStore
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.FormBody

/**
 * One instance serves all four source roles, so the cached profile, the auth flow and the QR
 * contexts are shared by catalog, playback, lyrics and account calls on the same object.
 */
class NeteaseAccountSource(
    private val network: NetworkClient,
    private val credentials: CredentialStore,
) : CatalogSource, PlaybackResolver, LyricsSource, AccountSource {
    /**
     * Cached account of the stored cookie. validateSession and a successful QR login set it in
     * full, and getUserPlaylists fills it with only a user id when it is empty. logout and
     * markAuthExpired reset it to null.
     */
    private var profile: AccountProfile? = null
    override val sourceId = SourceId("netease")
    override val capabilities = SourceCapability(true, true, true, true, true, true, true)
    /**
     * ignoreUnknownKeys lets replies carry fields the parsers never read, and isLenient accepts
     * non-strict JSON. The same instance also backs quote, withRequestHeader and withCsrfToken.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Starts as LoggedOut until validateSession or a QR login runs; authState exposes it only as a
     * read-only Flow.
     */
    private val mutableAuth = MutableStateFlow<AuthState>(AuthState.LoggedOut)
    override val authState: Flow<AuthState> = mutableAuth
    // 二维码 key 对应的网页登录上下文。
    private val qrContexts = mutableMapOf<String, QrWebContext>()

    /**
     * Pages by offset, and the next offset is offset plus the number of songs returned. Example:
     * offset 20, 10 songs and songCount 35 give hasMore true (30 < 35) and a next offset of 30.
     */
    override suspend fun searchTracks(query: String, offset: Int, limit: Int): Page<Track> {
        require(query.isNotBlank()) { "搜索内容不能为空" }
        require(offset >= 0) { "搜索偏移量无效" }
        require(limit > 0) { "搜索页大小无效" }
        // The query goes through quote so quotes and backslashes are escaped; offset and limit are
        // Ints and are interpolated as plain numbers.
        val body = postEapi("/api/cloudsearch/pc", buildJson(
            """
            {"s":${quote(query)},"type":1,"offset":$offset,"total":true,"limit":$limit}
            """,
        ))
        val result = responseObject(body, "search")["result"]?.jsonObject ?: protocolChanged("search.result")
        val songs = result["songs"]?.jsonArray ?: protocolChanged("search.songs")
        // Without songCount the total is taken as offset plus the songs received, which makes
        // hasMore false for this page.
        val total = result["songCount"]?.jsonPrimitive?.intOrNull ?: (songs.size + offset)
        val items = songs.map { parseSearchSong(it).toTrack(sourceId.value) }
        return Page(
            items,
            offset + items.size < total,
            offset + items.size,
        )
    }

    /**
     * The liked pseudo-id is not numeric and has no detail endpoint, so it is resolved by finding
     * the matching key in the user's playlist list, where it carries an empty name.
     */
    override suspend fun getPlaylist(playlistKey: MediaKey): Playlist {
        check(playlistKey.sourceId == sourceId) { "playlist belongs to another source" }
        if (playlistKey.itemId == LIKED_PLAYLIST_ID) {
            return getUserPlaylists().firstOrNull { it.key == playlistKey }
                ?: throw NeteaseException("playlist not found")
        }
        // A throwaway Playlist is built only to reuse the key checks: the source must match and
        // the id must parse as a Long, so it can be interpolated unquoted into the JSON below.
        requireNeteasePlaylist(Playlist(playlistKey, ""))
        val body = postEapi("/api/playlist/detail", """{"id":${playlistKey.itemId}}""")
        val playlist = responseObject(body, "playlist.detail")["playlist"]?.jsonObject
            ?: protocolChanged("playlist.detail.playlist")
        val id = playlist["id"]?.jsonPrimitive?.contentOrNull ?: protocolChanged("playlist.detail.id")
        // A reply for a different id than the one requested is treated as a protocol change rather
        // than returned under the wrong key.
        if (id != playlistKey.itemId) protocolChanged("playlist.detail.id")
        val name = playlist["name"]?.jsonPrimitive?.contentOrNull ?: protocolChanged("playlist.detail.name")
        // A missing trackCount becomes 0 and a missing creator or cover stays null.
        return Playlist(
            playlistKey,
            name,
            playlist["creator"]?.jsonObject?.get("nickname")?.jsonPrimitive?.contentOrNull,
            playlist["coverImgUrl"]?.jsonPrimitive?.contentOrNull?.normalizeRemoteUrl(),
            playlist["trackCount"]?.jsonPrimitive?.intOrNull ?: 0,
            false,
        )
    }

    /**
     * For the liked pseudo-playlist, the whole liked list is fetched on every call and sliced in
     * memory. Example: 25 liked tracks with offset 20 and limit 10 give 5 items at positions 20 to
     * 24, with hasMore false (25 < 25 fails).
     */
    override suspend fun getPlaylistItems(playlistKey: MediaKey, offset: Int, limit: Int): Page<PlaylistItem> {
        require(offset >= 0) { "歌单偏移量无效" }
        require(limit > 0) { "歌单页大小无效" }
        if (playlistKey.sourceId == sourceId && playlistKey.itemId == LIKED_PLAYLIST_ID) {
            val tracks = getLikedTracks()
            val page = tracks.drop(offset).take(limit)
            val items = page.mapIndexed { index, track ->
                PlaylistItem(playlistKey, track, offset + index)
            }
            return Page(items, offset + items.size < tracks.size, offset + items.size)
        }
        // Any other key must belong to this source and have a numeric id, so a foreign key fails
        // here instead of being requested.
        requireNeteasePlaylist(Playlist(playlistKey, ""))
        val body = postEapi(
            "/api/playlist/track/all",
            """{"id":${playlistKey.itemId},"offset":$offset,"limit":$limit}""",
        )
        val root = responseObject(body, "playlist.items")
        val songs = root["songs"]?.jsonArray ?: protocolChanged("playlist.items.songs")
        // Positions continue from offset, so items stay numbered in order across pages.
        val items = songs.mapIndexed { index, element ->
            val dto = parsePlaylistSong(element)
            PlaylistItem(playlistKey, dto.toTrack(sourceId.value), offset + index)
        }
        // "more" is read as text and parsed strictly. If it is absent or not exactly true or
        // false, a full page implies more, e.g. limit 50 with 50 songs gives true and with 37
        // gives false.
        val hasMore = root["more"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: (items.size >= limit)
        return Page(items, hasMore, offset + items.size)
    }

    /**
     * Tries each quality from fallbackQualities in turn. A blank URL records why that quality
     * failed and moves on, and the first URL found is returned. Only the last attempt's failure is
     * reported if none works. Because runCatching wraps the body, require and check failures also
     * come back as a failed Result.
     */
    override suspend fun resolve(request: PlaybackRequest): Result<ResolvedStream> = runCatching {
        requireNeteaseTrack(request.track)
        var lastUnavailable: NeteaseException? = null
        for (quality in fallbackQualities(request.quality)) {
            val songId = request.track.key.itemId
            require(songId.toLongOrNull() != null) { "" }
            val body = postEapi(
                "/api/song/enhance/player/url/v1",
                """{"ids":"[$songId]","level":"${quality.wireValue}","encodeType":"flac","csrf_token":""}""",
            )
            val streamData = responseObject(body, "playback")["data"]?.jsonArray
                ?.firstOrNull()?.jsonObject ?: protocolChanged("playback.data")
            val code = streamData["code"]?.jsonPrimitive?.intOrNull ?: protocolChanged("playback.code")
            val url = streamData["url"]?.jsonPrimitive?.contentOrNull
            if (url.isNullOrBlank()) {
                // Codes 403 and 404 report the song itself as unavailable; any other code with a
                // blank URL reports only that quality as unavailable.
                lastUnavailable = when (code) {
                    403, 404 -> NeteaseException("歌曲无版权或不可用", kind = NeteaseErrorKind.SERVER_REJECTED)
                    else -> NeteaseException("请求的音质不可用：${quality.label}", kind = NeteaseErrorKind.SERVER_REJECTED)
                }
                continue
            }
            val level = streamData["level"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                ?: protocolChanged("playback.level")
            // actualQuality comes from the level in the reply, which can differ from the quality
            // requested; an unknown level fails through qualityFor.
            val actual = qualityFor(level)
            return@runCatching ResolvedStream(
                mediaKey = request.track.key,
                url = url.normalizeRemoteUrl(),
                expiresAtEpochMs = streamData["expi"]?.jsonPrimitive?.longOrNull
                    ?.takeIf { it > 0 }?.let { System.currentTimeMillis() + 1000L * it },
                actualQuality = actual,
                isPreview = streamData["freeTrialInfo"]?.let { it !is JsonNull } == true || code == 206,
            )
        }
        throw lastUnavailable ?: NeteaseException("stream unavailable")
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * The lyric text falls back to an empty string when lrc is missing, and the translation is
     * passed to LyricParser as-is, possibly null.
     */
    override suspend fun getLyrics(track: Track): Result<LyricDocument?> = runCatching {
        requireNeteaseTrack(track)
        val body = postEapi("/api/song/lyric/v1", """{"id":${track.key.itemId},"lv":-1,"tv":-1,"yv":-1}""")
        val root = responseObject(body, "lyrics")
        val lrc = root["lrc"]?.jsonObject?.get("lyric")?.jsonPrimitive?.contentOrNull.orEmpty()
        val yrc = root["yrc"]?.jsonObject?.get("lyric")?.jsonPrimitive?.contentOrNull
        // yrc 为空白时回退到 lrc。
        val lyricText = yrc?.takeIf { it.isNotBlank() } ?: lrc
        val tlyric = root["tlyric"]?.jsonObject?.get("lyric")?.jsonPrimitive?.contentOrNull
        LyricParser.parse(track.key, lyricText, tlyric)
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * With no stored cookie, the state is reset without any network call. Otherwise a
     * NeteaseException that marks auth as expired clears the cookie and yields Expired. Any other
     * NeteaseException yields NetworkUnknown and keeps the cookie so a later call can retry.
     */
    override suspend fun validateSession() {
        if (credentials.readCookie().isNullOrBlank()) {
            profile = null
            mutableAuth.value = AuthState.LoggedOut
            return
        }
        mutableAuth.value = AuthState.Validating
        try {
            val user = getCurrentUser()
            profile = user
            mutableAuth.value = AuthState.LoggedIn(user.userId, user.nickname, user.avatarUrl)
        } catch (error: NeteaseException) {
            profile = null
            mutableAuth.value = if (error.authExpired) AuthState.Expired else AuthState.NetworkUnknown
            if (error.authExpired) credentials.clear()
        }
    }

    /**
     * The context cookie is passed as cookieOverride, so the stored account cookie is used only
     * when the new context has none. The context is stored under the unikey before the session is
     * returned, which pollQrLogin depends on. It is removed only on expiry, on success or on a
     * failed sync after login.
     */
    override suspend fun beginQrLogin(): QrLoginSession {
        // 同一张二维码的请求共用同一个网页会话上下文。
        val context = QrWebContext.create()
        val rawKeyResponse = postWeapi(
            path = "/api/login/qrcode/unikey",
            data = """{"type":1,"noCheckToken":true}""",
            cookieOverride = context.cookie,
            extraHeaders = webQrHeaders(),
        )
        val keyRoot = responseObject(rawKeyResponse.body, "qr.key")
        val key = keyRoot["unikey"]?.jsonPrimitive?.contentOrNull ?: protocolChanged("qr.key.unikey")
        // Cookies from Set-Cookie headers and from the reply's own cookie field are folded into
        // the context so later polls send them back.
        context.cookie = mergeCookieHeader(
            current = context.cookie,
            setCookies = rawKeyResponse.setCookies,
            bodyCookie = keyRoot.cookieValue(),
        )
        synchronized(qrContexts) {
            qrContexts[key] = context
        }
        val qrUrl = buildWebQrUrl(key, context.chainId)
        return QrLoginSession(
            key,
            NeteaseCrypto.qrPng(qrUrl),
            System.currentTimeMillis(),
            qrUrl,
        )
    }

    /**
     * An unknown key, for example one already removed after expiry or one issued by another
     * instance, fails at once. Each poll merges new Set-Cookie values into the context.
     */
    override suspend fun pollQrLogin(session: QrLoginSession): QrLoginPoll {
        val context = synchronized(qrContexts) {
            qrContexts[session.key]
        } ?: throw NeteaseException("二维码会话已失效，请重新生成", kind = NeteaseErrorKind.SERVER_REJECTED)
        val rawResponse = postWeapi(
            path = "/api/login/qrcode/client/login",
            data = """{"key":${quote(session.key)},"type":1,"noCheckToken":true,"ydDeviceToken":""}""",
            cookieOverride = context.cookie,
            extraHeaders = webQrHeaders(context.chainId),
        )
        context.cookie = mergeCookieHeader(context.cookie, rawResponse.setCookies)
        // parseObject is used instead of responseObject because the poll codes 800 to 803 are not
        // 200 and must be read directly.
        val root = parseObject(rawResponse.body, "qr.check")
        val code = root["code"]?.jsonPrimitive?.intOrNull ?: protocolChanged("qr.check.code")
        when (code) {
            // A 502 is thrown with httpCode 502 but leaves the context in place, so the same
            // session can be polled again.
            502 -> throw NeteaseException(
                "",
                kind = NeteaseErrorKind.SERVER_REJECTED,
                httpCode = 502,
            )
            800 -> {
                synchronized(qrContexts) { qrContexts.remove(session.key) }
                return QrLoginPoll.Expired
            }
            801 -> return QrLoginPoll.Waiting
            802 -> return QrLoginPoll.ScannedWaitingConfirmation
            803 -> {
                // The authenticated cookie is the context cookie plus the body cookie. It must
                // contain a non-blank MUSIC_U before anything is saved.
                val authenticatedCookie = mergeCookieHeader(context.cookie, emptyList(), root.cookieValue())
                if (!authenticatedCookie.containsCookie("MUSIC_U")) {
                    protocolChanged("qr.check.cookies")
                }
                // The cookie is saved before getCurrentUser because postEapi reads the stored
                // cookie, not the context.
                credentials.writeCookie(authenticatedCookie)
                val user = try {
                    getCurrentUser()
                } catch (error: NeteaseException) {
                    // Cookie 已保存，清理扫码上下文后报告同步失败。
                    synchronized(qrContexts) { qrContexts.remove(session.key) }
                    mutableAuth.value = AuthState.NetworkUnknown
                    // The wrapper copies the original's flags, kind and HTTP code and keeps it as
                    // the cause, so callers can still tell network, auth and protocol failures
                    // apart.
                    throw NeteaseException(
                        "登录成功，但账号内容同步失败：${error.message}",
                        error.authExpired,
                        error.networkFailure,
                        error.kind,
                        error.httpCode,
                        true,
                        error,
                    )
                }
                profile = user
                mutableAuth.value = AuthState.LoggedIn(user.userId, user.nickname, user.avatarUrl)
                synchronized(qrContexts) { qrContexts.remove(session.key) }
                return QrLoginPoll.Succeeded(user)
            }
            else -> throw NeteaseException("$code", kind = NeteaseErrorKind.PROTOCOL_CHANGED)
        }
    }

    /**
     * Only local state is cleared; no request is sent to the service.
     */
    override suspend fun logout() {
        credentials.clear()
        profile = null
        mutableAuth.value = AuthState.LoggedOut
    }

    /**
     * Sends an empty payload so the stored cookie alone identifies the account. The local profile
     * below is the reply's profile object and shadows the cached field, which this method does not
     * update. A missing nickname becomes an empty string.
     */
    override suspend fun getCurrentUser(): AccountProfile {
        val body = postEapi("/api/w/nuser/account/get", "{}")
        val root = responseObject(body, "account")
        val account = root["account"]?.jsonObject
            ?: throw NeteaseException("", kind = NeteaseErrorKind.PROTOCOL_CHANGED)
        val userId = account["id"]?.jsonPrimitive?.contentOrNull
            ?: throw NeteaseException("", kind = NeteaseErrorKind.PROTOCOL_CHANGED)
        val profile = root["profile"]?.jsonObject
        return AccountProfile(
            userId = userId,
            nickname = profile?.get("nickname")?.jsonPrimitive?.contentOrNull.orEmpty(),
            avatarUrl = profile?.get("avatarUrl")?.jsonPrimitive?.contentOrNull?.normalizeRemoteUrl(),
        )
    }

    override suspend fun getUserPlaylists(): List<Playlist> {
        // When nothing is cached, the fetched id is cached with an empty nickname and no avatar.
        // The id must be numeric because it is interpolated unquoted into the payload.
        val userId = profile?.userId ?: getCurrentUser().userId.also { profile = AccountProfile(it, "", null) }
        require(userId.toLongOrNull() != null) { "网易云用户标识无效" }
        // A single request with offset 0 and limit 1000, so the result is limited to what that one
        // page returns.
        val body = postEapi("/api/user/playlist", """{"uid":$userId,"limit":1000,"offset":0}""")
        val playlists = responseObject(body, "playlists")["playlist"]?.jsonArray
            ?: protocolChanged("playlists.playlist")
        return playlists.mapIndexed { index, element ->
            val item = element.jsonObject
            val id = item["id"]?.jsonPrimitive?.contentOrNull ?: protocolChanged("playlists.id")
            val name = item["name"]?.jsonPrimitive?.contentOrNull ?: protocolChanged("playlists.name")
            // The playlist whose specialType is 5 is re-keyed to the liked pseudo-id with an empty
            // name, so it routes to getLikedTracks in getPlaylist and getPlaylistItems. Index is
            // its position in the reply.
            val isLikedPlaylist = item["specialType"]?.jsonPrimitive?.intOrNull == 5
            Playlist(
                MediaKey(
                    sourceId,
                    if (isLikedPlaylist) LIKED_PLAYLIST_ID else id,
                ),
                if (isLikedPlaylist) "" else name,
                item["creator"]?.jsonObject?.get("nickname")?.jsonPrimitive?.contentOrNull,
                item["coverImgUrl"]?.jsonPrimitive?.contentOrNull?.normalizeRemoteUrl(),
                item["trackCount"]?.jsonPrimitive?.intOrNull ?: 0,
                false,
                index,
            )
        }
    }

    /**
     * Works in two steps: first the liked ids, then their details through postWeapi. An empty id
     * list returns early without the detail request.
     */
    override suspend fun getLikedTracks(): List<Track> {
        val userId = profile?.userId ?: getCurrentUser().userId
        val likedBody = postEapi("/api/song/like/get", """{"uid":$userId}""")
        val likedRoot = responseObject(likedBody, "liked")
        val idElements = likedRoot["ids"]?.jsonArray ?: protocolChanged("liked.ids")
        if (idElements.isEmpty()) return emptyList()
        val ids = idElements.map { element ->
            element.jsonPrimitive.contentOrNull ?: protocolChanged("liked.ids.item")
        }
        // Each id must parse as a Long before it is embedded. Example: ids 11 and 22 give c as the
        // string [{"id":11}, {"id":22}] and ids as the string [11, 22].
        val idList = ids.joinToString(prefix = "[", postfix = "]") { id ->
            if (id.toLongOrNull() == null) protocolChanged("liked.ids.item")
            """{"id":$id}"""
        }
        val detailBody = postWeapi(
            "/api/v3/song/detail",
            """{"c":${quote(idList)},"ids":${quote(ids.joinToString(prefix = "[", postfix = "]"))}}""",
        ).body
        val songs = responseObject(detailBody, "liked.details")["songs"]?.jsonArray
            ?: protocolChanged("liked.details.songs")
        // associateBy keeps the last song for a repeated id. The result follows the order of the
        // liked ids, and any id without a detail entry fails.
        val tracksById = songs.map { parseSongDetail(it).toTrack(sourceId.value) }
            .associateBy { it.key.itemId }
        return ids.map { id ->
            tracksById[id] ?: protocolChanged("liked.details.song.$id")
        }
    }

    /**
     * Write calls pass retryable = false so postEapi makes no repeat attempts. requireCodeOk turns
     * a non-200 reply code into an exception.
     */
    override suspend fun like(track: Track, value: Boolean) {
        requireNeteaseTrack(track)
        val response = postEapi(
            "/api/song/like",
            """{"trackId":${track.key.itemId},"like":$value,"time":0}""",
            retryable = false,
        )
        requireCodeOk(response)
    }

    /**
     * The create reply is used only for its id. The full Playlist is read back from
     * getUserPlaylists, and a new id missing from that list is reported as a protocol change.
     */
    override suspend fun createPlaylist(name: String): Playlist {
        require(name.isNotBlank()) { "歌单名称不能为空" }
        val body = postEapi("/api/playlist/create", """{"name":${quote(name)},"privacy":0}""", retryable = false)
        val root = requireCodeOk(body)
        val id = root["id"]?.jsonPrimitive?.contentOrNull
            ?: protocolChanged("playlist.create.id")
        return getUserPlaylists().firstOrNull { it.key.itemId == id }
            ?: throw NeteaseException("", kind = NeteaseErrorKind.PROTOCOL_CHANGED)
    }

    override suspend fun renamePlaylist(playlist: Playlist, name: String): Playlist {
        // The key check rejects the liked pseudo-id because it is not numeric, so it cannot be
        // renamed, deleted or edited through these calls.
        requireNeteasePlaylist(playlist)
        require(name.isNotBlank()) { "歌单名称不能为空" }
        val body = postEapi("/api/playlist/update", """{"id":${playlist.key.itemId},"name":${quote(name)}}""", retryable = false)
        requireCodeOk(body)
        return getUserPlaylists().firstOrNull { it.key == playlist.key }
            ?: throw NeteaseException("", kind = NeteaseErrorKind.PROTOCOL_CHANGED)
    }

    override suspend fun deletePlaylist(playlist: Playlist) {
        requireNeteasePlaylist(playlist)
        val body = postEapi("/api/playlist/delete", """{"pid":${playlist.key.itemId}}""", retryable = false)
        requireCodeOk(body)
    }

    /**
     * An empty list returns without a request. Ids are comma-joined into one JSON string, e.g.
     * "123,456". Adding and removing share the endpoint and differ only in op.
     */
    override suspend fun addTracks(playlist: Playlist, tracks: List<Track>) {
        requireNeteasePlaylist(playlist)
        if (tracks.isEmpty()) return
        tracks.forEach { requireNeteaseTrack(it) }
        val ids = tracks.joinToString(",") { it.key.itemId }
        val body = postEapi("/api/playlist/tracks", """{"op":"add","pid":${playlist.key.itemId},"tracks":"$ids"}""", retryable = false)
        requireCodeOk(body)
    }

    override suspend fun removeTracks(playlist: Playlist, tracks: List<Track>) {
        requireNeteasePlaylist(playlist)
        if (tracks.isEmpty()) return
        tracks.forEach { requireNeteaseTrack(it) }
        val ids = tracks.joinToString(",") { it.key.itemId }
        val body = postEapi("/api/playlist/tracks", """{"op":"del","pid":${playlist.key.itemId},"tracks":"$ids"}""", retryable = false)
        requireCodeOk(body)
    }

    private suspend fun get(path: String): NetworkResponse {
        val cookie = credentials.readCookie()
        val response = try {
            network.get(
                "${BASE_URL}$path",
                neteaseHeaders(cookie),
            )
        } catch (error: IOException) {
            throw NeteaseException("", networkFailure = true, cause = error)
        }
        checkHttpResponse(response)
        return response
    }

    /**
     * The payload is encrypted together with the API path, and the request goes to the eapi form
     * of that path. Example: /api/song/lyric/v1 becomes /eapi/song/lyric/v1. IO errors become
     * network-failure exceptions, and HTTP status is checked before the body is decoded.
     */
    private suspend fun postEapi(path: String, data: String, retryable: Boolean = true): String {
        val payload = NeteaseCrypto.eapi(path, eapiData(data))
        val body = FormBody.Builder().add("params", payload).build()
        val cookie = credentials.readCookie()
        // 写操作传入 retryable = false，避免重复提交。
        val response = try {
            network.post(
                "${BASE_URL}/eapi${path.removePrefix("/api")}",
                body,
                neteaseHeaders(cookie),
                if (retryable) 2 else 0,
            )
        } catch (error: IOException) {
            throw NeteaseException("", networkFailure = true, cause = error)
        }
        checkHttpResponse(response)
        return decodeEapiResponse(response, path)
    }

    /**
     * Returns the raw response instead of a decoded body so callers can read Set-Cookie headers.
     * The csrf token comes from the cookie actually sent, whether the override or the stored one.
     * Every call passes 2 as the fourth argument.
     */
    private suspend fun postWeapi(
        path: String,
        data: String,
        cookieOverride: String? = null,
        extraHeaders: Map<String, String> = emptyMap(),
    ): NetworkResponse {
        val cookie = cookieOverride ?: credentials.readCookie()
        val payload = NeteaseCrypto.weapi(weapiData(data, cookie))
        val requestBody = FormBody.Builder()
            .add("params", payload.params)
            .add("encSecKey", payload.encSecKey)
            .build()
        val response = try {
            network.post(
                "$LOGIN_BASE_URL/weapi${path.removePrefix("/api")}",
                requestBody,
                neteaseHeaders(cookie, extraHeaders),
                2,
            )
        } catch (error: IOException) {
            throw NeteaseException("", networkFailure = true, cause = error)
        }
        checkHttpResponse(response)
        return response
    }

    /**
     * The order matters: HTTP 301 clears the session and reports expired auth, 429 reports rate
     * limiting, and any other status outside 200 to 299, including other redirects, becomes a
     * generic error carrying the status.
     */
    private fun checkHttpResponse(response: NetworkResponse) {
        if (response.code == 301) {
            markAuthExpired()
            throw NeteaseException("", authExpired = true, kind = NeteaseErrorKind.AUTH_EXPIRED)
        }
        if (response.code == 429) {
            throw NeteaseException(
                "请求过于频繁",
                kind = NeteaseErrorKind.RATE_LIMITED,
                httpCode = response.code,
            )
        }
        if (response.code !in 200..299) {
            throw NeteaseException("HTTP ${response.code}", httpCode = response.code)
        }
    }

    /**
     * A body starting with { or [ after trimming a BOM and whitespace is returned untouched.
     * Otherwise it is treated as ciphertext: even-length all-hex text is turned into bytes (e.g.
     * "0aFF" gives 0x0a, 0xff), and anything else uses the raw body bytes. Decryption errors are
     * reported as a protocol change tagged with the path.
     */
    private fun decodeEapiResponse(response: NetworkResponse, operation: String): String {
        val text = response.body.trimStart('\uFEFF', ' ', '\t', '\r', '\n')
        // 非 JSON 响应按 EAPI 密文处理，可能是十六进制文本或原始字节。
        if (!text.startsWith("{") && !text.startsWith("[")) {
            val raw = response.bodyBytes
            val bytes = if (text.isNotEmpty() && text.length % 2 == 0 &&
                text.all { it in "0123456789abcdefABCDEF" }
            ) {
                text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            } else {
                raw
            }
            return try {
                NeteaseCrypto.decryptEapi(bytes)
            } catch (error: GeneralSecurityException) {
                throw NeteaseException("$operation", kind = NeteaseErrorKind.PROTOCOL_CHANGED, cause = error)
            } catch (error: IllegalArgumentException) {
                throw NeteaseException("$operation", kind = NeteaseErrorKind.PROTOCOL_CHANGED, cause = error)
            }
        }
        return response.body
    }

    /**
     * The default User-Agent is used only when extraHeaders has none. extraHeaders are applied
     * after Referer and Origin and can replace them. The cookie is added last and only when it is
     * non-blank.
     */
    private fun neteaseHeaders(
        cookie: String?,
        extraHeaders: Map<String, String> = emptyMap(),
    ): Map<String, String> = buildMap {
        put("User-Agent", extraHeaders["User-Agent"] ?: NETEASE_USER_AGENT)
        put("Referer", "https://music.163.com/")
        put("Origin", "https://music.163.com")
        putAll(extraHeaders)
        if (!cookie.isNullOrBlank()) {
            put("Cookie", cookie)
        }
    }

    /**
     * The csrf token is merged in first and the client header second, both into the same top-level
     * JSON object.
     */
    private fun eapiData(raw: String): String =
        withRequestHeader(withCsrfToken(raw, credentials.readCookie()))

    private fun weapiData(raw: String, cookie: String?): String =
        withCsrfToken(raw, cookie)

    // EAPI 请求体附带客户端 header 字段。
    private fun withRequestHeader(raw: String): String {
        // Both helpers need the payload to be a JSON object; anything else is reported as a
        // protocol change.
        val item = try {
            json.parseToJsonElement(raw).jsonObject.toMutableMap()
        } catch (error: SerializationException) {
            throw NeteaseException("", kind = NeteaseErrorKind.PROTOCOL_CHANGED, cause = error)
        }
        // Any header key already in the payload is replaced. osver falls back to an empty string
        // when the platform gives no release.
        item["header"] = JsonObject(
            mapOf(
                "os" to JsonPrimitive("android"),
                "appver" to JsonPrimitive("0.1.0"),
                "osver" to JsonPrimitive(Build.VERSION.RELEASE ?: ""),
            ),
        )
        return JsonObject(item).toString()
    }

    /**
     * Takes the value after the first '=' of the first __csrf or csrf_token cookie. Example:
     * "MUSIC_U=x; __csrf=abc" gives abc. Any csrf_token already in the payload, such as the one in
     * resolve, is overwritten.
     */
    private fun withCsrfToken(raw: String, cookie: String?): String {
        val token = cookie?.split(';')?.asSequence()?.map { it.trim() }
            ?.firstOrNull { it.startsWith("__csrf=") || it.startsWith("csrf_token=") }
            ?.substringAfter('=').orEmpty()
        val item = try {
            json.parseToJsonElement(raw).jsonObject.toMutableMap()
        } catch (error: SerializationException) {
            throw NeteaseException("", kind = NeteaseErrorKind.PROTOCOL_CHANGED, cause = error)
        }
        item["csrf_token"] = JsonPrimitive(token)
        return JsonObject(item).toString()
    }

    /**
     * Returns the checked root so callers such as createPlaylist can read fields from the write
     * reply.
     */
    private fun requireCodeOk(body: String): JsonObject {
        val root = responseObject(body, "write")
        val code = root["code"]?.jsonPrimitive?.intOrNull ?: protocolChanged("write.code")
        if (code != 200) {
            if (code == 301) markAuthExpired()
            throw NeteaseException(
                "$code",
                authExpired = code == 301,
                kind = if (code == 301) NeteaseErrorKind.AUTH_EXPIRED else NeteaseErrorKind.SERVER_REJECTED,
            )
        }
        return root
    }

    /**
     * Called before the exception is thrown, so the cookie, the cache and authState are reset even
     * if the caller catches the error.
     */
    private fun markAuthExpired() {
        credentials.clear()
        profile = null
        mutableAuth.value = AuthState.Expired
    }

    /**
     * The search reply is read with the long field names first (duration, artists, album), while
     * detail and playlist songs prefer the short names.
     */
    private fun parseSearchSong(element: JsonElement): NeteaseSearchSongDto {
        val item = element.jsonObject
        return NeteaseSearchSongDto(
            item.requiredString("id", "search.track.id"),
            item.requiredString("name", "search.track.name"),
            item.requiredDuration("duration", "dt", "search.track.duration"),
            item.requiredArtists("search.track.artists", "artists", "ar"),
            item.parseAlbum("search.track", "album", "al"),
        )
    }

    private fun parseSongDetail(element: JsonElement): NeteaseSongDetailDto {
        val item = element.jsonObject
        val id = item.requiredString("id", "track.id")
        val name = item.requiredString("name", "track.name")
        val duration = item.requiredDuration("dt", "duration", "track.duration")
        val artists = item.requiredArtists("track.artists", "ar", "artists")
        // 标记为单曲时允许专辑元数据缺失。
        val allowMissingMetadata = item["t"]?.jsonPrimitive?.intOrNull == 1 ||
            item["single"]?.jsonPrimitive?.intOrNull == 1
        val album = item.parseAlbum("track", "al", "album", allowMissingMetadata)
        return NeteaseSongDetailDto(id, name, duration, artists, album)
    }

    private fun parsePlaylistSong(element: JsonElement): NeteasePlaylistSongDto {
        val item = element.jsonObject
        return NeteasePlaylistSongDto(
            item.requiredString("id", "playlist.track.id"),
            item.requiredString("name", "playlist.track.name"),
            item.requiredDuration("dt", "duration", "playlist.track.duration"),
            item.requiredArtists("playlist.track.artists", "ar", "artists"),
            item.parseAlbum("playlist.track", "al", "album"),
        )
    }

    /**
     * A missing, non-primitive, JSON null or blank value fails with the given operation name.
     */
    private fun JsonObject.requiredString(field: String, operation: String): String =
        (this[field] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: protocolChanged(operation)

    /**
     * longOrNull parses the primitive's text, so both 240000 and "240000" are accepted.
     */
    private fun JsonObject.requiredLong(field: String, operation: String): Long =
        (this[field] as? JsonPrimitive)?.longOrNull ?: protocolChanged(operation)

    /**
     * The field is chosen by presence, not by validity. If the preferred field exists but holds
     * null, parsing fails instead of falling back to the other field.
     */
    private fun JsonObject.requiredDuration(
        preferredField: String,
        fallbackField: String,
        operation: String,
    ): Long {
        val field = when {
            containsKey(preferredField) -> preferredField
            containsKey(fallbackField) -> fallbackField
            else -> protocolChanged(operation)
        }
        return requiredLong(field, operation)
    }

    private fun JsonObject.requiredArtists(
        operation: String,
        preferredField: String,
        fallbackField: String,
    ): List<NeteaseArtistDto> {
        // 不同接口把歌手放在不同字段；必须命中当前已知协议，避免误接收无关字段。
        val field = when {
            containsKey(preferredField) -> preferredField
            containsKey(fallbackField) -> fallbackField
            else -> protocolChanged(operation)
        }
        // Each artist must be an object with a non-blank name, and its id is optional. A bad
        // element reports its index, e.g. track.artists[2].
        val artists = this[field] as? JsonArray ?: protocolChanged(operation)
        return artists.mapIndexed { index, element ->
            val artist = element as? JsonObject ?: protocolChanged("$operation[$index]")
            NeteaseArtistDto(
                (artist["id"] as? JsonPrimitive)?.contentOrNull,
                artist.requiredString("name", "$operation.artist.name"),
            )
        }
    }

    /**
     * No album field or a JSON null album gives null, and a non-object album is a protocol change.
     * An album with both id and name is returned. Otherwise it is null when missing metadata is
     * allowed and a protocol change when not. The cover comes from picUrl, then picUrl_str.
     */
    private fun JsonObject.parseAlbum(
        operation: String,
        preferredField: String,
        fallbackField: String,
        allowMissingMetadata: Boolean = false,
    ): NeteaseAlbumDto? {
        // 不同歌曲接口有的包含专辑，有的不包含；包含专辑时需有 ID 与名称，除非允许缺失。
        val albumField = when {
            containsKey(preferredField) -> preferredField
            containsKey(fallbackField) -> fallbackField
            else -> return null
        }
        val albumElement = this[albumField]
        if (albumElement is JsonNull) {
            return null
        }
        val album = albumElement as? JsonObject ?: protocolChanged("$operation.album")
        val coverImageUrl = (album["picUrl"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: (album["picUrl_str"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        val normalizedCover = coverImageUrl?.normalizeRemoteUrl()
        val albumId = (album["id"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        val albumName = (album["name"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        if (albumId != null && albumName != null) {
            return NeteaseAlbumDto(albumId, albumName, normalizedCover)
        }
        if (!allowMissingMetadata) {
            protocolChanged("$operation.album.name")
        }
        return null
    }

    private fun String.normalizeRemoteUrl(): String =
        if (startsWith("http://")) "https://${removePrefix("http://")}" else this

    /**
     * Every reply through here must carry a numeric code. 301 ends the session through
     * markAuthExpired, and any other non-200 code is reported as rejected, e.g. "search (400)".
     */
    private fun responseObject(body: String, operation: String): JsonObject {
        val root = parseObject(body, operation)
        val code = root["code"]?.jsonPrimitive?.intOrNull ?: protocolChanged("$operation.code")
        if (code == 301) {
            markAuthExpired()
            throw NeteaseException("", authExpired = true, kind = NeteaseErrorKind.AUTH_EXPIRED)
        }
        if (code != 200) {
            throw NeteaseException("$operation ($code)", kind = NeteaseErrorKind.SERVER_REJECTED)
        }
        return root
    }

    /**
     * Unparseable text and a root that is not a JSON object, such as an array, are both reported
     * as a protocol change tagged with the operation.
     */
    private fun parseObject(body: String, operation: String): JsonObject = try {
        json.parseToJsonElement(body).jsonObject
    } catch (error: SerializationException) {
        throw NeteaseException("$operation", kind = NeteaseErrorKind.PROTOCOL_CHANGED, cause = error)
    } catch (error: IllegalArgumentException) {
        throw NeteaseException("$operation", kind = NeteaseErrorKind.PROTOCOL_CHANGED, cause = error)
    } catch (error: IllegalStateException) {
        throw NeteaseException("$operation", kind = NeteaseErrorKind.PROTOCOL_CHANGED, cause = error)
    }

    /**
     * Returns Nothing, so it can sit on the right side of an elvis in place of a missing field.
     */
    private fun protocolChanged(operation: String): Nothing {
        throw NeteaseException("$operation", kind = NeteaseErrorKind.PROTOCOL_CHANGED)
    }

    /**
     * Without a chain id these are the headers for the key request. With one, the login method and
     * chain id headers are added for polling.
     */
    private fun webQrHeaders(chainId: String? = null): Map<String, String> = buildMap {
        put("User-Agent", WEB_QR_USER_AGENT)
        put("Referer", "https://music.163.com/")
        put("Origin", "https://music.163.com")
        put("X-os", "web")
        put("X-channelSource", "undefined")
        put("Nm-GCore-Status", "1")
        if (chainId != null) {
            put("X-loginMethod", "QrCode")
            put("x-login-chain-id", chainId)
        }
    }

    /**
     * Builds the text encoded into the QR image, carrying the unikey and the context's chain id.
     */
    private fun buildWebQrUrl(key: String, chainId: String): String =
        "https://music.163.com/st/platform/scanlogin?codekey=$key&chainId=$chainId&hdw_device=web&hdw_appid=web&hitExp=1"

    // 按名称合并 Cookie，后出现的同名值覆盖先前的值。
    private fun mergeCookieHeader(
        current: String?,
        setCookies: List<String>,
        bodyCookie: String? = null,
    ): String {
        val merged = linkedMapOf<String, String>()
        // Keeps only the name=value part before the first ';' and skips pieces with no name before
        // '='. Example: current "a=1; b=2" with Set-Cookie "b=3; Path=/" gives "a=1; b=3", since b
        // keeps its first position but takes the later value.
        fun add(raw: String) {
            val value = raw.substringBefore(';').trim()
            val separator = value.indexOf('=')
            if (separator > 0) merged[value.substring(0, separator)] = value
        }
        (current ?: "").split(';').forEach(::add)
        setCookies.forEach(::add)
        (bodyCookie ?: "").split(';').forEach(::add)
        return merged.values.joinToString("; ")
    }

    /**
     * A missing or JSON null cookie field gives null, so mergeCookieHeader then adds nothing from
     * the body.
     */
    private fun JsonObject.cookieValue(): String? {
        val value = this["cookie"]
        return if (value == null || value is JsonNull) {
            null
        } else {
            value.jsonPrimitive.contentOrNull
        }
    }

    /**
     * The cookie must be present with a non-blank value, so "MUSIC_U=" alone does not count.
     */
    private fun String.containsCookie(name: String): Boolean = split(';').any { part ->
        val value = part.trim()
        value.startsWith("$name=") && value.substringAfter('=').isNotBlank()
    }

    /**
     * A foreign source fails through check, a non-numeric id through require. The numeric id is
     * what lets callers interpolate it unquoted into JSON payloads.
     */
    private fun requireNeteaseTrack(track: Track) {
        check(track.key.sourceId == sourceId) { "track belongs to another source" }
        require(track.key.itemId.toLongOrNull() != null) { "" }
    }

    private fun requireNeteasePlaylist(playlist: Playlist) {
        check(playlist.key.sourceId == sourceId) { "playlist belongs to another source" }
        require(playlist.key.itemId.toLongOrNull() != null) { "" }
    }

    /**
     * Starts at the preferred entry and continues through the entries declared before it, in
     * reverse declaration order. Example: with entries A, B, C and preferred B, the list is B then
     * A. The preferred entry itself is always first.
     */
    private fun fallbackQualities(preferred: QualityOption): List<QualityOption> =
        QualityOption.entries.reversed().dropWhile { it != preferred }

    /**
     * Matching ignores case. Two wire names map to LOSSLESS, and any unknown level is reported as
     * a protocol change.
     */
    private fun qualityFor(value: String): QualityOption = when (value.lowercase(Locale.ROOT)) {
        "standard" -> QualityOption.STANDARD
        "higher" -> QualityOption.HIGHER
        "exhigh" -> QualityOption.EXHIGH
        "lossless", "jymaster" -> QualityOption.LOSSLESS
        "hires" -> QualityOption.HIRES
        else -> protocolChanged("playback.level")
    }

    /**
     * Produces a JSON string literal with escapes, e.g. a"b becomes "a\"b", so user text cannot
     * break the payload.
     */
    private fun quote(value: String): String = json.encodeToString(value)

    /**
     * trimIndent removes the shared indentation and the leading and trailing blank lines of the
     * raw string template.
     */
    private fun buildJson(value: String): String = value.trimIndent()

    companion object {
        private const val BASE_URL = "https://interface3.music.163.com"
        private const val LOGIN_BASE_URL = "https://music.163.com"
        // Non-numeric on purpose in effect: it can never match a real numeric id, and
        // requireNeteasePlaylist rejects it, which routes it only through the liked-track paths.
        private const val LIKED_PLAYLIST_ID = "liked"
        private const val NETEASE_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120.0 " +
                "Mobile Safari/537.36"
        private const val WEB_QR_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:152.0) Gecko/20100101 " +
                "Firefox/152.0"
    }

}
