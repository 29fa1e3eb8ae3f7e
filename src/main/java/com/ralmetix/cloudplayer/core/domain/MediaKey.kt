/*
 * Identifies an item as a source id plus item id, written as "source:item".
 */
package com.ralmetix.cloudplayer.core.domain

data class MediaKey(
    val sourceId: SourceId,
    val itemId: String
) {
    override fun toString(): String = "${sourceId.value}:$itemId"

    companion object {
        fun parse(value: String): MediaKey {
            // Splits at the first colon, so "a:b:c" gives source "a" and item "b:c".
            val separator = value.indexOf(':')

            // Rejects a missing colon, an empty source or an empty item, as in ":x" or "a:".
            require(separator > 0 && separator < value.lastIndex) { "Invalid media key" }

            return MediaKey(
                sourceId = SourceId(value.substring(0, separator)),
                itemId = value.substring(separator + 1)
            )
        }
    }
}
