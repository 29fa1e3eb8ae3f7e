/*
 * Maps a list index to key(items[index]), so item-based keys accept indices.
 */
package com.ralmetix.cloudplayer.feature.account

internal class ItemKeyAdapter(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
