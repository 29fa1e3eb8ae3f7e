package com.ralmetix.cloudplayer.feature.music

// Shared function that maps every list item to null.
object MusicItemsNullKey : (Any?) -> Nothing? {
    /**
     * Nothing? holds only null, so null is the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
