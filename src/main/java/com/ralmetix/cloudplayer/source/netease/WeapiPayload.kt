/*
 * Pairs the params and encSecKey strings so they move as one value.
 */
package com.ralmetix.cloudplayer.source.netease

data class WeapiPayload(val params: String, val encSecKey: String)
