/*
 * Closed set of login states; only LoggedIn carries user data, and its nickname and avatar may be
 * null.
 */
package com.ralmetix.cloudplayer.core.domain

sealed interface AuthState {
    data object LoggedOut : AuthState
    data object Validating : AuthState
    data class LoggedIn(
        val userId: String,
        val nickname: String?,
        val avatarUrl: String?,
    ) : AuthState
    data object Expired : AuthState
    data object NetworkUnknown : AuthState
}
