package com.ralmetix.cloudplayer.core.network

/**
 * One HTTP answer: the status code, the body as text and as bytes, and the raw Set-Cookie values.
 */
class NetworkResponse(
    val code: Int,
    val body: String,
    val bodyBytes: ByteArray,
    val setCookies: List<String>,
)
