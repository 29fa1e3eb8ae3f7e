/*
 * ViewModelProvider.Factory that ignores modelClass and returns whatever creator builds, cast
 * unchecked to the requested type.
 */
package com.ralmetix.cloudplayer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class CloudPlayerViewModelFactory<T : ViewModel>(
    private val creator: () -> T,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <R : ViewModel> create(modelClass: Class<R>): R = creator() as R
}
