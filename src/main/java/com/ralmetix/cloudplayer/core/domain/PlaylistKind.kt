package com.ralmetix.cloudplayer.core.domain

/**
 * LIKED is the account's liked-songs playlist, which can't be renamed, deleted or edited by hand.
 */
enum class PlaylistKind { LIKED, CREATED }
