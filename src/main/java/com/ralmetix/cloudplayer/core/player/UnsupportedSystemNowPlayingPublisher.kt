/*
 * Base for publishers that are never supported: support is fixed at false, publish and clear do
 * nothing, and subclasses cannot override any of this.
 */
package com.ralmetix.cloudplayer.core.player

abstract class UnsupportedSystemNowPlayingPublisher(
    final override val id: String,
    final override val unsupportedReason: String,
) : SystemNowPlayingPublisher {
    final override val isSupported: Boolean = false
    final override fun publish(state: SystemNowPlayingState) = Unit
    final override fun clear() = Unit
}
