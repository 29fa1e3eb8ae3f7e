package com.ralmetix.cloudplayer.core.domain

/**
 * Outcome of a step that can fail with a message for the user, such as a download.
 */
sealed interface DataResult<out T> {
    data class Success<out T>(val value: T) : DataResult<T>

    data class Failure(val error: SourceError.Download) : DataResult<Nothing>
}
