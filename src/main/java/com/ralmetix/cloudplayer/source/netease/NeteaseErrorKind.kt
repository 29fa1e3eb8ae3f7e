/*
 * Lists the kinds a Netease error can be sorted into.
 */
package com.ralmetix.cloudplayer.source.netease

enum class NeteaseErrorKind {
    NETWORK, RATE_LIMITED, AUTH_EXPIRED, SERVER_REJECTED, PROTOCOL_CHANGED, UNKNOWN,
}
