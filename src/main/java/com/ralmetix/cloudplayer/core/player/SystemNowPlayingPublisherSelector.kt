/*
 * Returns the first supported publisher in list order, or the fallback when the list is empty or
 * none is supported.
 */
package com.ralmetix.cloudplayer.core.player

object SystemNowPlayingPublisherSelector {
    fun select(
        publishers: List<SystemNowPlayingPublisher>,
        fallback: SystemNowPlayingPublisher,
    ): SystemNowPlayingPublisher = publishers.firstOrNull { it.isSupported } ?: fallback
}
