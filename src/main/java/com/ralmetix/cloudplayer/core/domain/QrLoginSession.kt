/*
 * Holds a QR login key, its image bytes, its creation time and an optional URL.
 */
package com.ralmetix.cloudplayer.core.domain

data class QrLoginSession(
    val key: String,
    val imageBytes: ByteArray,
    val createdAtEpochMs: Long,
    val qrUrl: String? = null,
)
