/*
 * Wraps a source identifier string as its own inline type.
 */
package com.ralmetix.cloudplayer.core.domain

@JvmInline
value class SourceId(val value: String)
