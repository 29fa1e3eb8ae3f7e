package com.ralmetix.cloudplayer.source.local

import com.ralmetix.cloudplayer.core.domain.PlaylistItem

/** Sorts playlist items by their position. */
class PlaylistItemPositionComparator : Comparator<PlaylistItem> {
    /**
     * Ascending by position; items with equal positions compare as equal.
     */
    override fun compare(a: PlaylistItem, b: PlaylistItem) =
        a.position.compareTo(b.position)
}
