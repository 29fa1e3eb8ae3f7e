/*
 * Picks one publisher once, at construction, from an ordered list and routes every publish and
 * clear call to it, while availability reports on each listed publisher.
 */
package com.ralmetix.cloudplayer.core.player

import android.content.Context
import androidx.media3.session.MediaNotification

class SystemNowPlayingPublisherRegistry(context: Context) {
    private val standard = StandardMediaNotification(context)
    /**
     * Order sets priority because the first supported entry wins, and standard sits last as well
     * as being the fallback.
     */
    private val publishers: List<SystemNowPlayingPublisher> = listOf(
        AndroidLiveUpdatesPublisher(),
        XiaomiSuperIslandPublisher(),
        HonorMagicCapsulePublisher(),
        VivoAtomicIslandPublisher(),
        OppoFluidCloudPublisher(),
        standard,
    )
    val active: SystemNowPlayingPublisher =
        SystemNowPlayingPublisherSelector.select(publishers, standard)
    /**
     * Always taken from standard, even when another publisher is active.
     */
    val notificationProvider: MediaNotification.Provider = standard.mediaNotificationProvider

    fun publish(state: SystemNowPlayingState) = active.publish(state)

    fun clear() = active.clear()

    fun availability(): List<SystemNowPlayingAvailability> = publishers.map {
        SystemNowPlayingAvailability(
            it.id,
            it.isSupported,
            it.unsupportedReason,
        )
    }
}
