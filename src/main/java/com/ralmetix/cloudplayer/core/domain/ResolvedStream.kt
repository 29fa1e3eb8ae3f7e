/*
 * Describes a resolved playable URL for a media key, with optional headers, expiry, quality and
 * preview flag.
 */
package com.ralmetix.cloudplayer.core.domain

data class ResolvedStream(
    val mediaKey: MediaKey,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val expiresAtEpochMs: Long? = null,
    val actualQuality: QualityOption,
    val isPreview: Boolean = false,
)
