/*
 * One slice of paged results with a more flag and the next offset.
 */
package com.ralmetix.cloudplayer.core.domain

data class Page<T>(
    val items: List<T>,
    val hasMore: Boolean,
    val nextOffset: Int
)
