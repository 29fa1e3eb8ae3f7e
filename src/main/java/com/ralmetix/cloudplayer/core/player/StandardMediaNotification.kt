/*
 * Provides the standard media notification through Media3's default provider, with a fixed channel
 * and notification id. Publish and clear do nothing, so the only effect of this publisher is the
 * provider it exposes.
 */
package com.ralmetix.cloudplayer.core.player

import android.content.Context
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaNotification
import com.ralmetix.cloudplayer.R

class StandardMediaNotification(context: Context) : SystemNowPlayingPublisher {
    override val id: String = "standard-media-notification"
    override val isSupported: Boolean = true
    /**
     * Built once at construction from the given context; the channel name comes from a string
     * resource.
     */
    override val mediaNotificationProvider: MediaNotification.Provider =
        DefaultMediaNotificationProvider.Builder(context)
            .setChannelId("serein_music_playback")
            .setChannelName(R.string.serein_playback_channel_name)
            .setNotificationId(NOTIFICATION_ID)
            .build()

    override fun publish(state: SystemNowPlayingState) = Unit

    override fun clear() = Unit

    private companion object {
        const val NOTIFICATION_ID = 1101
    }
}
