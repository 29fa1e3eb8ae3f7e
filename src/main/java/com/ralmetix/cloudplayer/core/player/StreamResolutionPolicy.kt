/*
 * Calls the supplied resolver at most twice and returns the second result when a refresh happens;
 * the clock can be passed in.
 */
package com.ralmetix.cloudplayer.core.player

import com.ralmetix.cloudplayer.core.domain.ResolvedStream

/**
 * Resolves a fresh URL when the current one expires within the refresh margin.
 * Preview fragments are rejected.
 */
internal object StreamResolutionPolicy {
    const val URL_REFRESH_MARGIN_MS: Long = 60_000

    suspend fun resolve(
        resolver: suspend () -> ResolvedStream,
        refreshNearExpiry: Boolean,
        nowEpochMs: () -> Long = System::currentTimeMillis,
    ): ResolvedStream {
        val initial = resolver()
        val refreshed = initial
            .takeIf {
                // With now at 1,000,000 ms, an expiry at 1,050,000 falls within 1,060,000 and
                // triggers a refresh; a null expiry never does.
                refreshNearExpiry && (
                    it.expiresAtEpochMs?.let { expiresAt ->
                        expiresAt <= nowEpochMs() + URL_REFRESH_MARGIN_MS
                    } ?: false
                    )
            }
            ?.let { resolver() }
            ?: initial
        // The check runs on the returned stream, so a refreshed stream that is a preview also
        // throws.
        check(!refreshed.isPreview) { "试听片段不能播放" }
        return refreshed
    }
}
