/*
 * Sealed set of source failure kinds, so a `when` over a SourceError can cover every case without
 * an else branch.
 */
package com.ralmetix.cloudplayer.core.domain

sealed interface SourceError {
    data object NetworkUnavailable : SourceError
    data object Timeout : SourceError
    /**
     * A null retryAfterMs carries no wait time.
     */
    data class RateLimited(val retryAfterMs: Long?) : SourceError
    data object AuthExpired : SourceError
    data object PermissionDenied : SourceError
    data object UrlExpired : SourceError
    /**
     * The operation string names the affected call.
     */
    data class ProtocolChanged(val operation: String) : SourceError
    data object Restricted : SourceError
    data object PreviewOnly : SourceError
    data object Storage : SourceError
    data object Decoder : SourceError
    data class Download(val message: String) : SourceError
    /**
     * Carries the operation name and, optionally, the underlying throwable.
     */
    data class Unknown(val operation: String, val cause: Throwable? = null) : SourceError
    data object Permission : SourceError
}
