/*
 * Always unsupported, so its reason string only surfaces through the registry's availability list.
 */
package com.ralmetix.cloudplayer.core.player

class VivoAtomicIslandPublisher : UnsupportedSystemNowPlayingPublisher(
    id = "vivo-atomic-island",
    unsupportedReason = "预留能力边界，尚无公开 SDK 和设备验收",
)
