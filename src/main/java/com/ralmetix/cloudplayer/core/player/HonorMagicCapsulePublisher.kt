/*
 * Subclasses UnsupportedSystemNowPlayingPublisher with nothing but a fixed id and reason.
 */
package com.ralmetix.cloudplayer.core.player

class HonorMagicCapsulePublisher :
    UnsupportedSystemNowPlayingPublisher(
        id = "honor-magic-capsule",
        unsupportedReason = "需要荣耀公开 SDK、AppId、白名单和审核权限",
    )
