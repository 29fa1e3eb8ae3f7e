/*
 * Always unsupported, so selection passes over it and it only shows up in availability reports.
 */
package com.ralmetix.cloudplayer.core.player

class XiaomiSuperIslandPublisher : UnsupportedSystemNowPlayingPublisher(
    id = "xiaomi-super-island",
    unsupportedReason = "需要小米公开 SDK、AppId、白名单和审核权限",
)
