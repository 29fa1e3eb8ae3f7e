/*
 * Key function that returns null for any item, whatever its value.
 */
package com.ralmetix.cloudplayer.feature.account

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
