package com.ralmetix.cloudplayer.feature.music

// Shared function that maps every list item to null.
object MusicItemsNullKey : (Any?) -> Void? {
    /**
     * Void? has no instances, so null is the only possible result.
     */
    override fun invoke(it: Any?): Void? = null
}
