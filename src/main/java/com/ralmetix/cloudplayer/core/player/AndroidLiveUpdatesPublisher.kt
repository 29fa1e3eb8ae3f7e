/*
 * Subclasses UnsupportedSystemNowPlayingPublisher, supplying only a fixed id and reason text.
 */
package com.ralmetix.cloudplayer.core.player

class AndroidLiveUpdatesPublisher :
    UnsupportedSystemNowPlayingPublisher(
        id = "android-live-updates",
        unsupportedReason = "等待符合音乐场景的官方 Live Updates 资格和公开 API",
    )
