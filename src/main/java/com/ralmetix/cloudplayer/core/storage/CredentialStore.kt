/*
 * Declares storage for one cookie string, which can be read (or null), written and cleared.
 */
package com.ralmetix.cloudplayer.core.storage

interface CredentialStore {
    fun readCookie(): String?

    fun writeCookie(cookie: String)

    fun clear()
}
