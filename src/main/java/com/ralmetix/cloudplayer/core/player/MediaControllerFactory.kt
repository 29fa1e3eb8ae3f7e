/*
 * Builds a MediaController for the session that CloudPlayerService exposes and returns it as a
 * future, so callers must wait for the future to complete before sending commands.
 */
package com.ralmetix.cloudplayer.core.player

import android.content.ComponentName
import android.content.Context
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture

object MediaControllerFactory {
    fun connect(context: Context): ListenableFuture<MediaController> {
        val token = SessionToken(
            context,
            ComponentName(context, CloudPlayerService::class.java),
        )
        return MediaController.Builder(context, token).buildAsync()
    }
}
