package com.ralmetix.cloudplayer.source.netease

/**
 * A failed NetEase call. authExpired marks a rejected cookie (code 301), networkFailure a request
 * that never got an answer, and credentialsAccepted a sign-in whose cookie was kept although the
 * profile could not be read afterwards.
 */
class NeteaseException(
    message: String,
    val authExpired: Boolean = false,
    val networkFailure: Boolean = false,
    val kind: NeteaseErrorKind = NeteaseErrorKind.UNKNOWN,
    val httpCode: Int? = null,
    val credentialsAccepted: Boolean = false,
    cause: Throwable? = null,
) : Exception(message, cause)
