/*
 * Contract for pushing SystemNowPlayingState out and clearing it; by default there is no
 * unsupported reason and no notification provider.
 */
package com.ralmetix.cloudplayer.core.player

import androidx.media3.session.MediaNotification

interface SystemNowPlayingPublisher {
    val id: String
    val isSupported: Boolean
    val unsupportedReason: String? get() = null
    val mediaNotificationProvider: MediaNotification.Provider? get() = null

    fun publish(state: SystemNowPlayingState)

    fun clear()
}
