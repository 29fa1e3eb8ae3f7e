/*
 * Converts Room entities to and from domain models for tracks and playlists. Artists are stored as
 * one string joined by ARTIST_SEPARATOR. Artist and album keys are not stored; they are rebuilt
 * from the track's sourceId and itemId on every read. toEntity stamps updatedAtEpochMs with the
 * current time unless now is given.
 */
package com.ralmetix.cloudplayer.core.storage

import com.ralmetix.cloudplayer.core.domain.Album
import com.ralmetix.cloudplayer.core.domain.Artist
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.Playlist
import com.ralmetix.cloudplayer.core.domain.SourceId
import com.ralmetix.cloudplayer.core.domain.Track

/**
 * Blank names are dropped before indexing, so stored names A, blank, B come back as keys ending
 * ":artist:0" and ":artist:1".
 */
fun TrackEntity.toDomain(): Track = Track(
    key = MediaKey(SourceId(sourceId), itemId),
    title = title,
    artists = artistNames.split(ARTIST_SEPARATOR)
        .filter { it.isNotBlank() }
        .mapIndexed { index, name ->
            Artist(MediaKey(SourceId(sourceId), "$itemId:artist:$index"), name)
        },
    album = albumName?.let {
        // An album exists only when albumName is non-null, and it takes the track's artworkUrl.
        Album(MediaKey(SourceId(sourceId), "$itemId:album"), it, artworkUrl)
    },
    durationMs = durationMs,
    artworkUrl = artworkUrl,
    localUri = localUri,
    folderPath = folderPath,
)

fun Track.toEntity(now: Long = System.currentTimeMillis()) = TrackEntity(
    sourceId = key.sourceId.value,
    itemId = key.itemId,
    title = title,
    artistNames = artists.joinToString(ARTIST_SEPARATOR) { it.name },
    albumName = album?.name,
    artworkUrl = artworkUrl,
    durationMs = durationMs,
    localUri = localUri,
    folderPath = folderPath,
    updatedAtEpochMs = now,
)

fun PlaylistEntity.toDomain(): Playlist = Playlist(
    key = MediaKey(SourceId(sourceId), itemId),
    name = name,
    ownerName = ownerName,
    artworkUrl = artworkUrl,
    trackCount = trackCount,
    isLocal = isLocal,
    position = position,
)

fun Playlist.toEntity(now: Long = System.currentTimeMillis()) = PlaylistEntity(
    sourceId = key.sourceId.value,
    itemId = key.itemId,
    name = name,
    ownerName = ownerName,
    artworkUrl = artworkUrl,
    trackCount = trackCount,
    isLocal = isLocal,
    position = position,
    updatedAtEpochMs = now,
)

/**
 * Both mappers depend on this value, so changing it splits already stored rows differently.
 */
internal const val ARTIST_SEPARATOR = "\u001F"
