/*
 * Outcomes of polling a QR login: waiting, scanned but awaiting confirmation, expired, or
 * succeeded with a profile.
 */
package com.ralmetix.cloudplayer.core.domain

sealed interface QrLoginPoll {
    data object Waiting : QrLoginPoll
    data object ScannedWaitingConfirmation : QrLoginPoll
    data object Expired : QrLoginPoll
    data class Succeeded(
        val profile: AccountProfile,
    ) : QrLoginPoll
}
