/*
 * Maps three song DTO types onto the domain Track using the same logic, and scopes every key to
 * the given sourceId. Artist keys are built from the song id and the artist's list position,
 * because only each artist's name is read. Album keys reuse the album's own id.
 */
package com.ralmetix.cloudplayer.source.netease

import com.ralmetix.cloudplayer.core.domain.Album
import com.ralmetix.cloudplayer.core.domain.Artist
import com.ralmetix.cloudplayer.core.domain.MediaKey
import com.ralmetix.cloudplayer.core.domain.SourceId
import com.ralmetix.cloudplayer.core.domain.Track

/**
 * Song id 42 with two artists yields the artist keys 42:artist:0 and 42:artist:1. A null album
 * leaves both album and artworkUrl null.
 */
fun NeteaseSearchSongDto.toTrack(sourceId: String): Track = Track(
    key = MediaKey(SourceId(sourceId), id),
    title = title,
    artists = artists.mapIndexed { index, artist ->
        Artist(MediaKey(SourceId(sourceId), "$id:artist:$index"), artist.name)
    },
    album = album?.let { Album(MediaKey(SourceId(sourceId), it.id), it.name, it.artworkUrl) },
    durationMs = durationMs,
    artworkUrl = album?.artworkUrl,
)

/**
 * Mirrors the search mapping, so one song id gets the same keys either way.
 */
fun NeteaseSongDetailDto.toTrack(sourceId: String): Track = Track(
    key = MediaKey(SourceId(sourceId), id),
    title = title,
    artists = artists.mapIndexed { index, artist ->
        Artist(MediaKey(SourceId(sourceId), "$id:artist:$index"), artist.name)
    },
    album = album?.let { Album(MediaKey(SourceId(sourceId), it.id), it.name, it.artworkUrl) },
    durationMs = durationMs,
    artworkUrl = album?.artworkUrl,
)

/**
 * The three mappings are duplicates, so a rule change has to be made in all three.
 */
fun NeteasePlaylistSongDto.toTrack(sourceId: String): Track = Track(
    key = MediaKey(SourceId(sourceId), id),
    title = title,
    artists = artists.mapIndexed { index, artist ->
        Artist(MediaKey(SourceId(sourceId), "$id:artist:$index"), artist.name)
    },
    album = album?.let { Album(MediaKey(SourceId(sourceId), it.id), it.name, it.artworkUrl) },
    durationMs = durationMs,
    artworkUrl = album?.artworkUrl,
)
