/*
 * Basic identity of a signed-in user; the avatar URL may be absent.
 */
package com.ralmetix.cloudplayer.core.domain

data class AccountProfile(
    val userId: String,
    val nickname: String,
    val avatarUrl: String?,
)
