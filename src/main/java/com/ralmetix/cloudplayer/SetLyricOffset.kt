/*
 * Persists the lyric offset in milliseconds through the app's settings store.
 */
package com.ralmetix.cloudplayer

private suspend fun setLyricOffset(
    app: CloudPlayerApplication,
    offset: Long,
) {
    app.settings.setLyricOffsetMs(offset)
}
