package com.ralmetix.cloudplayer.core.player

/**
 * Declares no members of its own; the base class gets only this id and reason.
 */
class OppoFluidCloudPublisher :
    UnsupportedSystemNowPlayingPublisher(
        id = "oppo-fluid-cloud",
        unsupportedReason = "预留能力边界，尚无公开 SDK 和设备验收",
    )
