package com.ralmetix.cloudplayer.core.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * The app's HTTP client on OkHttp. A request that gets no answer throws [IOException]; any answer,
 * whatever its status, comes back as a [NetworkResponse].
 *
 * When the system property [ENDPOINT_PROPERTY] holds a base URL, requests for NetEase's hosts go
 * to that endpoint instead, keeping their path, query, headers and cookies; unset, they go to
 * NetEase as written.
 */
class NetworkClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
) {
    suspend fun get(url: String, headers: Map<String, String>): NetworkResponse =
        execute(request(url, headers).get().build(), 0)

    /** Posts [body]; a request that gets no answer is sent again up to [retries] more times. */
    suspend fun post(
        url: String,
        body: RequestBody,
        headers: Map<String, String>,
        retries: Int,
    ): NetworkResponse = execute(request(url, headers).post(body).build(), retries)

    private fun request(url: String, headers: Map<String, String>): Request.Builder {
        val target = url.toHttpUrlOrNull() ?: throw IOException("invalid url: $url")
        return Request.Builder().url(redirected(target)).apply {
            headers.forEach { (name, value) -> header(name, value) }
        }
    }

    private suspend fun execute(request: Request, retries: Int): NetworkResponse =
        runInterruptible(Dispatchers.IO) {
            var attempt = 0
            var response: NetworkResponse? = null
            while (response == null) {
                response = try {
                    call(request)
                } catch (error: IOException) {
                    if (attempt++ >= retries) throw error
                    null
                }
            }
            response
        }

    private fun call(request: Request): NetworkResponse =
        client.newCall(request).execute().use { response ->
            val bytes = response.body?.bytes() ?: ByteArray(0)
            NetworkResponse(
                code = response.code,
                body = String(bytes, response.body?.contentType()?.charset() ?: Charsets.UTF_8),
                bodyBytes = bytes,
                setCookies = response.headers("Set-Cookie"),
            )
        }

    // Points a request for a NetEase host at the configured endpoint, keeping path and query.
    private fun redirected(url: HttpUrl): HttpUrl {
        val endpoint = System.getProperty(ENDPOINT_PROPERTY)?.takeIf { it.isNotBlank() }
            ?.toHttpUrlOrNull() ?: return url
        val host = url.host.lowercase()
        if (NETEASE_HOSTS.none { host == it || host.endsWith(".$it") }) return url
        return url.newBuilder()
            .scheme(endpoint.scheme)
            .host(endpoint.host)
            .port(endpoint.port)
            .encodedPath(endpoint.encodedPath.trimEnd('/') + url.encodedPath)
            .build()
    }

    companion object {
        /** System property naming the base URL that NetEase's requests go to instead. */
        const val ENDPOINT_PROPERTY = "cloudplayer.netease.endpoint"
        private val NETEASE_HOSTS = listOf("music.163.com", "music.126.net")
    }
}
